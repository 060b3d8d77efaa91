#version 300 es
// Pipeline colour. PipelineStatusTextureTable holds, per pipeline type, its colour with alpha 0
// when the type is filtered out; from PipelineStatusTextureTableOffset x its flow switch, from y
// the organisation filter (red 0 hides) and from z the material (red metallic, green roughness).
// Pipe bodies take a tile of the atlas (PipelineAtlasSamplerSize columns and rows, one per type).
// Nothing is drawn beyond PipelineVisibleDistance when it is above 0. Entity tables are indexed
// by Input_id: status alpha marks a selected entity, a colour with alpha replaces the colour.
#define _OUTPUT_TYPE_
precision highp float;
precision highp int;
uniform sampler2D PipelineSampler;
uniform sampler2D PipelineNormalSampler;
uniform sampler2D ManholeSampler;
uniform sampler2D FlowSampler;
uniform float PipelineVisibleDistance;
uniform vec2 PipelineAtlasSamplerSize;
uniform sampler2D PipelineStatusTextureTable;
uniform vec4 PipelineStatusTextureTableInfo;
uniform ivec3 PipelineStatusTextureTableOffset;
uniform sampler2D EntityStatusTextureTable;
uniform vec4 EntityStatusTextureTableInfo;
uniform sampler2D EntityColorTextureTable;
uniform vec4 EntityColorTextureTableInfo;
uniform highp usampler2D EntityIdsTextureTable;
uniform vec4 EntityIdsTextureTableInfo;
uniform bool HaveEntityIdsTextureTable;
uniform bool HaveSNCodeTable;
uniform float DrawAllFlow;
uniform int LayerSN;
uniform int SelectOutput;
in vec3 vPos;
flat in int vOrg;
flat in int vPipelineType;
flat in uint vId;
#ifdef OUTPUT_GENERALSELECT
layout(location = 0) out highp uvec4 FragSelect;
#else
in vec3 vNormal;
in vec2 vTp;
flat in int vVertexType;
flat in int vMaterial;
layout(location = 0) out vec4 FragColor;
#endif

#define includeSlice
#ifndef OUTPUT_GENERALSELECT
#define includeLight
#define includeEntityHighlight
#endif

// Texel of entry index in a table of Info = (1/width, 1/height, width, height).
ivec2 _tableTexel(int index, vec4 info)
{
    int width = max(int(info.z), 1);
    return ivec2(index % width, index / width);
}

vec4 _pipelineStatus(int index)
{
    return texelFetch(PipelineStatusTextureTable, _tableTexel(index, PipelineStatusTextureTableInfo), 0);
}

void main()
{
#ifdef FEATURE_SLICE
    if (_isSliced(vPos))
        discard;
#endif
    if (PipelineVisibleDistance > 0.0 && length(vPos) > PipelineVisibleDistance)
        discard;
    vec4 typeStatus = _pipelineStatus(vPipelineType);
    if (typeStatus.a < 0.5 || _pipelineStatus(PipelineStatusTextureTableOffset.y + vOrg).r < 0.5)
        discard;
    int entity = int(vId);

#ifdef OUTPUT_GENERALSELECT
    uint id = HaveEntityIdsTextureTable ? texelFetch(EntityIdsTextureTable, _tableTexel(entity, EntityIdsTextureTableInfo), 0).r : vId;
    // SelectOutput 0 writes the entity id; 1 only marks the layer.
    FragSelect = SelectOutput == 0 ? uvec4(id, uint(LayerSN), 1u, 1u) : uvec4(0u, uint(LayerSN), 1u, 1u);
#else
    vec4 color = vec4(typeStatus.rgb, 1.0);
    vec3 normal = vNormal;
    if (vVertexType == 6 || vVertexType == 7) {
        color = texture(ManholeSampler, vTp);
    } else if (vVertexType == 8) {
        color = texture(PipelineSampler, vTp);
    } else if (vVertexType != 4 && PipelineAtlasSamplerSize.x > 0.0 && PipelineAtlasSamplerSize.y > 0.0) {
        int columns = int(PipelineAtlasSamplerSize.x);
        vec2 tile = vec2(float(vPipelineType % columns), float(vPipelineType / columns));
        vec2 atlasTp = (tile + fract(vTp)) / PipelineAtlasSamplerSize;
        color.rgb *= texture(PipelineSampler, atlasTp).rgb;
        normal += (texture(PipelineNormalSampler, atlasTp).xyz * 2.0 - 1.0) * 0.3;
    }
    if (vVertexType >= 12 && (DrawAllFlow > 0.5 || _pipelineStatus(PipelineStatusTextureTableOffset.x + vPipelineType).r > 0.5)) {
        vec4 flow = texture(FlowSampler, fract(vTp));
        color.rgb = mix(color.rgb, flow.rgb, flow.a);
    }

    vec4 entityColor = texture(EntityColorTextureTable, (vec2(_tableTexel(entity, EntityColorTextureTableInfo)) + 0.5) * EntityColorTextureTableInfo.xy);
    if (entityColor.a > 0.0)
        color.rgb = entityColor.rgb;
    vec4 status = texture(EntityStatusTextureTable, (vec2(_tableTexel(entity, EntityStatusTextureTableInfo)) + 0.5) * EntityStatusTextureTableInfo.xy);
    int highlight = status.a > 0.5 ? 1 : 0;

#ifdef FEATURE_ENTITYHIGHLIGHT
    if (!DoEntityHighlightAfterLight)
        color.rgb = _highlightEntity(color.rgb, highlight);
#endif
#ifdef FEATURE_LIGHT
    color.rgb = _applyLight(color.rgb, normal, normalize(-vPos));
#endif
    vec4 material = _pipelineStatus(PipelineStatusTextureTableOffset.z + vMaterial);
    color.rgb = min(color.rgb + 0.15 * material.r * (1.0 - material.g), vec3(1.0));
#ifdef FEATURE_ENTITYHIGHLIGHT
    if (DoEntityHighlightAfterLight)
        color.rgb = _highlightEntity(color.rgb, highlight);
#endif
    FragColor = color;
#endif
}
