// Stand-in for the core library's unchecked exception.
package org.ow2.weblab.core.extended.exception;

public class WebLabUncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WebLabUncheckedException(String message) {
		super(message);
	}

	public WebLabUncheckedException(String message, Throwable cause) {
		super(message, cause);
	}

}
