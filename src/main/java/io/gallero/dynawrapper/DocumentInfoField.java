/*
 * Reordering these constants changes the native field index each one selects.
 */
package io.gallero.dynawrapper;

/**
 * The document information fields. The ordinal is the native field index.
 *
 */
public enum DocumentInfoField {
	Title,
	Author,
	Subject,
	Keywords,
	Creator,
	Producer;
}
