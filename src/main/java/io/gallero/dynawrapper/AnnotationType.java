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
	 * Returns the first type whose name the given string ends with, or Unknown.
	 */
	public static AnnotationType selectForString(String annot)
	{
		// Declaration order decides: "PolyLine" ends with "Line", which is declared first, so it
		// returns Line. A null string throws NullPointerException.
		for( AnnotationType t : AnnotationType.values() )
			if( annot.endsWith(t.name()) )
				return t;
		return Unknown;
	}
	
}
