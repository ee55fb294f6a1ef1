/*
 * Wraps a generic field container of type "_rallavan.SecurityToken" holding a session's token,
 * secret, registering credential name and identity, and gives typed access to those fields.
 */
package org.rallavan.openid;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.interfaces.CredState;
import org.rallavan.intf.ZiId;
import org.rallavan.openid.fl.RallavanSecurityToken;

public class JVMSecurityToken extends JVMFieldsContainerWrapper implements RallavanSecurityToken {

	public JVMSecurityToken(FLEvalContext cx) {
		super(cx, "_rallavan.SecurityToken");
	}

	public JVMSecurityToken(FLEvalContext cx, String token) {
		this(cx);
		set("token", token);
	}
	
	public JVMSecurityToken(FLEvalContext cx, String token, String secret) {
		this(cx);
		set("token", token);
		set("secret", secret);
	}

	public void setRegistering(String cred) {
		set("registering", cred);
	}

	/**
	 * Registering takes precedence. A token with both fields set reports REGISTERING, one with
	 * only an identity reports WELLKNOWN, and one with neither reports EMPTY.
	 */
	public CredState state() {
		if (get("registering") != null) {
			return CredState.REGISTERING;
		} else if (get("identity") != null) {
			return CredState.WELLKNOWN;
		} else {
			return CredState.EMPTY;
		}
	}
	
	public String getToken() {
		return (String) get("token");
	}
	
	public String getSecret() {
		return (String) get("secret");
	}
	
	/**
	 * Unlike the other getters, this one throws instead of returning null when its field is unset.
	 */
	public String getRegistering() {
		String ret = (String) get("registering");
		if (ret != null)
			return ret;
		throw new RuntimeException("Token is not being used to register");
	}

	@Override
	public void clearRegistering() {
		clear("registering");
	}

	@Override
	public void setIdentity(ZiId identity) {
		set("identity", identity);
	}
	
	@Override
	public ZiId getIdentity() {
		return (ZiId) get("identity");
	}
	
	public String toString() {
		return "Token[" + get("token") + "]";
	}
}
