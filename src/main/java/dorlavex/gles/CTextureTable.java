/*
 * Packs a flat array of 32-bit entries into a 2D texture so that each entry becomes one texel. A
 * constructor lays the entries out in rows at most 4096 wide, copies them into an NIO buffer and
 * stores the normalized size of one texel. Init uploads that buffer once through
 * DEVICE.CreateTextureByOptions, and Release frees the texture so that Init can build it again.
 */
package dorlavex.gles;

import android.opengl.GLES30;

public class CTextureTable {
	int MaxPerRowSize = 4096;
	public TEXTURE Texture = null;
	Object Content;
	public int NumberOfInstances;
	public int Width;
	public int Height;
	java.nio.Buffer Buffer;
	public double StepColumn;
	public double StepRow;

	public CTextureTable(byte[] Content) {
		this.Content = Content;
		// Four bytes make one entry, so a 12-byte array gives 3 entries.
		this.NumberOfInstances = Content.length / 4;
		this.Width = Math.min(this.NumberOfInstances, this.MaxPerRowSize);
		// Example: 10000 entries give Width 4096 and Height ceil(10000/4096) = 3. Empty content
		// gives a Width and Height of 0 and infinite steps.
		this.Height = (int) Math.ceil((double) this.NumberOfInstances / this.Width);
		if (this.Height > this.MaxPerRowSize)
			this.Height = this.MaxPerRowSize;
		// Several rows need the full rectangle, 4096 × 3 in the example above. The unused tail
		// stays zero because allocate zero-fills.
		if (this.Height > 1) {
			Buffer = java.nio.ByteBuffer.allocate(this.Width * this.Height * 4).order(java.nio.ByteOrder.nativeOrder());
			for (int i = 0; i < Content.length; i++) {
				((java.nio.ByteBuffer) Buffer).put(i, Content[i]);
			}
		} else {
			Buffer = java.nio.ByteBuffer.allocate(Content.length).order(java.nio.ByteOrder.nativeOrder());
			((java.nio.ByteBuffer) Buffer).put(Content);
		}
		// This is the normalized size of one texel, for example 1/4096 for a column.
		this.StepColumn = 1.0 / this.Width;
		this.StepRow = 1.0 / this.Height;
	}

	public CTextureTable(int[] Content) {
		this.Content = Content;
		this.NumberOfInstances = Content.length;
		this.Width = Math.min(this.NumberOfInstances, this.MaxPerRowSize);
		this.Height = (int) Math.ceil((double) this.NumberOfInstances / this.Width);
		if (this.Height > this.MaxPerRowSize)
			this.Height = this.MaxPerRowSize;
		if (this.Height > 1) {
			Buffer = java.nio.IntBuffer.allocate(this.Width * this.Height);
			for (int i = 0; i < Content.length; i++) {
				((java.nio.IntBuffer) Buffer).put(i, Content[i]);
			}
		} else {
			Buffer = java.nio.IntBuffer.allocate(Content.length);
			((java.nio.IntBuffer) Buffer).put(Content);
		}
		this.StepColumn = 1.0 / this.Width;
		this.StepRow = 1.0 / this.Height;
	}

	public CTextureTable(Integer[] Content) {
		this.Content = Content;
		this.NumberOfInstances = Content.length;
		this.Width = Math.min(this.NumberOfInstances, this.MaxPerRowSize);
		this.Height = (int) Math.ceil((double) this.NumberOfInstances / this.Width);
		if (this.Height > this.MaxPerRowSize)
			this.Height = this.MaxPerRowSize;
		if (this.Height > 1) {
			Buffer = java.nio.IntBuffer.allocate(this.Width * this.Height);
			for (int i = 0; i < Content.length; i++) {
				((java.nio.IntBuffer) Buffer).put(i, Content[i].intValue());
			}
		} else {
			// The values are unboxed first so that the bulk put can be used; a null element throws
			// NullPointerException.
			int[] LocalContent2 = new int[Content.length];
			for (int i = 0; i < Content.length; i++) {
				LocalContent2[i] = Content[i].intValue();
			}
			Buffer = java.nio.IntBuffer.allocate(Content.length);
			((java.nio.IntBuffer) Buffer).put(LocalContent2);
		}
		this.StepColumn = 1.0 / this.Width;
		this.StepRow = 1.0 / this.Height;
	}

	public void Init(DEVICE Device) {
		Init(Device, true);
	}

	/**
	 * The texture is built only if none exists, so repeat calls do nothing until Release. Nearest
	 * filtering keeps lookups from blending neighbouring entries.
	 */
	public void Init(DEVICE Device, boolean useSingleChannelUint) {
		if (this.Texture == null) {
			// true stores each entry as one unsigned 32-bit red value; false reads the same bytes
			// as four 8-bit RGBA channels.
			if (useSingleChannelUint == true) {
				TEXTURE.OPTIONS opt = new TEXTURE.OPTIONS();
				opt.SetBuffer(Buffer).SetWidth(this.Width).SetHeight(this.Height)
						.SetMagFilter(GLES30.GL_NEAREST).SetMinFilter(GLES30.GL_NEAREST)
						.SetFormatOfColorComponents(GLES30.GL_R32UI)
						.SetFormatOfPixel(GLES30.GL_RED_INTEGER)
						.SetDataTypeOfPixel(GLES30.GL_UNSIGNED_INT);
				this.Texture = Device.CreateTextureByOptions(opt);
			} else {
				TEXTURE.OPTIONS opt = new TEXTURE.OPTIONS();
				opt.SetBuffer(Buffer).SetWidth(this.Width).SetHeight(this.Height)
						.SetMagFilter(GLES30.GL_NEAREST).SetMinFilter(GLES30.GL_NEAREST)
						.SetFormatOfColorComponents(GLES30.GL_RGBA)
						.SetFormatOfPixel(GLES30.GL_RGBA)
						.SetDataTypeOfPixel(GLES30.GL_UNSIGNED_BYTE);
				this.Texture = Device.CreateTextureByOptions(opt);
			}
		}
	}

	public void Release() {
		if (this.Texture != null) {
			this.Texture.Release();
			this.Texture = null;
		}
	}
}
