package io.gallero.dynawrapper;

/**
 * All known annotation types.
 *
 */
public enum AnnotationType {
	Caret,
	Circle,
	FileLink,
	FreeText,
	Highlight,
	Ink,
	Line,
	PageLink,
	Polygon,
	PolyLine,
	PopUp,
	Square,
	Squiggly,
	Stamp,
	StrikeOut,
	Text,
	Underline,
	WebLink,
	Widget,
	SoundAnnot,
	FileAttach,
	Redact,
	Watermark,
	/**
	 * Unknown. Returned by selectForString if no other type matches.
	 */
	Unknown,
	MovieAnnot,
	PrinterMark,
	Projection,
	RichMedia,
	Screen,
	TrapNet;
	
	/**
	 * Returns the type with the longest name that the given string ends with, or Unknown.
	 */
	public static AnnotationType selectForString(String annot)
	{
		// The longest match wins, so "PolyLine" gives PolyLine, not Line. A null string throws
		// NullPointerException.
		AnnotationType found = Unknown;
		for( AnnotationType t : AnnotationType.values() )
			if( annot.endsWith(t.name()) && (found == Unknown || t.name().length() > found.name().length()) )
				found = t;
		return found;
	}
	
}
