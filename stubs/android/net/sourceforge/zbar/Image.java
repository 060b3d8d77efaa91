// Stand-in for ZBar's Image (net.sourceforge.zbar, not served here): a camera frame of the given
// size in the one format the app names, "Y800" (one byte of luminance a pixel, row by row, as a
// preview frame begins).
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
