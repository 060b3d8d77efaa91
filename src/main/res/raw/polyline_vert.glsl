#version 300 es
// Wide lines: every vertex lies on the line (Input_p, w the distance along it) and looks at its
// neighbour Input_otherP; Input_offset.x (+1 or -1) pushes it LineWidth/2 pixels to one side of
// the screen direction between the two.
#define _OUTPUT_TYPE_
in vec4 Input_p;
in vec4 Input_otherP;
in vec3 Input_offset;
uniform mat4 matWorldView;
uniform mat4 matProj;
uniform float ScreenWidth;
uniform float ScreenHeight;
uniform float LineWidth;
out float vDistance;

void main()
{
    vec2 screen = vec2(ScreenWidth, ScreenHeight);
    vec4 pos = matProj * (matWorldView * vec4(Input_p.xyz, 1.0));
    vec4 other = matProj * (matWorldView * vec4(Input_otherP.xyz, 1.0));
    vec2 dir = other.xy / other.w * screen - pos.xy / pos.w * screen;
    if (dot(dir, dir) > 0.0)
        dir = normalize(dir);
    pos.xy += vec2(-dir.y, dir.x) * Input_offset.x * LineWidth / screen * pos.w;
    gl_Position = pos;
    vDistance = Input_p.w;
}
