// Stand-in for ZBar's Symbol (net.sourceforge.zbar, not served here): one decoded code, its kind
// and its text. ISBN10 is never reported: the decoder reads the 13-digit form.
package net.sourceforge.zbar;

public class Symbol {
	public static final int EAN13 = 13;
	public static final int ISBN10 = 10;
	public static final int ISBN13 = 14;
	public static final int I25 = 25;
	public static final int DATABAR = 34;
	public static final int DATABAR_EXP = 35;
	public static final int CODABAR = 38;
	public static final int QRCODE = 64;
	public static final int CODE128 = 128;

	private final int type;
	private final String data;

	Symbol(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}
}
