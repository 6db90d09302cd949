/*
 * Checked exception raised when a response, or a stored copy of one, cannot be read into its
 * expected form.
 */
package com.mividor.adsvc.common.exception;

/**
 * Thrown when a response or a stored copy of it cannot be read into the expected form.
 */
public class ExternalResponseFormatException extends Exception {

	public ExternalResponseFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
