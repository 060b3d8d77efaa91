/*
 * Format codes 0 to 2; FONT passes RGBA to Utility.TextureFormat_toGL.
 */
package dorlavex.gles;

public final class ENUM_TEXTURE_FORMAT {
    public final static int NONE = 0;
    public final static int RGBA = 1;
    public final static int RGB = 2;
}
