// Stand-in for the host platform: how far a session has got in signing in.
package org.rallavan.interfaces;

public enum CredState {
	EMPTY, REGISTERING, WELLKNOWN
}
