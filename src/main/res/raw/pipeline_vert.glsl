#version 300 es
// Pipelines, manholes and equipment. Instanced shapes (IsInstance) are unit shapes placed by
// Input_ins_mat; the rest is already in node coordinates. Input_vertex_type tells the parts
// apart: 4 lines, 5 manhole wall, 6 and 7 round and square manhole tops, 8 equipment, others
// pipe bodies, junctions and caps. OUTPUT_GENERALSELECT draws entity ids for picking.
#define _OUTPUT_TYPE_
in vec3 Input_p;
in vec3 Input_normal;
in vec2 Input_tp1;
in float Input_org;
in float Input_vertex_type;
in float Input_pipeline_type;
in uint Input_id;
in mat4 Input_ins_mat;
in vec3 Input_tpScale;
in float Input_material;
uniform mat4 matViewProj;
uniform mat4 matWorld;
uniform mat4 matWorldViewProj;
uniform bool IsInstance;
out vec3 vPos;
flat out int vOrg;
flat out int vPipelineType;
flat out uint vId;
#ifndef OUTPUT_GENERALSELECT
out vec3 vNormal;
out vec2 vTp;
flat out int vVertexType;
flat out int vMaterial;
#endif

void main()
{
    vec4 local = IsInstance ? Input_ins_mat * vec4(Input_p, 1.0) : vec4(Input_p, 1.0);
    gl_Position = matWorldViewProj * local;
    vPos = (matWorld * local).xyz;
    vOrg = int(Input_org);
    vPipelineType = int(Input_pipeline_type);
    vId = Input_id;
#ifndef OUTPUT_GENERALSELECT
    mat3 normalMatrix = IsInstance ? mat3(matWorld) * mat3(Input_ins_mat) : mat3(matWorld);
    vNormal = normalMatrix * Input_normal;
    // Instances repeat their texture along the shape by Input_tpScale.
    vTp = IsInstance ? Input_tp1 * Input_tpScale.xy : Input_tp1;
    vVertexType = int(Input_vertex_type + 0.5);
    vMaterial = int(Input_material);
#endif
}
