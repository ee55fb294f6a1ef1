// Stand-in for the host platform's storage: told how a delete went.
package org.rallavan.tdastore.lowlevel;

public interface TDADeleteHandler {
	void success();
	void error(Throwable ex);
}
