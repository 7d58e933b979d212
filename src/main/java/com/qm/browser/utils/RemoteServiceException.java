package com.qm.browser.utils;

/**
 * Thrown by ApiRequest.parse for every failed request: no server URL, an I/O error or an HTTP
 * status other than 200.
 */
public class RemoteServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteServiceException(String message) {
		super(message);
	}

	/**
	 * Keeps the I/O or Gson error as the cause.
	 */
	public RemoteServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
