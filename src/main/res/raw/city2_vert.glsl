#version 300 es
// City meshes, positions relative to their node. OUTPUT_SELECT draws entity ids for picking.
#define _OUTPUT_TYPE_
in vec3 Input_p;
in vec3 Input_normal;
in vec4 Input_color;
in vec2 Input_tp;
in vec4 Input_texBoundary;
in float Input_texIdx;
in float Input_meshIdx;
in vec2 Input_floor;
uniform mat4 matWorldViewProj;
uniform mat4 matWorld;
uniform float ZScale;
out vec3 vPos;
out vec3 vLocal;
flat out int vMeshIdx;
#ifndef OUTPUT_SELECT
out vec3 vNormal;
out vec4 vColor;
out vec2 vTp;
out vec4 vTexBoundary;
flat out int vTexIdx;
out vec2 vFloor;
#endif

void main()
{
    gl_Position = matWorldViewProj * vec4(Input_p, 1.0);
    // A ZScale below 1 draws the models in front of what lies at the same depth.
    gl_Position.z *= ZScale > 0.0 ? ZScale : 1.0;
    vPos = (matWorld * vec4(Input_p, 1.0)).xyz;
    vLocal = Input_p;
    vMeshIdx = int(Input_meshIdx);
#ifndef OUTPUT_SELECT
    vNormal = mat3(matWorld) * Input_normal;
    vColor = Input_color;
    vTp = Input_tp;
    vTexBoundary = Input_texBoundary;
    vTexIdx = int(Input_texIdx);
    vFloor = Input_floor;
#endif
}
