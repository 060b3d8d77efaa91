/*
 * Looks up the location of each fixed-name vertex input in a GL program and keeps the results for
 * later attribute setup.
 */
package dorlavex.gles;

import android.opengl.GLES30;

public final class VERTEX_ATTR_DEFINE
{
    public int Input_p_location = -1;
    public int Input_normal_location = -1;
    public int Input_size_location = -1;
    public int Input_color_location = -1;
    public int[] Input_tp_location = new int[]{-1, -1, -1, -1};
    public int Input_id_location = -1;

    public VERTEX_ATTR_DEFINE(int program)
    {
        // The program must already be linked, because locations are only valid after linking.
        Setup(program);
    }

    public void Setup(int program)
    {
        // glGetAttribLocation returns -1 when the name is missing or unused by the shader, so any
        // field here can stay -1.
        Input_p_location = GLES30.glGetAttribLocation(program, "Input_p");
        Input_normal_location = GLES30.glGetAttribLocation(program, "Input_normal");
        Input_size_location = GLES30.glGetAttribLocation(program, "Input_size");
        Input_color_location = GLES30.glGetAttribLocation(program, "Input_color");

        // Index 0 through 3 hold Input_tp1 through Input_tp4.
        Input_tp_location[0] = GLES30.glGetAttribLocation(program, "Input_tp1");
        Input_tp_location[1] = GLES30.glGetAttribLocation(program, "Input_tp2");
        Input_tp_location[2] = GLES30.glGetAttribLocation(program, "Input_tp3");
        Input_tp_location[3] = GLES30.glGetAttribLocation(program, "Input_tp4");

        Input_id_location = GLES30.glGetAttribLocation(program, "Input_id");
    }

}
