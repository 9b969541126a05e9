/*
 * Reordering these constants changes the native icon index each one selects.
 */
package io.gallero.dynawrapper;

/**
 * The icons of a text annotation. The ordinal is the native icon index.
 *
 */
public enum AnnotationIcon {
	Comment,
	Key,
	Note,
	Help,
	NewParagraph,
	Paragraph,
	Insert;
}
