// Stand-in for the maker's zinutils library: a state the code does not expect to reach.
package org.zinutils.exceptions;

@SuppressWarnings("serial")
public class CantHappenException extends RuntimeException {
	public CantHappenException(String msg) {
		super(msg);
	}
}
