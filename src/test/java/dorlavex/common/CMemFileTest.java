/*
 * Writes mixed values into a CMemFile whose starting capacity of 4 forces it to grow, then reads
 * the bytes back in the same order.
 */
package dorlavex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMemFileTest
{
	@Test
	public void readsBackWhatItWroteAcrossBufferGrowth()
	{
		CMemFile out = new CMemFile(ByteOrder.LITTLE_ENDIAN, 4);
		out.WriteInt32(-1);
		out.WriteInt16((short) -2);
		out.WriteFloat64(Math.PI);
		out.WriteUnicodeString("管線ab");
		out.WriteInt64(1L << 40);
		out.WriteFloat32(2.5f);
		byte[] data = out.GetData();
		// The string takes 12 bytes, counted here as 4 + 8.
		assertEquals(4 + 2 + 8 + 4 + 8 + 8 + 4, data.length);
		// In little-endian order, -2 as a 16-bit value is 0xFFFE, so its low byte 0xFE comes first
		// at offset 4.
		assertEquals((byte) 0xFE, data[4]);

		CMemFile in = new CMemFile(ByteOrder.LITTLE_ENDIAN, data);
		// Reading as unsigned gives 2^32 - 1 for -1 and 65534 for -2.
		assertEquals(4294967295L, in.ReadUInt32());
		assertEquals(65534, in.ReadUInt16());
		assertEquals(Math.PI, in.ReadFloat64(), 0);
		assertEquals("管線ab", in.ReadUnicodeString());
		assertEquals(1L << 40, in.ReadInt64());
		assertEquals(2.5f, in.ReadFloat32(), 0);
		assertTrue(in.IsEOF());
	}
}
