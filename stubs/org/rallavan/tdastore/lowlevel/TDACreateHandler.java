// Stand-in for the host platform's storage: told how a create went.
package org.rallavan.tdastore.lowlevel;

public interface TDACreateHandler {
	void success();
	void error(Throwable ex);
	void alreadyExists();
}
