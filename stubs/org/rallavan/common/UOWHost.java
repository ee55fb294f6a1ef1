// Stand-in for the host platform: the host that a unit of work serves.
package org.rallavan.common;

public class UOWHost {
	public final String host;

	public UOWHost(String host) {
		this.host = host;
	}
}
