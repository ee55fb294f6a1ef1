/*
 * Implements ConsumerAssociation over a fields container of type _rallavan.ConsumerAssociation.
 * Each setter stores its argument under the field of the same name, and each getter reads that
 * field back with a cast. If a value of another type is stored there, reading it fails with
 * ClassCastException.
 */
package org.rallavan.openid.fl;

import java.util.Date;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

public class JVMConsumerAssociation extends JVMFieldsContainerWrapper implements ConsumerAssociation {

	public JVMConsumerAssociation(FLEvalContext cx) {
		super(cx, "_rallavan.ConsumerAssociation");
	}

	@Override
	public void setOpUrl(String opUrl) {
		set("opUrl", opUrl);
	}

	@Override
	public void setHandle(String handle) {
		set("handle", handle);
	}

	@Override
	public String getHandle() {
		return (String) get("handle");
	}

	@Override
	public void setType(String type) {
		set("type", type);
	}

	@Override
	public String getType() {
		return (String) get("type");
	}

	@Override
	public void setExpiry(Date expiry) {
		set("expiry", expiry);
	}

	@Override
	public Date getExpiry() {
		return (Date) get("expiry");
	}

	@Override
	public void setMacKey(String macKey) {
		set("macKey", macKey);
	}

	@Override
	public String getMacKey() {
		return (String) get("macKey");
	}
}
