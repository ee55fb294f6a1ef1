// Stand-in for the host platform: the id of a stored object; its string form is the storage key.
package org.rallavan.intf;

public class ZiId {
	private final String key;

	ZiId(String key) {
		this.key = key;
	}

	public String toString() {
		return key;
	}
}
