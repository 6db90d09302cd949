/*
 * Converts a Throwable into an unchecked exception that a caller can throw.
 */
package com.mividor.adsvc.common.util.cache;

/**
 * Turns the cause of an ExecutionException into something a compute method can throw.
 */
public class LaunderThrowUtil {

	/**
	 * Returns a RuntimeException as it is, rethrows an Error, and wraps any other Throwable.
	 */
	public static RuntimeException launderThrowable(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		} else if (t instanceof Error) {
			// An Error is thrown from here and is never returned, so a caller's throw statement
			// only ever sees RuntimeExceptions.
			throw (Error) t;
		} else {
			return new IllegalStateException("Not unchecked", t);
		}
	}
}
