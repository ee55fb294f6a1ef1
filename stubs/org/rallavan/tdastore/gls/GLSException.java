// Stand-in for the host platform: a relation that cannot be set up as asked.
package org.rallavan.tdastore.gls;

@SuppressWarnings("serial")
public class GLSException extends Exception {
	public GLSException(String msg) {
		super(msg);
	}
}
