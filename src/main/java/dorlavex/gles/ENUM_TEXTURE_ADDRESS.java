/*
 * Texture address codes 1 to 3; no constant uses 0.
 */
package dorlavex.gles;

public final class ENUM_TEXTURE_ADDRESS {
    public final static int WRAP = 1;
    public final static int MIRROR = 2;
    public final static int CLAMP = 3;
}
