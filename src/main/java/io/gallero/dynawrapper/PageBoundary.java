/*
 * Reordering these constants changes the native boundary index each one selects.
 */
package io.gallero.dynawrapper;

/**
 * The page boundaries. The ordinal is the native boundary index.
 *
 */
public enum PageBoundary {
	MediaBox,
	CropBox,
	BleedBox,
	TrimBox,
	ArtBox;
}
