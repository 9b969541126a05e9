package io.gallero.dynawrapper;

/**
 * A rectangle in PDF units.
 *
 */
public class TPDFRect {

	/**
	 * The left coordinate.
	 */
	public double Left;

	/**
	 * The top coordinate.
	 */
	public double Top;

	/**
	 * The right coordinate.
	 */
	public double Right;

	/**
	 * The bottom coordinate.
	 */
	public double Bottom;

}
