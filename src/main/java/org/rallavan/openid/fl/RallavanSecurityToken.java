/*
 * A session token's sign-in state and secret, together with the credential it is registering and
 * the identity bound to it.
 */
package org.rallavan.openid.fl;

import org.rallavan.interfaces.CredState;
import org.rallavan.intf.ZiId;

public interface RallavanSecurityToken {
	void setRegistering(String cred);
	CredState state();
	String getSecret();
	String getRegistering();
	void clearRegistering();
	void setIdentity(ZiId identity);
	ZiId getIdentity();
}
