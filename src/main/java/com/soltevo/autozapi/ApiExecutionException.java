/*
 * Unchecked error for a call the server answered with a failure, keeping the numeric error code
 * beside the reason text.
 */
package com.soltevo.autozapi;

public class ApiExecutionException extends RuntimeException {

	private final int errorCode;
	private final String errorReason;

	public ApiExecutionException(int errorCode, String errorReason) {
		super(errorReason);
		this.errorCode = errorCode;
		this.errorReason = errorReason;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorReason() {
		return errorReason;
	}
}
