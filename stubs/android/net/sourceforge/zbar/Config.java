// Stand-in for ZBar's Config (net.sourceforge.zbar, not served here): the scanner settings
// QrcodeActivity sets.
package net.sourceforge.zbar;

public class Config {
	/** Scan every n-th column / row. */
	public static final int X_DENSITY = 1;
	public static final int Y_DENSITY = 2;
}
