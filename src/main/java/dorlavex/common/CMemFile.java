/*
 * Provides a growable in-memory byte stream with one cursor for reading and writing typed values
 * through a java.nio ByteBuffer in a chosen byte order. Writes call AdjustBufferSize to grow the
 * buffer in multiples of step, put the value at Cur, then clamp the cursor and extend the logical
 * length; reads fetch at Cur and clamp the cursor to that length. Length (bytes written) and
 * capacity (bytes allocated) are tracked apart, and GetData or Detach hand out the first length
 * bytes. A file wrapped around an existing array has step 0, so it can't grow, be resized or be
 * detached.
 */
package dorlavex.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CMemFile 
{
	public enum ENUM_FILE_SEEK
	{
		BEGIN,
		CURRENT,
		END
	}
	
	/**
	 * Read/write cursor, kept within 0..length after reads and 0..capacity after writes.
	 */
	protected int Cur = 0;
	/**
	 * Logical size: the highest cursor position reached by a write, or the wrapped array's length.
	 */
	protected int length = 0;
	/**
	 * Growth increment in bytes; 0 marks a wrapped, fixed-size buffer.
	 */
	protected int step = 0;
	protected java.nio.ByteBuffer Source = null;
	/**
	 * Null keeps ByteBuffer's default big-endian order.
	 */
	protected ByteOrder byteorder;
	
	public CMemFile(ByteOrder byteorder)
	{
		step = 1024;
		this.byteorder = byteorder;
	}
	
	public  CMemFile(ByteOrder byteorder, int step)
	{
		if(step > 0)
			this.step = step;
		else
			this.step = 1024;
		
		this.byteorder = byteorder;
	}
	
	/**
	 * ByteBuffer.wrap does not copy, so reads see the caller's array and writes change it in
	 * place; step stays 0.
	 */
	public CMemFile(ByteOrder byteorder, byte[] Buffer)
	{
		this.byteorder = byteorder;
		Source = java.nio.ByteBuffer.wrap(Buffer);
		
		length = Buffer.length;
		if(byteorder != null)
			Source.order(byteorder);
	}
	
	/**
	 * Clamps Cur into range and returns false when it had to move it: reads are bounded by length,
	 * writes by capacity.
	 */
	protected boolean AdjustCurPos(boolean forRead)
	{
		boolean Ret = true;
		
		if(Cur < 0) 
		{
			Cur = 0;
			Ret = false;
		}
		else 
		{
			if(forRead)
			{
				if(Cur > length) 
				{
					Cur = length;
					Ret = false;
				}
			}
			else
			{
				if(Cur > Source.capacity())
				{
					Cur = Source.capacity();
					Ret = false;
				}
			}
		}
			
		return Ret;
	}
	
	/**
	 * Copies through a temporary array and leaves both buffers' positions moved, which is why
	 * every caller sets position before its own get or put.
	 */
	protected void MemCpy(java.nio.ByteBuffer SourData, int SourOffset, int SourLength, java.nio.ByteBuffer DestData, int DestOffset)
	{
		byte[] Data = new byte[SourLength];
		SourData.position(SourOffset);
		SourData.get(Data);
		
		DestData.position(DestOffset);
		DestData.put(Data);
	}
	
	protected ByteBuffer NewByteBuffer(int Size)
	{
		java.nio.ByteBuffer Ret = java.nio.ByteBuffer.allocate(Size);
			
		if(byteorder != null)
			Ret.order(byteorder);

		return Ret;
	}
	
	/**
	 * Example: capacity 1024, step 1024, Cur 1020, writing 8 bytes needs 1028, so the buffer grows
	 * to 2048 and the first length bytes are copied over. With step 0 it returns at once, so a
	 * write past the wrapped array's end throws BufferOverflowException from the put.
	 */
	protected void AdjustBufferSize(int NeedProcessSize)
	{
		if(step <= 0)
			return;
				
		if(Source == null)
			Source = NewByteBuffer(step);
		
		if(Cur + NeedProcessSize > Source.capacity())
		{
			int NewLength = Source.capacity();
			
			while(Cur + NeedProcessSize > NewLength)
				NewLength += step;
						
			java.nio.ByteBuffer NewSource = NewByteBuffer(NewLength);
			
			if(length > 0)
				MemCpy(Source, 0, length, NewSource, 0);		

			Source = NewSource;
		}
	}
	
	protected void AdjustLength()
	{
		if(Cur > length)
			length = Cur;
	}
	
	public int GetLength()
	{
		return length;
	}

	/**
	 * Reallocates to exactly Length bytes, truncating or zero-padding the data and pulling Cur
	 * back if it lies past the new end; fails for a non-positive length or a wrapped buffer.
	 */
	public boolean SetLength(int Length)
	{
		if(Length <= 0) return false;
		if(step <= 0) return false;
		
		if(Source == null)
			Source = NewByteBuffer(Length);
		else 
		{
			// reallocate to exactly Length bytes, keeping the existing data
			java.nio.ByteBuffer NewSource = NewByteBuffer(Length);	
			MemCpy(Source, 0, Math.min(Length, GetLength()), NewSource, 0);				
			Source = NewSource;		
		}
		
		length = Length;
		if(Cur > Length) Cur = Length;
		
		return true;
	}
	
	public int GetAllocedLength()
	{
		int Ret = 0;
		
		if(Source != null)
			Ret = Source.capacity();
		
		return Ret;
	}
	
	public int GetPos()
	{
		return Cur;
	}
	
	public int SeekToBegin()
	{
		int Ret = 0;
		Cur = Ret;
		return Ret;
	}
	
	public int SeekToEnd()
	{
		Cur = GetLength();
		return Cur;
	}
	
	/**
	 * The new position is applied only when it falls in 0..length-1; otherwise the cursor stays
	 * and its current value is returned, so reaching length itself needs SeekToEnd. Example: with
	 * length 10, Seek(-2, END) moves to 8 while Seek(0, END) leaves the cursor where it was.
	 */
	public int Seek(int Pos, ENUM_FILE_SEEK RefPos)
	{
		int Cur = this.Cur;
		
		switch(RefPos)
		{
		case BEGIN: Cur = Pos; break;
		case CURRENT: Cur += Pos; break;
		case END: Cur = GetLength() + Pos; break;
		}
		
		if(Cur >= 0)
			if(Cur < GetLength())
				this.Cur = Cur;
		
		return this.Cur;
	}
	
	public boolean IsEOF()
	{
		return (Cur == GetLength());
	}
	
	/**
	 * Reads are bounded by the buffer's limit rather than by length, and Source is null until the
	 * first write on a non-wrapping file; afterwards Cur is clamped to length.
	 */
	public byte ReadByte()
	{
		Source.position(Cur);
		byte Ret = Source.get();
		Cur++;
		
		AdjustCurPos(true);
		
		return Ret; 
	}
	
	public byte[] ReadByte(int Length)
	{
		Source.position(Cur);
		byte[] Ret = new byte[Length];
		Source.get(Ret);
				
		Cur += Length;
		AdjustCurPos(true);
		
		return Ret; 
	}
	
	public char ReadChar()
	{
		Source.position(Cur);
		char Ret = Source.getChar();
		Cur += 2;
		
		AdjustCurPos(true);
		
		return Ret; 	
	}
	
	public short ReadInt16()
	{
		Source.position(Cur);
		short Ret = Source.getShort();
		Cur += 2;
		
		AdjustCurPos(true);
		
		return Ret; 
	}
	
	/**
	 * Masks off sign extension: a stored 0xFFFF reads as 65535 rather than -1.
	 */
	public int ReadUInt16()
	{
		Source.position(Cur);
		short Value = Source.getShort();
		int Ret = 0x0000FFFF & Value;  
		Cur += 2;
		
		AdjustCurPos(true);
		
		return Ret; 
	}
	
	public int ReadInt32()
	{
		Source.position(Cur);
		int Ret = Source.getInt();
		Cur += 4;
		
		AdjustCurPos(true);
		
		return Ret; 
	}
	
	/**
	 * Same widening for 32 bits: 0xFFFFFFFF reads as 4294967295.
	 */
	public long ReadUInt32()
	{
		Source.position(Cur);
		long Ret = Source.getInt() & 0x00000000FFFFFFFFL; 
		Cur += 4;
		
		AdjustCurPos(true);
		
		return Ret; 		
	}
	
	public long ReadInt64()
	{
		Source.position(Cur);
		long Ret = Source.getLong();
		Cur += 8;
		
		AdjustCurPos(true);
		
		return Ret; 
	}
	
	public float ReadFloat32()
	{
		Source.position(Cur);
		float Ret = Source.getFloat();
		Cur += 4;
		
		AdjustCurPos(true);
		
		return Ret; 
	}
	
	public double ReadFloat64()
	{
		Source.position(Cur);
		double Ret = Source.getDouble();
		Cur += 8;
		
		AdjustCurPos(true);
		
		return Ret; 
	}

	/**
	 * Expects a 4-byte length prefix then that many bytes, decoded with the platform default
	 * charset; a zero or negative prefix gives an empty string after consuming only the prefix.
	 */
	public String ReadAsciiString()
	{
		String Ret = "";
		int Length = ReadInt32();
		
		if(Length > 0) 
		{
			byte[] Data = ReadByte(Length);
			Ret = new String(Data);
		}
		
		return Ret;
	}
	
	/**
	 * The length prefix counts chars, each read as 2 bytes in the file's byte order.
	 */
	public String ReadUnicodeString()
	{
		String Ret = "";
		int Length = ReadInt32();
		
		if(Length > 0) 
		{
			char[] Data = new char[Length];
			
			for(int i = 0; i < Length; i++)
			{
				char c = ReadChar();
				Data[i] = c;
			}
			
			Ret = new String(Data);
		}
		
		return Ret;
	}
	
	public int WriteByte(byte Value)
	{
		AdjustBufferSize(1);
		Source.position(Cur);
		Source.put(Value);
		Cur++;
		
		AdjustCurPos(false);
		AdjustLength();
		
		return 1;
	} 
	
	public int WriteByte(byte[] Value)
	{
		AdjustBufferSize(Value.length);
		Source.position(Cur);
		Source.put(Value);
		Cur += Value.length;
		
		AdjustCurPos(false);
		AdjustLength();
		
		return Value.length;
	} 
	
	public int WriteChar(char Value)
	{
		AdjustBufferSize(2);
		Source.position(Cur);
		Source.putChar(Value);
		Cur += 2;
		
		AdjustCurPos(false);
		AdjustLength();
		
		return 2;
	} 
	
	
	public int WriteInt16(short Value)
	{
		AdjustBufferSize(2);
		Source.position(Cur);
		Source.putShort(Value);
		Cur += 2;
		
		AdjustCurPos(false);
		AdjustLength();
		
		return 2;
	}
	
	public int WriteInt32(int Value)
	{
		AdjustBufferSize(4);
		Source.position(Cur);
		Source.putInt(Value);
		Cur += 4;
		
		AdjustCurPos(false);
		AdjustLength();
		
		return 4;
	}
	
	public int WriteInt64(long Value)
	{
		AdjustBufferSize(8);
		Source.position(Cur);
		Source.putLong(Value);
		Cur += 8;
		
		AdjustCurPos(false);
		AdjustLength();
		
		return 8;
	}
	
	public int WriteFloat32(float Value)
	{
		AdjustBufferSize(4);
		Source.position(Cur);
		Source.putFloat(Value);
		Cur += 4;
		
		AdjustCurPos(false);
		AdjustLength();
		
		return 4;
	}
	
	public int WriteFloat64(double Value)
	{
		AdjustBufferSize(8);
		Source.position(Cur);
		Source.putDouble(Value);
		Cur += 8;
		
		AdjustCurPos(false);
		AdjustLength();
		
		return 8;
	}
		
	/**
	 * Writes the layout ReadUnicodeString expects and returns the bytes written, 4 plus 2 per
	 * char: "ab" gives 8.
	 */
	public int WriteUnicodeString(String Value)
	{
		int Ret = 0, Length = Value.length();
		
		Ret += WriteInt32(Length);
				
		for(int i= 0; i < Length; i++)
			Ret += WriteChar(Value.charAt(i));
		
		return Ret;
	}
	
	/**
	 * Copies the first length bytes; returns an empty array when nothing was ever allocated.
	 */
	public byte[] GetData()
	{
		byte[] Ret = new byte[GetLength()];
		
		if(Source == null)
			return Ret;
		
		Source.position(0);
		Source.get(Ret);
		
		return Ret;
	}

	/**
	 * When length equals capacity the backing array itself is returned without a copy, otherwise a
	 * trimmed copy, and null when empty. In every case the file is reset, so the next write
	 * allocates afresh.
	 */
	public byte[] Detach()
	{
		if(step <= 0) return null;	//이럴떈 일반 데이터 형태로 리턴 할 수 없음
		byte[] Ret = null;
		
		if(GetLength() > 0)
		{
			if(GetLength() == GetAllocedLength())
			{
				Ret = Source.array();
			}
			else
			{
				Ret = new byte[length];
				Source.position(0);
				Source.get(Ret);
			}
		}

		Cur = 0;
		length = 0;
		Source = null;
		
		return Ret;
	}
}
