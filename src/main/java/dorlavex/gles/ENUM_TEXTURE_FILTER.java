/*
 * Texture filter codes 0 to 2, with NONE taking 0.
 */
package dorlavex.gles;

public final class ENUM_TEXTURE_FILTER {
    public final static int NONE = 0;
    public final static int POINT = 1;
    public final static int LINEAR = 2;
}
