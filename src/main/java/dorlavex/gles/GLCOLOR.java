/*
 * Holds an RGBA color as four floats, normally in 0..1, built from components, a "#rrggbb" string
 * or another color, and converts back to float arrays or hex text; CopyFrom returns this so calls
 * can be chained.
 */
package dorlavex.gles;

public class GLCOLOR {
	public float r = 0.0f, g = 0.0f, b = 0.0f, a = 0.0f;

	public GLCOLOR() {

	}

	public GLCOLOR(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = 1.0f;
	}

	public GLCOLOR(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}


	/**
	 * Reads characters 1 to 6 as three hex byte pairs, each divided by 255, without checking the
	 * first character or the length; "#FF8000" gives r=1, g≈0.502, b=0, and alpha is always 1.
	 */
	public GLCOLOR(String Hex) {

		this.r = (float) Integer.valueOf(Hex.substring(1, 3), 16) / 255;
		this.g = (float) Integer.valueOf(Hex.substring(3, 5), 16) / 255;
		this.b = (float) Integer.valueOf(Hex.substring(5, 7), 16) / 255;
		this.a = 1.0f;
	}

	public GLCOLOR(GLCOLOR Color) {
	
		this.r = Color.r;
		this.g = Color.g;
		this.b = Color.b;
		this.a = Color.a;
	}

	/**
	 * Compares floats exactly, so colors differing only by rounding count as unequal.
	 */
	public boolean IsEqual(GLCOLOR Color) {
		return this.r == Color.r && this.g == Color.g && this.b == Color.b
				&& this.a == Color.a;
	}

	public boolean IsNotEqual(GLCOLOR Color) {
		return !IsEqual(Color);
	}

	public GLCOLOR CopyFrom(GLCOLOR Color) {
		this.r = Color.r;
		this.g = Color.g;
		this.b = Color.b;
		this.a = Color.a;
		return this;
	}

	public GLCOLOR CopyFrom(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}

	public void Clear() {
		this.a = 0;
		this.b = 0;
		this.g = 0;
		this.r = 0;
	}

	/**
	 * "rgb" in any case gives three values; every other pattern, including "RGBA", gives four.
	 */
	public float[] toArray(String Pattern) {
		if ("RGB".equals(Pattern.toUpperCase()))
			return new float[] { this.r, this.g, this.b };
		else
			return new float[] { this.r, this.g, this.b, this.a };
	}

	/**
	 * Each component is scaled by 255, truncated and written as two lowercase hex digits; r=0.5
	 * gives 127, which becomes "7f". A pattern other than RGB or RGBA returns "".
	 */
	public String ToCSS(String Pattern) {
		Pattern = Pattern.toUpperCase();
		String Ret = "";
		if ("RGBA".equals(Pattern)) {
			decimalToHex((int) (this.r * 255), 2);
			Ret = "#" + decimalToHex((int) (this.r * 255), 2)
					+ decimalToHex((int) (this.g * 255), 2)
					+ decimalToHex((int) (this.b * 255), 2)
					+ decimalToHex((int) (this.a * 255), 2);
		} else if ("RGB".equals(Pattern))
			Ret = "#" + decimalToHex((int) (this.r * 255), 2)
					+ decimalToHex((int) (this.g * 255), 2)
					+ decimalToHex((int) (this.b * 255), 2);
		return Ret;
	}

	/**
	 * Only left-pads with zeros up to padding and never truncates, so a value above 255 yields
	 * more digits.
	 */
	private String decimalToHex(int d, int padding) {
		String hex = Integer.toHexString(d);
		while ((hex.length()) < padding) {
			hex = "0" + hex;
		}
		return hex;
	}
}
