// Stand-in for the host platform: an identity, known by its id.
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Identity {
	ZiId ziid();
}
