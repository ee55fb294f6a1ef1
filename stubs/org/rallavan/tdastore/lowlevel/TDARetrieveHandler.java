// Stand-in for the host platform's storage: told what a retrieve found.
package org.rallavan.tdastore.lowlevel;

public interface TDARetrieveHandler {
	void notfound();
	<T> void found(RetrievedObject<T> retrieved);
	void error(Throwable ex);
}
