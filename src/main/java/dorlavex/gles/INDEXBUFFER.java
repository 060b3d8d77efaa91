/*
 * Wraps one GL element-array buffer id. It uploads index data with glBufferData and deletes the
 * buffer when the RESOURCE count drops.
 */
package dorlavex.gles;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class INDEXBUFFER extends RESOURCE {

	/**
	 * A one-element array because glDeleteBuffers takes an array; -1 marks the buffer as deleted.
	 */
	int[] IndexBufferId = new int[] {-1 };
	int Usage = 0;

	INDEXBUFFER(DEVICE Device, int IndexBufferId,int Usage) {
		super(Device);
		this.IndexBufferId[0] = IndexBufferId;
		this.Usage = Usage;
	}

	@Override
	protected void Destroy() {
		if(this.IndexBufferId[0] >= 0)
		{
			GLES30.glDeleteBuffers(1, IndexBufferId, 0);
			this.IndexBufferId[0] = -1;
		}
	}

	public boolean SetData(byte[] Data)
	{
		return SetData(Data, ByteOrder.nativeOrder());
	}
	public boolean SetData(byte[] Data,ByteOrder DataByteOrder)
	{
		ByteBuffer BufferData = ByteBuffer.wrap(Data);
		BufferData.order(DataByteOrder);

		// Clears earlier GL errors so that glIsOk reflects only the bind and upload below. These
		// calls must run on the thread that owns the GL context.
		Utility.glResetErrorCode();

		GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER,this.IndexBufferId[0]);
		// Replaces the whole buffer with Data.length bytes and leaves it bound to
		// GL_ELEMENT_ARRAY_BUFFER.
		GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, Data.length, BufferData,
				Utility.BufferUsage_toGL(this.Usage));
		return Utility.glIsOk();

	}
	public boolean SetData(short[] Data)
	{
		return SetData(Data,ByteOrder.nativeOrder());
	}
	public boolean SetData(short[] Data,ByteOrder byteOrder)
	{
		// Converts the shorts to bytes in the given order, so 3 shorts give 6 bytes.
		return SetData(dorlavex.common.Utility.toByteArray(byteOrder, Data),byteOrder);
	}
}
