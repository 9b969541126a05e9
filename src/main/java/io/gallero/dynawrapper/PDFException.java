/*
 * Declares only the default constructor, so it carries no message or cause.
 */
package io.gallero.dynawrapper;

/**
 * Thrown when a call of the native PDF library fails.
 *
 */
public class PDFException extends Exception {

	private static final long serialVersionUID = 1L;

}
