// Stand-in for the host platform's storage: an object that storage found.
package org.rallavan.tdastore.lowlevel;

public interface RetrievedObject<T> {
	T object();
}
