package io.gallero.dynawrapper;

/**
 * Holds some basic annotation properties
 * like author, name, subject and so on.
 *
 */
public class Annotation {

	/**
	 * Starts as Unknown, but the constructor always overwrites it, so a null argument leaves it
	 * null.
	 */
	public AnnotationType type = AnnotationType.Unknown;
	public int pageNumber;
	public String name, subject, textContent, author;
	public float opacity;
	public TPDFRect bbox;
	public boolean deleted = false;
	
	public Annotation(int pageNumber, AnnotationType type, boolean deleted) 
	{
		this.type = type;
	    this.pageNumber = pageNumber;
	    this.deleted = deleted;
	}
	
}
