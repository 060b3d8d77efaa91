/*
 * Texture-stage operation codes; FONT sets SELECTARG1 while drawing text.
 */
package dorlavex.gles;

public final class ENUM_TSS_OP {
    public final static int DISABLE = 1;
    public final static int SELECTARG1 = 2;
    public final static int SELECTARG2 = 3;
    public final static int MODULATE = 4;
}
