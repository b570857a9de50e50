// Stand-in for the core library's checked exception.
package org.ow2.weblab.core.extended.exception;

public class WebLabCheckedException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebLabCheckedException(String message) {
		super(message);
	}

	public WebLabCheckedException(String message, Throwable cause) {
		super(message, cause);
	}

}
