/*
 * Horizontal codes sit in the low bits and vertical codes in bits 4 and 5, so one of each can be
 * OR-ed together; both centre values are 0.
 */
package dorlavex.gles;

public final class ENUM_TEXT_ALIGN {
    public final static int HORZ_CENTER = 0;    //水平置中
    public final static int HORZ_LEFT = 1;    //水平靠左
    public final static int HORZ_RIGHT = 2;    //水平靠右
    public final static int VERT_VCENTER = 0;    //垂直置中
    public final static int VERT_BOTTOM = 16;    //垂直靠下
    public final static int VERT_TOP = 32;    //垂直靠上
}
