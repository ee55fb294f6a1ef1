// Stand-in for the host platform: gives the unit of work being run.
package org.rallavan.tdastore;

import org.rallavan.tdastore.gls.UnitOfWork;

public interface TxManager {
	UnitOfWork currentUOW();
}
