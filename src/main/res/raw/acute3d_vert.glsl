#version 300 es
// Acute3D reality meshes, positions relative to their node.
#define _OUTPUT_TYPE_
in vec3 Input_p;
in vec4 Input_color;
in vec2 Input_tp1;
in float Input_bidx;
uniform mat4 matWorldViewProj;
uniform mat4 matWorld;
out vec3 vPos;
out vec3 vLocal;
out vec4 vColor;
out vec2 vTp;
flat out float vEntity;

void main()
{
    gl_Position = matWorldViewProj * vec4(Input_p, 1.0);
    vPos = (matWorld * vec4(Input_p, 1.0)).xyz;
    vLocal = Input_p;
    vColor = Input_color;
    vTp = Input_tp1;
    vEntity = Input_bidx;
}
