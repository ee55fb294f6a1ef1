/*
 * A fields container of type _rallavan.Nonce with one Date field, nonce; setNonce returns this so
 * it can be chained onto the constructor.
 */
package org.rallavan.openid.fl;

import java.util.Date;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

public class JVMNonce extends JVMFieldsContainerWrapper {

	public JVMNonce(FLEvalContext cx) {
		super(cx, "_rallavan.Nonce");
	}

	public JVMNonce setNonce(Date nonce) {
		set("nonce", nonce);
		return this;
	}
}
