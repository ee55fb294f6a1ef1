/*
 * Fields of an association kept for an OpenID provider: provider URL, handle, type, expiry and MAC
 * key.
 */
package org.rallavan.openid.fl;

import java.util.Date;

public interface ConsumerAssociation {
	void setOpUrl(String opUrl);
	void setHandle(String handle);
	String getHandle();
	void setType(String type);
	String getType();
	void setExpiry(Date expiry);
	Date getExpiry();
	void setMacKey(String macKey);
	String getMacKey();
}
