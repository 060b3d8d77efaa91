#version 300 es
// The camera picture on a quad in window pixels (top left origin, y down).
in vec4 Input_p;
in vec2 Input_tp1;
uniform int ScreenWidth;
uniform int ScreenHeight;
uniform mat4 SurfaceTextureTransform;
out vec2 vTp;

void main()
{
    gl_Position = vec4(Input_p.x / float(ScreenWidth) * 2.0 - 1.0, 1.0 - Input_p.y / float(ScreenHeight) * 2.0, 0.0, 1.0);
    vTp = (SurfaceTextureTransform * vec4(Input_tp1, 0.0, 1.0)).xy;
}
