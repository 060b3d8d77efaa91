#version 300 es
// Point sprites: Input_size pixels wide (world units with WorldSize), moved by ViewportOffset
// pixels on the screen.
in vec4 Input_p;
in float Input_size;
in vec4 Input_color;
uniform mat4 matWorldViewProj;
uniform mat4 matWorld;
uniform bool WorldSize;
uniform int ScreenWidth;
uniform int ScreenHeight;
uniform vec2 ViewportOffset;
out vec4 vColor;

void main()
{
    vec2 screen = vec2(float(ScreenWidth), float(ScreenHeight));
    vec4 pos = matWorldViewProj * vec4(Input_p.xyz, 1.0);
    pos.xy += vec2(ViewportOffset.x, -ViewportOffset.y) * 2.0 / screen * pos.w;
    gl_Position = pos;
    gl_PointSize = max(WorldSize ? Input_size * screen.y / max(pos.w, 0.0001) : Input_size, 1.0);
    vColor = Input_color;
}
