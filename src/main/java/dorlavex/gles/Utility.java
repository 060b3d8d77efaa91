/*
 * Static helpers connecting the engine's own enum codes to OpenGL ES 3.0. They turn a
 * vertex-format bit mask into a packed attribute layout and then bind that layout to shader
 * attribute locations. They also translate render-state codes in both directions and compile and
 * link shader programs from strings or raw resources. DecompositionFVF fills the
 * VERTEX_ATTR_POINTER_INFO array and returns the stride, and SetupVertexAttribPointer consumes
 * both, so the first must run before the second. One static debug switch decides whether the error
 * and framebuffer checks query GL at all; with it off they report success, and every GL call acts
 * on the context current on the calling thread.
 */
package dorlavex.gles;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES30;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds no instance state; every member is static, so the debug switch and the stored context are
 * shared by all callers in the process.
 */
public final class Utility
    {
        /**
         * Off by default; while false, glIsOk and CheckFrameBufferStatus return true and
         * glResetErrorCode returns without touching GL, so GL errors are not looked at.
         */
        private static boolean UseDebugMode = false;
        /**
         * Sets the one static switch, so the change affects every later check from any thread;
         * SetupVertexAttribPointer can throw on GL errors only while it is on.
         */
        public static void EnableDebug(boolean UseDebugMode)
            {
                Utility.UseDebugMode = UseDebugMode;
            }
        /**
         * Packs four channel bytes into one word with R in the lowest byte and A in the highest;
         * the 0xff masks stop a byte such as (byte)0x80 from spreading its sign bits into the
         * other channels. Example: R=0x11, G=0x22, B=0x33, A=0x44 gives 0x44332211, whose bytes,
         * stored as a 32-bit little-endian value, lie in R, G, B, A order.
         */
        public static long DWORD_RGBA(byte R, byte G, byte B, byte A)
            {
                return ((A & 0xff) << 24) | ((B & 0xff) << 16) | ((G & 0xff) << 8) | ((R & 0xff));
            }
        
        /**
         * Builds the per-vertex layout for a flag mask. Each set flag fills one or more slots of
         * VertexAttribPointerInfo with component count, GL type, normalization, byte offset and
         * the shader location from AttrDefine, and the return value is the bytes per vertex, the
         * stride. Attributes are packed back to back in the fixed order of the FVFInfo table, not
         * in the bit order of the flags. The array must have exactly nine slots: more makes the
         * reset loop read past the location table, and fewer fails when a set flag maps to a
         * missing slot.
         */
        public static int DecompositionFVF(VERTEX_ATTR_DEFINE AttrDefine, int FVF, VERTEX_ATTR_POINTER_INFO[] VertexAttribPointerInfo)
            {
                // Single-bit FVF flags, checked in this order
                int FVFInfo[] = {
                        ENUM_FVF.XYZ,
                        ENUM_FVF.XYZW,
                        ENUM_FVF.NORMAL,
                        ENUM_FVF.PSIZE,
                        ENUM_FVF.DIFFUSE_BYTE,
                        ENUM_FVF.DIFFUSE_FLOAT,
                        ENUM_FVF.TEX1,
                        ENUM_FVF.TEX2,
                        ENUM_FVF.TEX3,
                        ENUM_FVF.TEX4,
                        ENUM_FVF.ID
                };
                // One entry per exclusivity group, indexed through FVFInfo_UsedIndex: position
                // (XYZ or XYZW), normal, point size, colour (byte or float), texture coordinates
                // (a single TEX flag) and id. An entry is set once a flag of its group is handled,
                // so a second flag of that group throws err2.
                boolean FVFInfo_Used[] =
                        {
                            false,
                            false,
                            false,
                            false,
                            false,
                            false
                        };
                // Flags sharing a slot here are mutually exclusive
                int FVFInfo_UsedIndex[] = 
                        {
                            0,
                            0,
                            1,
                            2,
                            3,
                            3,
                            4,
                            4,
                            4,
                            4,
                            5
                        };
                // Maps each flag to its slot in both VertexAttribPointerInfo and FVFInfo_Location;
                // the two position flags share slot 0 and the two colour flags share slot 3, while
                // TEX1 to TEX4 get slots 4 to 7 so several coordinate sets can coexist.
                int FVFInfo_LocationIndex[] = 
                        {
                            0,
                            0,
                            1,
                            2,
                            3,
                            3,
                            4,
                            5,
                            6,
                            7,
                            8,
                        };
                // Shader location per slot; both branches below give exactly nine entries,
                // matching slots 0 to 8.
                int FVFInfo_Location[] = null;
                
                // Without an attribute definition every location is -1; the layout and stride are
                // still computed, but SetupVertexAttribPointer skips every slot because it binds
                // only locations of zero or more.
                if (AttrDefine != null)
                    {
                        // Input_tp_location is read at indices 0 to 3, so it needs at least four
                        // entries or this line throws.
                        FVFInfo_Location = new int[]{
                            AttrDefine.Input_p_location, 
                            AttrDefine.Input_normal_location,
                            AttrDefine.Input_size_location,
                            AttrDefine.Input_color_location,
                            AttrDefine.Input_tp_location[0],
                            AttrDefine.Input_tp_location[1],
                            AttrDefine.Input_tp_location[2],
                            AttrDefine.Input_tp_location[3],
                            AttrDefine.Input_id_location
                        };
                    }
                else
                    {
                        FVFInfo_Location = new int[]{
                        -1, 
                        -1,
                        -1,
                        -1,
                        -1,
                        -1,
                        -1,
                        -1,
                        -1,
                    };
                    }
                
                int Now = 0;
                // Running byte offset: each handled attribute takes the current value as its
                // Offset and then advances it by its own size, so after the loop it equals the
                // stride.
                int stride = 0;
                
                // Resets every slot before any flag is read: missing objects are created, the
                // default location is copied in and Offset is set to -1, which
                // SetupVertexAttribPointer treats as a disabled attribute; slots of flags not in
                // the mask keep that -1.
                for (int i=0; i<VertexAttribPointerInfo.length; ++i)
                    {
                        // Null entries are allowed and are replaced inside the caller's array, so
                        // the caller sees the new objects after the call.
                        if (VertexAttribPointerInfo[i] == null)
                            {
                                VertexAttribPointerInfo[i] = new VERTEX_ATTR_POINTER_INFO();
                            }
                        VertexAttribPointerInfo[i].location = FVFInfo_Location[i];
                        VertexAttribPointerInfo[i].Offset   = -1;
                    }
                
                // Sizes derived from bit widths: 32/8 gives 4 bytes for a float and for an int.
                int FloatSize = (Float.SIZE/Byte.SIZE);
                int ByteSize  = 1;
                int IntSize   = (Integer.SIZE / Byte.SIZE);
                
                // Walks the flag table in its fixed order, so offsets depend only on which flags
                // are set. Example: XYZ|NORMAL|TEX1 puts XYZ at offset 0 (12 bytes), NORMAL at 12
                // (12 bytes) and TEX1 at 24 (8 bytes), and returns a stride of 32.
                for (int i = 0; i < FVFInfo.length; ++i)
                    {
                        if ((FVF & FVFInfo[i]) != 0)
                            {
                                // Checked before anything is written, so a conflicting flag throws
                                // before it can overwrite its group partner's slot; e.g.
                                // DIFFUSE_BYTE|DIFFUSE_FLOAT throws on DIFFUSE_FLOAT because both
                                // belong to colour group 3.
                                if (FVFInfo_Used[FVFInfo_UsedIndex[i]])
                                    {
                                        throw new RuntimeException("DecompositionFVF:err2");
                                    }
                                switch (FVFInfo[i])
                                    {
                                        // Three floats, 12 bytes, in slot 0.
                                        case ENUM_FVF.XYZ:
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].location = FVFInfo_Location[FVFInfo_LocationIndex[i]];
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].size   = 3;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].type   = GLES30.GL_FLOAT;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].normalized = false;
                                            // Offset records where this attribute starts, taken
                                            // before stride is advanced past it; every case below
                                            // follows the same order.
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].Offset = stride;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].FVF = ENUM_FVF.XYZ;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].ByteSize = FloatSize*3;
                                            stride+=(FloatSize*3);
                                            ++Now;
                                        break;
                                        
                                        // Four floats, 16 bytes; shares slot 0 with XYZ, and the
                                        // group check keeps only one of the two.
                                        case ENUM_FVF.XYZW:
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].location = FVFInfo_Location[FVFInfo_LocationIndex[i]];
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].size   = 4;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].type   = GLES30.GL_FLOAT;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].normalized = false;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].Offset = stride;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].FVF = ENUM_FVF.XYZW;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].ByteSize = FloatSize*4;
                                            stride+=(FloatSize*4);
                                            ++Now;
                                        break;
                                        
                                        // Three floats in slot 1, 12 bytes, after any position
                                        // data.
                                        case ENUM_FVF.NORMAL:
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].location = FVFInfo_Location[FVFInfo_LocationIndex[i]];
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].size   = 3;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].type   = GLES30.GL_FLOAT;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].normalized = false;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].Offset = stride;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].FVF = ENUM_FVF.NORMAL;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].ByteSize = FloatSize*3;
                                            stride+=(FloatSize*3);
                                            ++Now;
                                        break;
                                        
                                        // One float of 4 bytes in slot 2.
                                        case ENUM_FVF.PSIZE:
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].location = FVFInfo_Location[FVFInfo_LocationIndex[i]];
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].size   = 1;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].type   = GLES30.GL_FLOAT;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].normalized = false;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].Offset = stride;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].FVF = ENUM_FVF.PSIZE;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].ByteSize = FloatSize;
                                            stride+=FloatSize;
                                            ++Now;
                                        break;
                                        
                                        // Four unsigned bytes in 4 bytes, normalized, so GL maps
                                        // each 0..255 channel to 0.0..1.0 before the shader sees
                                        // it.
                                        case ENUM_FVF.DIFFUSE_BYTE:
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].location = FVFInfo_Location[FVFInfo_LocationIndex[i]];
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].size   = 4;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].type   = GLES30.GL_UNSIGNED_BYTE;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].normalized = true;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].Offset = stride;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].FVF = ENUM_FVF.DIFFUSE_BYTE;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].ByteSize = ByteSize*4;
                                            stride+=(ByteSize*4);
                                            ++Now;
                                        break;
                                        
                                        // The same four colour channels as floats, 16 bytes,
                                        // passed through unscaled; shares slot 3 with the byte
                                        // form.
                                        case ENUM_FVF.DIFFUSE_FLOAT:
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].location = FVFInfo_Location[FVFInfo_LocationIndex[i]];
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].size   = 4;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].type   = GLES30.GL_FLOAT;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].normalized = false;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].Offset = stride;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].FVF = ENUM_FVF.DIFFUSE_FLOAT;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].ByteSize = FloatSize*4;
                                            stride+=(FloatSize*4);
                                            ++Now;
                                        break;
                                        
                                        // A TEX flag gives how many coordinate sets the vertex
                                        // carries, not which one: TEXn lays out sets 1 to n, each
                                        // two floats of 8 bytes.
                                        case ENUM_FVF.TEX1:case ENUM_FVF.TEX2:case ENUM_FVF.TEX3:case ENUM_FVF.TEX4:
                                        {
                                            int Count = 1;
                                            switch (FVFInfo[i])
                                            {
                                                case ENUM_FVF.TEX1:
                                                    Count = 1;
                                                break;
                                                
                                                case ENUM_FVF.TEX2:
                                                    Count = 2;
                                                break;
                                                
                                                case ENUM_FVF.TEX3:
                                                    Count = 3;
                                                break;
                                                
                                                case ENUM_FVF.TEX4:
                                                    Count = 4;
                                                break;
                                            }
                                            
                                            // Every texture-coordinate set up to the flagged one gets an attribute
                                            int Index = i-Count+1;
                                            // Example: TEX3 sits at table index 8 with Count 3, so
                                            // Index is 6 and the loop fills the TEX1, TEX2 and
                                            // TEX3 entries, slots 4, 5 and 6, at consecutive
                                            // 8-byte offsets, adding 24 to the stride.
                                            for (int ti = 0; ti < Count; ++ti)
                                                {
                                                    VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].location = FVFInfo_Location[FVFInfo_LocationIndex[Index+ti]];
                                                    VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].size   = 2;
                                                    VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].type   = GLES30.GL_FLOAT;
                                                    VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].normalized = false;
                                                    VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].Offset = stride;
                                                    VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].ByteSize = (FloatSize*2);
                                                    // Each slot is tagged with its own set's flag rather
                                                    // than the flag that was in the mask, so slot 5
                                                    // reads TEX2 even when the mask held TEX4.
                                                    switch (ti)
                                                    {
                                                        case 0:
                                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].FVF = ENUM_FVF.TEX1;
                                                        break;
                                                        case 1:
                                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].FVF = ENUM_FVF.TEX2;
                                                        break;
                                                        case 2:
                                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].FVF = ENUM_FVF.TEX3;
                                                        break;
                                                        case 3:
                                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[Index+ti]].FVF = ENUM_FVF.TEX4;
                                                        break;
                                                    }
                                                    stride+=(FloatSize*2);
                                                    ++Now;
                                                }
                                        }
                                        break;
                                        
                                        // One unsigned 32-bit integer in slot 8; its
                                        // GL_UNSIGNED_INT type is what leads
                                        // SetupVertexAttribPointer to use the integer pointer call
                                        // for buffer-backed data.
                                        case ENUM_FVF.ID:
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].location = FVFInfo_Location[FVFInfo_LocationIndex[i]];
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].size   = 1;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].type   = GLES30.GL_UNSIGNED_INT;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].normalized = false;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].Offset = stride;
                                            VertexAttribPointerInfo[FVFInfo_LocationIndex[i]].FVF = ENUM_FVF.ID;
                                            stride+=IntSize;
                                            ++Now;
                                        break;
                                        
                                        default:
                                            throw new RuntimeException("DecompositionFVF:err1");
                                    }
                                // Marked only after its case has run, so the group check above
                                // sees flags handled earlier in this loop.
                                FVFInfo_Used[FVFInfo_UsedIndex[i]] = true;
                            }
                    }
                // Zero when no listed flag is set; all slots then keep Offset -1 and
                // SetupVertexAttribPointer disables them.
                return stride;
            }
        
        /**
         * Binds each slot from DecompositionFVF to its shader location. With Data null, offsets
         * count in bytes from OffsetInBytes into the currently bound array buffer. With Data
         * given, each enabled attribute gets its own native-order direct copy of Data, from its
         * first byte to the array's end, and GL reads from that client memory. Slots with a
         * negative location are left alone and slots with Offset -1 are disabled. The method
         * returns true or throws, since a false result from glIsOk becomes an exception.
         */
        public static boolean SetupVertexAttribPointer(int OffsetInBytes, 
                                                       dorlavex.gles.VERTEX_ATTR_POINTER_INFO []VertexAttribPointerInfo, 
                                                       int stride, byte []Data)
            {
                // Clears a pending error flag in debug mode, so an error left by earlier code is
                // not blamed on the calls below.
                Utility.glResetErrorCode();
                for (int i=0; i<VertexAttribPointerInfo.length; ++i)
                    {
                        if (VertexAttribPointerInfo[i].location >= 0)
                            {
                                if (VertexAttribPointerInfo[i].Offset >= 0)
                                    {
                                        GLES30.glEnableVertexAttribArray(VertexAttribPointerInfo[i].location);
                                        // Example: a 64-byte Data with OffsetInBytes 0 and a
                                        // normal at Offset 12 copies bytes 12 to 63, 52 bytes, and
                                        // GL steps through that copy by stride from its first
                                        // byte.
                                        if (Data != null)
                                            {
                                                GLES30.glVertexAttribPointer(VertexAttribPointerInfo[i].location,
                                                                             VertexAttribPointerInfo[i].size,
                                                                             VertexAttribPointerInfo[i].type,
                                                                             VertexAttribPointerInfo[i].normalized, 
                                                                             stride, 
                                                                             Utility.toNativeOrderDirectBuffer(Data, OffsetInBytes + VertexAttribPointerInfo[i].Offset, Data.length-OffsetInBytes-
                                                                                                                                                                                        VertexAttribPointerInfo[i].Offset));
                                            }
                                        else if (VertexAttribPointerInfo[i].type == GLES30.GL_UNSIGNED_INT)
                                            {
                                                GLES30.glVertexAttribIPointer(VertexAttribPointerInfo[i].location,
                                                                             VertexAttribPointerInfo[i].size, 
                                                                             VertexAttribPointerInfo[i].type, 
                                                                             stride, 
                                                                             VertexAttribPointerInfo[i].Offset+OffsetInBytes);
                                            }
                                        else
                                            {
                                                // Every other type, normalized bytes included, takes
                                                // the float path with the offset counted from the
                                                // start of the bound buffer.
                                                GLES30.glVertexAttribPointer(VertexAttribPointerInfo[i].location, 
                                                                         VertexAttribPointerInfo[i].size, 
                                                                         VertexAttribPointerInfo[i].type, 
                                                                         VertexAttribPointerInfo[i].normalized, 
                                                                         stride, 
                                                                         OffsetInBytes+VertexAttribPointerInfo[i].Offset
                                                                         );
                                            }
                                    }
                                else
                                    {
                                        // With the array disabled the shader reads the attribute's
                                        // constant value; glVertexAttrib1f sets it to (0, 0, 0, 1)
                                        // rather than leaving a value from earlier setup.
                                        GLES30.glDisableVertexAttribArray(VertexAttribPointerInfo[i].location);
                                        GLES30.glVertexAttrib1f(VertexAttribPointerInfo[i].location, 0.f);
                                    }
                            }
                    }
                // Always true when debug is off, so this method can throw only in debug mode.
                boolean Ret = Utility.glIsOk();
                if (Ret == false)
                    {
                        throw new RuntimeException("SetupVertexAttribPointer err1");
                    }
                return Ret;
            }
        
        /**
         * Engine primitive kinds collapse onto the GL draw mode they are drawn with: most
         * mesh-like kinds use GL_TRIANGLES, POLYLINE_2D uses a strip, terrain and pipeline lines
         * use GL_LINES, and billboards, camera and triangle contours draw as fans. An unknown kind
         * returns 0, the value GL gives GL_POINTS.
         */
        public static int Primitive_toGL(int Primitive)
            {
                switch (Primitive)
                    {
                        case ENUM_PRIMITIVE.LINE_STRIP:
                            return GLES30.GL_LINE_STRIP;
                        case ENUM_PRIMITIVE.LINE_LOOP:
                            return GLES30.GL_LINE_LOOP;
                        case ENUM_PRIMITIVE.LINES:
                            return GLES30.GL_LINES;
                        case ENUM_PRIMITIVE.TRIANGLE_STRIP:
                            return GLES30.GL_TRIANGLE_STRIP;
                        case ENUM_PRIMITIVE.TRIANGLE_FAN:
                            return GLES30.GL_TRIANGLE_FAN;
                        case ENUM_PRIMITIVE.TRIANGLES:
                            return GLES30.GL_TRIANGLES;
                        case ENUM_PRIMITIVE.POLYPOLYLINE:
                            return GLES30.GL_TRIANGLES;
                        case ENUM_PRIMITIVE.POLYLINE:
                            return GLES30.GL_TRIANGLES;
                        case ENUM_PRIMITIVE.POLYLINE_2D:
                            return GLES30.GL_TRIANGLE_STRIP;
                        case ENUM_PRIMITIVE.TERRAIN:
                            return GLES30.GL_TRIANGLES;
                        case ENUM_PRIMITIVE.TERRAIN_LINES:
                            return GLES30.GL_LINES;
                        case ENUM_PRIMITIVE.COLOR_VAL:
                            return GLES30.GL_TRIANGLES;
                        case ENUM_PRIMITIVE.TRIANGLE_CONTOUR:
                            return GLES30.GL_TRIANGLE_FAN;
                        case ENUM_PRIMITIVE.CITY_MESH:
                            return GLES30.GL_TRIANGLES;
                        case ENUM_PRIMITIVE.BILLBOARD:
                            return GLES30.GL_TRIANGLE_FAN;
                        case ENUM_PRIMITIVE.PIPELINE_MESH:
                            return GLES30.GL_TRIANGLES;
                        case ENUM_PRIMITIVE.PIPELINE_LINES:
                            return GLES30.GL_LINES;
                        case ENUM_PRIMITIVE.CAMERA:
                            return GLES30.GL_TRIANGLE_FAN;
                        default:
                            return 0;
                    }
            }
        
        /**
         * Maps depth and stencil compare codes to GL; an unlisted code returns 0, which matches
         * none of the eight GL compare constants.
         */
        public static int CompareFun_toGL(int CompareFun)
            {
               switch (CompareFun)
                        {
                            case ENUM_COMPARE_FUN.NEVER:
                                return GLES30.GL_NEVER;
                            case ENUM_COMPARE_FUN.LESS:
                                return GLES30.GL_LESS;
                            case ENUM_COMPARE_FUN.EQUAL:
                                return GLES30.GL_EQUAL;
                            case ENUM_COMPARE_FUN.LESSEQUAL:
                                return GLES30.GL_LEQUAL;
                            case ENUM_COMPARE_FUN.GREATER:
                                return GLES30.GL_GREATER;
                            case ENUM_COMPARE_FUN.NOTEQUAL:
                                return GLES30.GL_NOTEQUAL;
                            case ENUM_COMPARE_FUN.GREATEREQUAL:
                                return GLES30.GL_GEQUAL;
                            case ENUM_COMPARE_FUN.ALWAYS:
                                return GLES30.GL_ALWAYS;
                        }
               return 0;
            }
        
        /**
         * GL_NEVER has no case of its own: it and any unrecognised value fall through to NEVER, so
         * a round trip through CompareFun_toGL returns the same code for each of the eight
         * functions.
         */
        public static int CompareFun_fromGL(int CompareFun)
            {
               switch (CompareFun)
                        {
                            case GLES30.GL_LESS:
                                return ENUM_COMPARE_FUN.LESS;
                            case GLES30.GL_EQUAL:
                                return ENUM_COMPARE_FUN.EQUAL;
                            case GLES30.GL_LEQUAL:
                                return ENUM_COMPARE_FUN.LESSEQUAL;
                            case GLES30.GL_GREATER:
                                return ENUM_COMPARE_FUN.GREATER;
                            case GLES30.GL_NOTEQUAL:
                                return ENUM_COMPARE_FUN.NOTEQUAL;
                            case GLES30.GL_GEQUAL:
                                return ENUM_COMPARE_FUN.GREATEREQUAL;
                            case GLES30.GL_ALWAYS:
                                return ENUM_COMPARE_FUN.ALWAYS;
                        }
               return ENUM_COMPARE_FUN.NEVER;
            }
        
        /**
         * Any code not listed, ZERO included since it has no case here, returns 0, which is also
         * the numeric value of GL_ZERO.
         */
        public static int StencilOp_toGL(int StencilOp)
            {
                switch (StencilOp)
                    {
                        case ENUM_STENCIL_OP.KEEP:
                            return GLES30.GL_KEEP;
                            
                        case ENUM_STENCIL_OP.REPLACE:
                            return GLES30.GL_REPLACE;
                            
                        case ENUM_STENCIL_OP.INVERT:
                            return GLES30.GL_INVERT;
                            
                        case ENUM_STENCIL_OP.INCR:
                            return GLES30.GL_INCR;
                            
                        case ENUM_STENCIL_OP.DECR:
                            return GLES30.GL_DECR;

                        case ENUM_STENCIL_OP.INCR_WRAP:
                            return GLES30.GL_INCR_WRAP;

                        case ENUM_STENCIL_OP.DECR_WRAP:
                            return GLES30.GL_DECR_WRAP;

                    }
                return 0;
            }
        
        /**
         * Mirror of StencilOp_toGL: here GL_ZERO has a case and GL_KEEP falls to the fallback, so
         * KEEP is also what any unrecognised GL value becomes.
         */
        public static int StencilOp_fromGL(int StencilOp)
            {
                switch (StencilOp)
                    {
                        case GLES30.GL_ZERO:
                            return ENUM_STENCIL_OP.ZERO;
                            
                        case GLES30.GL_REPLACE:
                            return ENUM_STENCIL_OP.REPLACE;
                            
                        case GLES30.GL_INVERT:
                            return ENUM_STENCIL_OP.INVERT;
                            
                        case GLES30.GL_INCR:
                            return ENUM_STENCIL_OP.INCR;
                            
                        case GLES30.GL_DECR:
                            return ENUM_STENCIL_OP.DECR;

                        case GLES30.GL_INCR_WRAP:
                            return ENUM_STENCIL_OP.INCR_WRAP;

                        case GLES30.GL_DECR_WRAP:
                            return ENUM_STENCIL_OP.DECR_WRAP;

                    }
                return ENUM_STENCIL_OP.KEEP;
            }
        
        /**
         * Translates source or destination blend factors; any code without a case returns 0, the
         * numeric value of GL_ZERO.
         */
        public static int Blend_toGL(int Blend)
            {
                switch (Blend)
                    {
                        case ENUM_BLEND.ONE:
                            return GLES30.GL_ONE;
                        case ENUM_BLEND.SRCCOLOR:
                            return GLES30.GL_SRC_COLOR;
                        case ENUM_BLEND.INVSRCCOLOR:
                            return GLES30.GL_ONE_MINUS_SRC_COLOR;
                        case ENUM_BLEND.SRCALPHA:
                            return GLES30.GL_SRC_ALPHA;
                        case ENUM_BLEND.INVSRCALPHA:
                            return GLES30.GL_ONE_MINUS_SRC_ALPHA;
                        case ENUM_BLEND.DESTALPHA:
                            return GLES30.GL_DST_ALPHA;
                        case ENUM_BLEND.INVDESTALPHA:
                            return GLES30.GL_ONE_MINUS_DST_ALPHA;
                        case ENUM_BLEND.DESTCOLOR:
                            return GLES30.GL_DST_COLOR;
                        case ENUM_BLEND.INVDESTCOLOR:
                            return GLES30.GL_ONE_MINUS_DST_COLOR;
                        default:
                            return 0;
                    }
            }
        
        /**
         * Only RGBA is told apart; every other format code uploads as GL_RGB.
         */
        public static int TextureFormat_toGL(int TextureFormat)
            {
                switch (TextureFormat)
                    {
                        case ENUM_TEXTURE_FORMAT.RGBA:
                            return GLES30.GL_RGBA;
                        default:
                            return GLES30.GL_RGB;
                    }
            }
        
        /**
         * STATIC and STREAM are matched; any other code, including an unknown one, becomes
         * GL_DYNAMIC_DRAW.
         */
        public static int BufferUsage_toGL(int BufferUsage)
            {
                switch (BufferUsage)
                    {
                        case ENUM_BUF_USAGE.STATIC_DRAW:
                            return GLES30.GL_STATIC_DRAW;
                        case ENUM_BUF_USAGE.STREAM_DRAW:
                            return GLES30.GL_STREAM_DRAW;
                        default:
                            return GLES30.GL_DYNAMIC_DRAW;
                    }
            }
        
        /**
         * WRAP repeats, MIRROR mirrors, and anything else clamps to the edge texel.
         */
        public static int TextureAddress_toGL(int TextureAddress)
            {
                switch (TextureAddress)
                    {
                        case ENUM_TEXTURE_ADDRESS.WRAP:
                            return GLES30.GL_REPEAT;
                        case ENUM_TEXTURE_ADDRESS.MIRROR:
                            return GLES30.GL_MIRRORED_REPEAT;
                        default:
                            return GLES30.GL_CLAMP_TO_EDGE;
                    }
            }
        
        /**
         * Inverse of TextureAddress_toGL; any GL wrap mode other than the two repeat modes reports
         * CLAMP.
         */
        public static int TextureAddress_fromGL(int TextureAddress)
            {
                switch (TextureAddress)
                    {
                        case GLES30.GL_REPEAT:
                            return ENUM_TEXTURE_ADDRESS.WRAP;
                        case GLES30.GL_MIRRORED_REPEAT:
                            return ENUM_TEXTURE_ADDRESS.MIRROR;
                        default:
                            return ENUM_TEXTURE_ADDRESS.CLAMP;
                    }
            }
        
        /**
         * Returns {magnification, minification} GL filters. Magnification has no mip levels, so
         * only Mag counts there and NONE acts like POINT. For minification, Min picks filtering
         * within a level and Mip picks filtering between levels, joined into one GL constant: Min
         * LINEAR with Mip POINT gives GL_LINEAR_MIPMAP_NEAREST. Min NONE ignores Mip and gives
         * GL_NEAREST, and a value without a case in any argument leaves the GL_NEAREST default.
         */
        public static int[] TextureFilter_toGL(int MagTextureFilter, int MinTextureFilter, int MipTextureFilter)
            {
                int glMagTextureFilte = GLES30.GL_NEAREST;
                int glMinTextureFilter = GLES30.GL_NEAREST;
                
                switch (MagTextureFilter)
                    {
                        case ENUM_TEXTURE_FILTER.NONE:
                        case ENUM_TEXTURE_FILTER.POINT:
                            glMagTextureFilte = GLES30.GL_NEAREST;
                        break;
                        
                        case ENUM_TEXTURE_FILTER.LINEAR:
                            glMagTextureFilte = GLES30.GL_LINEAR;
                        break;
                    }
                switch (MinTextureFilter)
                    {
                        case ENUM_TEXTURE_FILTER.NONE:
                            glMinTextureFilter = GLES30.GL_NEAREST;
                        break;
                        
                        case ENUM_TEXTURE_FILTER.POINT:
                            
                            switch (MipTextureFilter)
                                {
                                    case ENUM_TEXTURE_FILTER.NONE:
                                        glMinTextureFilter = GLES30.GL_NEAREST;
                                        break;
                                    case ENUM_TEXTURE_FILTER.POINT:
                                        glMinTextureFilter = GLES30.GL_NEAREST_MIPMAP_NEAREST;
                                        break;
                                    case ENUM_TEXTURE_FILTER.LINEAR:
                                        glMinTextureFilter = GLES30.GL_NEAREST_MIPMAP_LINEAR;
                                        break;
                                        
                                }
                        break;
                        
                        case ENUM_TEXTURE_FILTER.LINEAR:
                            
                            switch (MipTextureFilter)
                                {
                                    case ENUM_TEXTURE_FILTER.NONE:
                                        glMinTextureFilter = GLES30.GL_LINEAR;
                                        break;
                                    case ENUM_TEXTURE_FILTER.POINT:
                                        glMinTextureFilter = GLES30.GL_LINEAR_MIPMAP_NEAREST;
                                        break;
                                    case ENUM_TEXTURE_FILTER.LINEAR:
                                        glMinTextureFilter = GLES30.GL_LINEAR_MIPMAP_LINEAR;
                                        break;
                                        
                                }
                        break;
                    }
                
                return new int[]{glMagTextureFilte, glMinTextureFilter};
            }
        
        /**
         * Returns {Mag, Min, Mip}. Both non-mipmap GL filters decode to Mip NONE, and GL_NEAREST
         * decodes to POINT, so a NONE given to TextureFilter_toGL comes back as POINT. GL values
         * without a case leave their entries at 0.
         */
        public static int[] TextureFilter_fromGL(int glMagTextureFilte, int glMinTextureFilter)
            {
                int MagTextureFilter = 0;
                int MinTextureFilter = 0;
                int MipTextureFilter = 0;
                
                switch (glMagTextureFilte)
                    {
                        case GLES30.GL_NEAREST:
                            MagTextureFilter = ENUM_TEXTURE_FILTER.POINT;
                        break;
                        
                        case GLES30.GL_LINEAR:
                            MagTextureFilter = ENUM_TEXTURE_FILTER.LINEAR;
                        break;
                    }
                
                switch (glMinTextureFilter)
                    {
                        case GLES30.GL_NEAREST:
                            MinTextureFilter = ENUM_TEXTURE_FILTER.POINT;
                            MipTextureFilter = ENUM_TEXTURE_FILTER.NONE;
                        break;
                        
                        case GLES30.GL_LINEAR:
                            MinTextureFilter = ENUM_TEXTURE_FILTER.LINEAR;
                            MipTextureFilter = ENUM_TEXTURE_FILTER.NONE;
                        break;
                        
                        case GLES30.GL_NEAREST_MIPMAP_NEAREST:
                            MinTextureFilter = ENUM_TEXTURE_FILTER.POINT;
                            MipTextureFilter = ENUM_TEXTURE_FILTER.POINT;
                        break;
                        
                        case GLES30.GL_LINEAR_MIPMAP_NEAREST:
                            MinTextureFilter = ENUM_TEXTURE_FILTER.LINEAR;
                            MipTextureFilter = ENUM_TEXTURE_FILTER.POINT;
                        break;
                        
                        case GLES30.GL_NEAREST_MIPMAP_LINEAR:
                            MinTextureFilter = ENUM_TEXTURE_FILTER.POINT;
                            MipTextureFilter = ENUM_TEXTURE_FILTER.LINEAR;
                        break;
                        
                        case GLES30.GL_LINEAR_MIPMAP_LINEAR:
                            MinTextureFilter = ENUM_TEXTURE_FILTER.LINEAR;
                            MipTextureFilter = ENUM_TEXTURE_FILTER.LINEAR;
                        break;
                    }
                
                return new int[]{MagTextureFilter, MinTextureFilter, MipTextureFilter};
            }
        
        /**
         * Reads one error flag with glGetError; GL can hold several and each call returns and
         * clears just one, so any others show up in later checks. Any result other than
         * GL_NO_ERROR is logged at debug level under tag gl and returns false.
         */
        public static boolean glIsOk()
            {
                if (Utility.UseDebugMode == false)
                    {
                        return true;
                    }
                
                final String TAG = "gl";
                switch (GLES30.glGetError())
                    {
                        case GLES30.GL_NO_ERROR:
                            return true;

                        case GLES30.GL_INVALID_VALUE:
                            android.util.Log.d(TAG, "glIsOk:GL_INVALID_VALUE");
                        break;

                        case GLES30.GL_INVALID_ENUM:
                            android.util.Log.d(TAG, "glIsOk:GL_INVALID_ENUM");
                        break;        

                        case GLES30.GL_INVALID_OPERATION:
                            android.util.Log.d(TAG, "glIsOk:GL_INVALID_OPERATION");
                        break;        

                        case GLES30.GL_OUT_OF_MEMORY:
                            android.util.Log.d(TAG, "glIsOk:GL_OUT_OF_MEMORY");
                        break;        

                        case GLES30.GL_INVALID_FRAMEBUFFER_OPERATION:
                            android.util.Log.d(TAG, "glIsOk:GL_INVALID_FRAMEBUFFER_OPERATION");
                        break;        

                        default:
                            android.util.Log.d(TAG, "glIsOk:UNKNOW ERROR");
                        break;
                    }
                return false;
            }
        
        /**
         * Checks completeness of the framebuffer bound to GL_FRAMEBUFFER and, when the caller
         * passes a non-empty array, returns a short status name through Msg[0] as a second result.
         * With debug off it returns true and leaves Msg untouched.
         */
        public static boolean CheckFrameBufferStatus(String []Msg)
            {
                if (Utility.UseDebugMode == false)
                    {
                        return true;
                    }
                
                boolean Ret = false;
                String message = "";
                switch (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER))
                    {
                        case GLES30.GL_FRAMEBUFFER_COMPLETE:
                           message = "COMPLETE";
                           Ret = true;
                           break;
                        case GLES30.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                           message = "INCOMPLETE_ATTACHMENT";
                           break;
                        case GLES30.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                           message = "INCOMPLETE_DIMENSIONS";
                           break;
                        case GLES30.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                           message = "INCOMPLETE_MISSING_ATTACHMENT";
                           break;
                        case GLES30.GL_FRAMEBUFFER_UNSUPPORTED:
                           message = "FRAMEBUFFER_UNSUPPORTED";
                           break;
                        // glCheckFramebufferStatus returns 0 when the call itself raised a GL
                        // error.
                        case 0:
                            message = "ERROR";
                           break;
                        // Any other status leaves the message empty and the result false.
                        default:
                           break;	
                    }
                
                if (Msg!=null && Msg.length>0) Msg[0] = message;
                
                return Ret;
            }
        
        /**
         * Discards one pending error flag so the next glIsOk is not misled by an earlier call; GL
         * may hold more than one flag and only one is cleared per call. Does nothing when debug is
         * off.
         */
        public static void glResetErrorCode()
            {
                if (Utility.UseDebugMode == false)
                    {
                        return;
                    }
                GLES30.glGetError();
            }

        /**
         * Shared static slot for the Context given to EnableAlert; null until then, and each call
         * replaces the earlier value.
         */
        protected static Context context = null;
        public static void EnableAlert(Context context)
            {
                Utility.context = context;
            }
        
        /**
         * Copies Data into a new direct buffer, the kind GL's Java bindings read as native memory.
         * put leaves the position at the end, so position(0) is needed or a reader would find
         * nothing left; native order matters only for multi-byte reads and views made from the
         * buffer later.
         */
        public static ByteBuffer toNativeOrderDirectBuffer(byte[] Data)
            {
                ByteBuffer Ret = ByteBuffer.allocateDirect(Data.length);
                Ret.put(Data);
                Ret.order(ByteOrder.nativeOrder());
                Ret.position(0);
                return Ret;
            }
        
        /**
         * Copies Length bytes starting at Data[Offset]; a negative Length makes allocateDirect
         * throw, Offset plus Length past the array end makes put throw, and a Length of 0 gives an
         * empty buffer.
         */
        public static ByteBuffer toNativeOrderDirectBuffer(byte[] Data, int Offset, int Length)
            {
                ByteBuffer Ret = ByteBuffer.allocateDirect(Length);
                Ret.put(Data, Offset, Length);
                Ret.order(ByteOrder.nativeOrder());
                Ret.position(0);
                return Ret;
            }

        /**
         * Returns a compiled vertex shader handle, or 0 when glCreateShader or compilation fails.
         * On a compile failure the driver's info log is shown through
         * dorlavex.common.Utility.alert and the shader is deleted, so a non-zero result has
         * compiled.
         */
        protected static int CompilerVertexShader(String VertShaderString)
            {
                int shader = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER);
                if (shader > 0) 
                    {
                        GLES30.glShaderSource(shader, VertShaderString);
                        GLES30.glCompileShader(shader);

                        // Starts at -1 so only an explicit GL_FALSE written by the driver counts
                        // as a failed compile.
                        int[] Status = {-1};
                        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, Status, 0);
                        if (Status[0] == GLES30.GL_FALSE) 
                            {                        
                                dorlavex.common.Utility.alert("Vertex Shader", GLES30.glGetShaderInfoLog(shader));
                                GLES30.glDeleteShader(shader);
                                shader = 0;
                            }
                    }
                return shader;
            }

        /**
         * Same flow as CompilerVertexShader for the fragment stage, with the alert titled for that
         * stage.
         */
        protected static int CompilerFragmentShader(String FragShaderString)
            {
                int shader = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER);
                if (shader > 0) 
                    {
                        GLES30.glShaderSource(shader, FragShaderString);
                        GLES30.glCompileShader(shader);

                        int[] Status = {-1};
                        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, Status, 0);
                        if (Status[0] == GLES30.GL_FALSE) 
                            {                        
                                dorlavex.common.Utility.alert("Fragment Shader", GLES30.glGetShaderInfoLog(shader));
                                GLES30.glDeleteShader(shader);
                                shader = 0;
                            }
                    }
                return shader;
            }

        /**
         * Compiles vertex then fragment source and links them into a program, returning its handle
         * or 0 if any stage fails. The fragment stage is compiled only after the vertex stage
         * succeeds, and each shader created here is deleted before returning, on success or
         * failure. Link errors go to the console log instead of an alert.
         */
        public static int CompilerShader(String VertShader, String FragShader)
            {
                int programObject = 0;
                int VectorShader = CompilerVertexShader(VertShader);
                if (VectorShader > 0) 
                    {
                        int FragmentShader =  CompilerFragmentShader(FragShader);
                        if (FragmentShader > 0)
                            {
                                programObject = GLES30.glCreateProgram();
                                if (programObject > 0)
                                    {
                                        // Both shaders are attached before linking. GL only flags
                                        // an attached shader for deletion and frees it together
                                        // with the program, so the deletes below leave a linked
                                        // program intact.
                                        GLES30.glAttachShader(programObject, VectorShader);
                                        GLES30.glAttachShader(programObject, FragmentShader);
                                            // Link the program
                                        GLES30.glLinkProgram(programObject);
                                        int[] linkStatus = { -1 };
                                        GLES30.glGetProgramiv(programObject, GLES30.GL_LINK_STATUS, linkStatus, 0);
                                        // Any status other than GL_TRUE, including the -1 the
                                        // array starts with, is treated as a failed link and the
                                        // program is deleted.
                                        if (linkStatus[0] != GLES30.GL_TRUE)
                                            {
                                                String DebugInfo = GLES30.glGetProgramInfoLog(programObject);
                                                dorlavex.common.Utility.WriteLogToConsole("SHADER LINK INFO ", DebugInfo);
                                                GLES30.glDeleteProgram(programObject);
                                                programObject = 0;
                                            }
                                    }
                                        // Clean up
                                GLES30.glDeleteShader(FragmentShader);
                            }
                            // Clean up
                        GLES30.glDeleteShader(VectorShader);
                    }
                return programObject;
            }
        
         /**
          * Loads both sources from raw resources by id; a read failure yields an empty string, so
          * if either source is empty nothing is compiled and 0 is returned.
          */
         public static int CompilerShader(Context context, int VertResId, int FragResId)
            {
                String Vert = GetStringFromResource(context, VertResId);
                String Frag = GetStringFromResource(context, FragResId);
                
                if (!Vert.isEmpty() && !Frag.isEmpty())
                    {
                        return CompilerShader(Vert, Frag);
                    }
                
                return 0;
            }
        
        /**
         * Reads the stream line by line with the platform default charset and appends a newline
         * after each line, so \r\n endings become \n and non-empty text always ends with one. Any
         * exception is swallowed and the text read so far is returned. The stream is not closed
         * here; the caller owns it.
         */
        public static String GetStringFromInputStream(InputStream inputStream)
            {
                StringBuilder total = new StringBuilder();
                try
                    {
                        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = r.readLine()) != null)
                            {
                                total.append(line).append('\n');
                            }
                    }
                catch (Exception ex)
                    {
                    }
                return total.toString();
            }
        
        /**
         * Returns the whole text of a raw resource, or an empty string if the context is null, the
         * id is not found or reading fails; CompilerShader(Context, int, int) relies on that empty
         * string to detect failure.
         */
        public static String GetStringFromResource(Context context, int ResId)
            {
                String Ret = "";
                try 
                    {
                        Resources resources = context.getResources();
                        InputStream inputStream = resources.openRawResource(ResId);
                        Ret = Utility.GetStringFromInputStream(inputStream);
                        inputStream.close();
                    }
                catch (Exception e) 
                    {
                    }
                return Ret;
            }
        
        /**
         * Returns GL's space-separated list of extension names for the context current on this
         * thread.
         */
        public static final String getSupportedExtension()
             {
               return GLES30.glGetString(GLES30.GL_EXTENSIONS);
             }
    }
