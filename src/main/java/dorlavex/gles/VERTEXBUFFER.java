/*
 * Wraps one GL array-buffer object together with its usage code and FVF value. SetData replaces
 * the buffer's whole contents from a byte array. SetSubData overwrites a range of the existing
 * contents. Destroy deletes the GL buffer and releases the attached FVF info, and it can be called
 * twice without deleting anything twice.
 */
package dorlavex.gles;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VERTEXBUFFER extends RESOURCE
{

    /**
     * Kept as a one-element array because glDeleteBuffers reads buffer names from an array. The
     * value -1 means no buffer is held.
     */
    int[] VertexBufferId = new int[]{-1};
    int Usage = 0;
    int FVF = 0;

    CVertexFVFInfo pVertexFVFInfo = null;

    VERTEXBUFFER(DEVICE Device, int VertexBufferId_in, int Usage_in, int FVF_in)
    {
        super(Device);
        VertexBufferId[0] = VertexBufferId_in;
        Usage = Usage_in;
        FVF = FVF_in;
    }

    @Override
    public void Destroy()
    {
        if (VertexBufferId[0] >= 0)
        {
            // GL buffer calls need a current context on the calling thread.
            GLES30.glDeleteBuffers(1, VertexBufferId, 0);
            VertexBufferId[0] = -1;
        }

        if (pVertexFVFInfo != null)
        {
            pVertexFVFInfo.Release();
            pVertexFVFInfo = null;
        }
    }

    public boolean SetData(byte[] Data)
    {
        return SetData(Data, ByteOrder.nativeOrder());
    }

    public boolean SetData(byte[] Data, ByteOrder DataByteOrder)
    {
        ByteBuffer BufferData = ByteBuffer.wrap(Data);
        BufferData.order(DataByteOrder);

        // Clears any earlier error state first, so the glIsOk result reflects only the calls that
        // follow.
        Utility.glResetErrorCode();
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, VertexBufferId[0]);
        // Data.length sets the new size in bytes. An empty array gives a zero-size buffer.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, Data.length, BufferData, Utility.BufferUsage_toGL(Usage));
        // Unbinds so later array-buffer calls don't write to this buffer by accident.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        return Utility.glIsOk();
    }

    public boolean SetSubData(int Offset, byte[] Data)
    {
        return SetSubData(Offset, Data, ByteOrder.nativeOrder());
    }

    public boolean SetSubData(int Offset, byte[] Data, ByteOrder DataByteOrder)
    {
        ByteBuffer BufferData = ByteBuffer.wrap(Data);
        BufferData.order(DataByteOrder);

        Utility.glResetErrorCode();
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, VertexBufferId[0]);
        // Offset plus Data.length must fit inside the size set by the last SetData. Unlike
        // SetData, this leaves the buffer bound.
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, Offset, Data.length, BufferData);

        return Utility.glIsOk();
    }
}
