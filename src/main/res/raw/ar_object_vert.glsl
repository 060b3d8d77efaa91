#version 300 es
// An OBJ model at an AR pose; lighting is done in view space.
in vec4 Input_p;
in vec3 Input_normal;
in vec2 Input_tp1;
uniform mat4 matWorldViewProj;
uniform mat4 matWorldView;
out vec3 vViewPos;
out vec3 vViewNormal;
out vec2 vTp;

void main()
{
    vViewPos = (matWorldView * Input_p).xyz;
    vViewNormal = normalize((matWorldView * vec4(Input_normal, 0.0)).xyz);
    vTp = Input_tp1;
    gl_Position = matWorldViewProj * Input_p;
}
