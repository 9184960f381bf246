/*
 * A checked exception with no extra fields, so callers must handle the unavailable case.
 */
package com.mobile.bizo.common;

/**
 * Thrown when a resource (e.g. a picture's stream) can't be had at the moment.
 */
public class NotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;
}
