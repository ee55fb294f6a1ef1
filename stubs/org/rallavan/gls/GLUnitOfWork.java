// Stand-in for the host platform: the unit of work of one request to one host.
package org.rallavan.gls;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.common.UOWHost;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;

public class GLUnitOfWork extends UnitOfWork implements FLEvalContext {
	private final UOWHost host;

	public GLUnitOfWork(TDAStorage storage, String host) {
		super(storage);
		this.host = new UOWHost(host);
	}

	@Override
	public Object trait(Class<?> trait) {
		return trait == UOWHost.class ? host : null;
	}
}
