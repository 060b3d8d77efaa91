#version 300 es
// The AR camera picture on a screen quad; Input_tp1 is already in camera texture coordinates.
in vec2 Input_p;
in vec2 Input_tp1;
out vec2 vTp;

void main()
{
    gl_Position = vec4(Input_p, 0.0, 1.0);
    vTp = Input_tp1;
}
