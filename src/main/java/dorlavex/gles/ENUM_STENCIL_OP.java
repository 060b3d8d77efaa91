/*
 * Integer codes 1 to 8 for stencil operations, where each trailing comment names the OpenGL
 * constant that the code stands for.
 */
package dorlavex.gles;

public final class ENUM_STENCIL_OP {
    public final static int KEEP = 1;    //GL_KEEP
    public final static int ZERO = 2;    //GL_ZERO
    public final static int REPLACE = 3; //GL_REPLACE
    public final static int INVERT = 4;  //GL_INVERT
    public final static int INCR = 5;    //GL_INCR
    public final static int DECR = 6;    //GL_DECR
    public final static int INCR_WRAP = 7;   //GL_INCR_WRAP
    public final static int DECR_WRAP = 8;   //GL_DECR_WRAP
}
