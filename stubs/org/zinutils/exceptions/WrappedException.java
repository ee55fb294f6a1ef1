// Stand-in for the maker's zinutils library: carries a checked exception as a RuntimeException.
package org.zinutils.exceptions;

@SuppressWarnings("serial")
public class WrappedException extends RuntimeException {
	private WrappedException(Throwable cause) {
		super(cause);
	}

	public static RuntimeException wrap(Throwable ex) {
		if (ex instanceof RuntimeException)
			return (RuntimeException) ex;
		return new WrappedException(ex);
	}
}
