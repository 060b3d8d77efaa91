#version 300 es
// Terrain tiles: positions relative to the tile, matWorld moves them next to the camera.
#define _OUTPUT_TYPE_
in vec3 Input_p;
in vec3 Input_normal;
in vec2 Input_tp1;
in float Input_height;
uniform mat4 matWorldViewProj;
uniform mat4 matWorld;
out vec3 vPos;
out vec3 vNormal;
out vec2 vTp;
out float vHeight;

void main()
{
    gl_Position = matWorldViewProj * vec4(Input_p, 1.0);
    vPos = (matWorld * vec4(Input_p, 1.0)).xyz;
    vNormal = mat3(matWorld) * Input_normal;
    vTp = Input_tp1;
    vHeight = Input_height;
}
