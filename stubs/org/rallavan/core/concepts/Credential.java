// Stand-in for the host platform: a stored credential, bound to an identity.
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Credential {
	ZiId identity();
}
