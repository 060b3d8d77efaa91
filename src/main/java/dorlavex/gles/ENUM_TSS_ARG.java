/*
 * Texture-stage argument codes; FONT selects TEXTURE as argument 1.
 */
package dorlavex.gles;

public final class ENUM_TSS_ARG {
    public final static int NONE = 0;
    public final static int DIFFUSE = 1;
    public final static int TEXTURE = 2;
    public final static int TFACTOR = 3;
}
