/*
 * Converts an Android Bitmap into a packed byte array, one byte per channel, in a chosen channel
 * order. It also records the format, width and height. Pixels are read as packed ARGB ints and
 * unpacked into 3 or 4 bytes each. Set chooses RGBA or RGB from the bitmap's alpha flag when no
 * order is given. toByteArray wraps this for one-off conversions.
 */
package dorlavex.common;

import android.graphics.Bitmap;

public class RawBitmap
{
	public static enum TYPE
	{
		NONE,
		RGB,
		BGR,
		ARGB,
		ABGR,
		RGBA,
		BGRA
	};	
	
	/**
	 * type, width and height are set only after a successful conversion and are reset by Clear.
	 */
	TYPE type = TYPE.NONE;
	protected byte[] Data = null;
	protected int width = 0;
	protected int height = 0;
	
	public RawBitmap()
	{
	}
	
	public RawBitmap(Bitmap image)
	{
		Set(image);
	}
	
	public RawBitmap(Bitmap image, TYPE Type)
	{
		Set(image, Type);
	}
	
	public boolean Set(Bitmap image)
	{
		boolean Ret = false;
		
		if (image.hasAlpha())
			Ret = Set(image, TYPE.RGBA);
		else
			Ret = Set(image, TYPE.RGB);
		
		return Ret;
	}
	
	public boolean Set(Bitmap image, TYPE Type)
	{
		// NONE falls back to choosing RGBA or RGB from the bitmap's alpha flag.
		if (Type == TYPE.NONE) return Set(image);
		
		// Clearing first means old data never survives a new conversion.
		Clear();
		
		boolean Ret = false;
		
		int[] Pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(Pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		
		switch (Type)
		{
		case RGB:
		case BGR:
			// Three bytes per pixel with no alpha, four with alpha; the bytes run row by row from
			// getPixels.
			Data = new byte[image.getWidth() * image.getHeight() * 3];
			break;
		case ARGB:
		case ABGR:
		case RGBA:
		case BGRA:
			Data = new byte[image.getWidth() * image.getHeight() * 4];
			break;
		}		
		if (Data != null)
		{
			for (int i = 0; i < Pixels.length; i++)
			{
				// Masking and casting to byte keeps only the low 8 bits of each channel. For
				// example, 0x80FF4020 gives A=0x80, R=0xFF, G=0x40, B=0x20, which RGBA stores as
				// FF 40 20 80.
				byte A = (byte) ((Pixels[i] & 0xFF000000) >> 24);
				byte R = (byte) ((Pixels[i] & 0xFF0000) >> 16);
				byte G = (byte) ((Pixels[i] & 0xFF00) >> 8);
				byte B = (byte) (Pixels[i] & 0xFF);
				
				switch (Type)
				{
				case RGB:
					Data[i * 3] = R;
					Data[i * 3 + 1] = G;
					Data[i * 3 + 2] = B;
					break;
				case BGR:
					Data[i * 3] = B;
					Data[i * 3 + 1] = G;
					Data[i * 3 + 2] = R;
					break;
				case ARGB:
					Data[i * 4] = A;
					Data[i * 4 + 1] = R;
					Data[i * 4 + 2] = G;
					Data[i * 4 + 3] = B;
					break;
				case ABGR:
					Data[i * 4] = A;
					Data[i * 4 + 1] = B;
					Data[i * 4 + 2] = G;
					Data[i * 4 + 3] = R;
					break;
				case RGBA:
					Data[i * 4] = R;
					Data[i * 4 + 1] = G;
					Data[i * 4 + 2] = B;
					Data[i * 4 + 3] = A;
					break;
				case BGRA:
					Data[i * 4] = B;
					Data[i * 4 + 1] = G;
					Data[i * 4 + 2] = R;
					Data[i * 4 + 3] = A;
					break;
				}
			}
			this.type = Type;
			this.width = image.getWidth();
			this.height = image.getHeight();
			Ret = true;
		}
		
		return Ret;
	}
	
	public void Clear()
	{
		type = TYPE.NONE;
		Data = null;
		width = 0;
		height = 0;
	}
	
	public TYPE getType()
	{
		return type;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * Returns the internal array itself, so changes made through it alter this object.
	 */
	public byte[] getData()
	{
		return Data;
	}

	public static byte[] toByteArray(Bitmap image, TYPE Type)
	{
		// NONE yields null here instead of falling back to the alpha-based choice that Set makes.
		if (Type == TYPE.NONE) return null;
		
		byte[] Ret = null;
		
		RawBitmap RawImage = new RawBitmap(image, Type);
		
		Ret = RawImage.getData();
		
		return Ret;
	}
}
