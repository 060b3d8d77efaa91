package dorlavex.gles;

/**
 * Factors are numbered from 1. The comments give each factor as an RGBA tuple of source (s) or
 * destination (d) values.
 */
public final class ENUM_BLEND {
	/**
	 * (0, 0, 0, 0)
	 */
	public final static int ZERO = 1;

	/**
	 * (1, 1, 1, 1)
	 */
	public final static int ONE = 2;

	/**
	 * (Rs0/kR, Gs0/kG, Bs0/kB, As0/kA)
	 */
	public final static int SRCCOLOR = 3;
	
	/**
	 * (1, 1, 1, 1) - (Rs0/kR, Gs0/kG, Bs0/kB, As0/kA)
	 */
	public final static int INVSRCCOLOR = 4;

	/**
	 * (As0/kA, As0/kA, As0/kA, As0/kA)
	 */
	public final static int SRCALPHA = 5;

	/**
	 * (1, 1, 1, 1) - (As0/kA, As0/kA, As0/kA, As0/kA)
	 */
	public final static int INVSRCALPHA = 6;

	/**
	 * (Ad/kA, Ad/kA, Ad/kA, Ad/kA)
	 */ 
	public final static int DESTALPHA = 7;

	/**
	 * (1, 1, 1, 1) - (Ad/kA, Ad/kA, Ad/kA, Ad/kA)
	 */
	public final static int INVDESTALPHA = 8;
	/**
	 * (Rd/kR, Gd/kG, Bd/kB, Ad/kA)
	 */
	public final static int DESTCOLOR = 9;
	/**
	 * (1, 1, 1, 1) - (Rd/kR, Gd/kG, Bd/kB, Ad/kA)
	 */
	public final static int INVDESTCOLOR = 10;
}
