#version 300 es
// A unit quad (-0.5..0.5) spread on the screen around BillboardPosition: BillboardSize and
// BillboardOffset are in pixels.
in vec4 Input_p;
uniform mat4 matWorldViewProj;
uniform vec4 BillboardPosition;
uniform vec2 BillboardSize;
uniform vec2 BillboardOffset;
uniform int ScreenWidth;
uniform int ScreenHeight;
uniform float ZScale;
out vec2 vTp;

void main()
{
    vec4 pos = matWorldViewProj * BillboardPosition;
    vec2 pixel = Input_p.xy * BillboardSize + BillboardOffset;
    pos.xy += pixel * 2.0 / vec2(float(ScreenWidth), float(ScreenHeight)) * pos.w;
    // ZScale stays 0 until the device first changes it, which means 1.
    pos.z *= ZScale > 0.0 ? ZScale : 1.0;
    gl_Position = pos;
    vTp = vec2(Input_p.x + 0.5, 0.5 - Input_p.y);
}
