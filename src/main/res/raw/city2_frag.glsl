#version 300 es
// City mesh colour. A vertex with a texture index below 5 belongs to a model, the others to plain
// meshes; DrawModeForModel / DrawModeForNoModel pick how each is coloured: 3 its texture (inside
// its atlas box Input_texBoundary), 2 its vertex colour, 1 the floor texture (slot 1) by floor
// number, 0 the same by height times FloorScale. Entity tables are indexed by the mesh index:
// status red marks a selected entity, a colour with alpha replaces the entity's colour.
#define _OUTPUT_TYPE_
precision highp float;
precision highp int;
uniform sampler2D BaseSampler[5];
uniform int EnableTexture[5];
uniform vec2 TextureSize[5];
uniform bool AlphaTest;
uniform int AlphaFunc;
uniform float AlphaRef;
uniform int DrawModeForModel;
uniform int DrawModeForNoModel;
uniform float FloorScale;
uniform bool DrawOverlay;
uniform float OverlayOpacity;
uniform sampler2D OverlaySampler;
uniform vec3 TopLeft;
uniform vec3 TopRight;
uniform vec3 BottomRight;
uniform vec3 BottomLeft;
uniform sampler2D EntityColorTextureTable;
uniform vec4 EntityColorTextureTableInfo;
uniform sampler2D EntityStatusTextureTable;
uniform vec4 EntityStatusTextureTableInfo;
uniform sampler2D EntityIdsTextureTable;
uniform vec4 EntityIdsTextureTableInfo;
uniform int LayerSN;
uniform int SelectOutput;
in vec3 vPos;
in vec3 vLocal;
flat in int vMeshIdx;
#ifdef OUTPUT_SELECT
layout(location = 0) out highp uvec4 FragSelect;
#else
in vec3 vNormal;
in vec4 vColor;
in vec2 vTp;
in vec4 vTexBoundary;
flat in int vTexIdx;
in vec2 vFloor;
layout(location = 0) out vec4 FragColor;
#endif

#define includeSlice
#ifndef OUTPUT_SELECT
#define includeShadow
#define includeLight
#define includeEntityHighlight
#endif

// Texel of entry index in a table of Info = (1/width, 1/height, width, height).
ivec2 _tableTexel(int index, vec4 info)
{
    int width = max(int(info.z), 1);
    return ivec2(index % width, index / width);
}

#ifndef OUTPUT_SELECT
// Comparison codes 1 NEVER .. 8 ALWAYS; 0 passes like ALWAYS.
bool _alphaPass(float a, int func, float ref)
{
    if (func == 1) return false;
    if (func == 2) return a < ref;
    if (func == 3) return a == ref;
    if (func == 4) return a <= ref;
    if (func == 5) return a > ref;
    if (func == 6) return a != ref;
    if (func == 7) return a >= ref;
    return true;
}

vec4 _modelTexture(int index, vec2 tp)
{
    if (index == 0) return texture(BaseSampler[0], tp);
    if (index == 1) return texture(BaseSampler[1], tp);
    if (index == 2) return texture(BaseSampler[2], tp);
    if (index == 3) return texture(BaseSampler[3], tp);
    return texture(BaseSampler[4], tp);
}

bool _textureEnabled(int index)
{
    if (index == 0) return EnableTexture[0] != 0;
    if (index == 1) return EnableTexture[1] != 0;
    if (index == 2) return EnableTexture[2] != 0;
    if (index == 3) return EnableTexture[3] != 0;
    return EnableTexture[4] != 0;
}

vec2 _textureSize(int index)
{
    if (index == 0) return TextureSize[0];
    if (index == 1) return TextureSize[1];
    if (index == 2) return TextureSize[2];
    if (index == 3) return TextureSize[3];
    return TextureSize[4];
}
#endif

void main()
{
#ifdef FEATURE_SLICE
    if (_isSliced(vPos))
        discard;
#endif
#ifdef OUTPUT_SELECT
    // The id table holds each int as its four bytes, lowest first.
    uvec4 bytes = uvec4(texelFetch(EntityIdsTextureTable, _tableTexel(vMeshIdx, EntityIdsTextureTableInfo), 0) * 255.0 + 0.5);
    uint id = bytes.r | (bytes.g << 8) | (bytes.b << 16) | (bytes.a << 24);
    // SelectOutput 0 writes the entity id; 1 only marks the layer.
    FragSelect = SelectOutput == 0 ? uvec4(id, uint(LayerSN), 1u, 1u) : uvec4(0u, uint(LayerSN), 1u, 1u);
#else
    bool isModel = vTexIdx < 5;
    int mode = isModel ? DrawModeForModel : DrawModeForNoModel;
    vec4 color = vColor;
    if (mode == 3 && isModel && _textureEnabled(vTexIdx)) {
        // Half a texel inside the atlas box, so neighbours in the atlas do not bleed in.
        vec2 inset = 0.5 / max(_textureSize(vTexIdx), vec2(1.0));
        vec2 tp = mix(vTexBoundary.xy + inset, vTexBoundary.zw - inset, fract(vTp));
        color = _modelTexture(vTexIdx, tp) * vColor;
    } else if (mode <= 1) {
        float floorValue = mode == 1 ? vFloor.x : vFloor.y * FloorScale;
        color = texture(BaseSampler[1], vec2(fract(floorValue / 10.0), 0.5)) * vColor;
    }

    if (DrawOverlay) {
        vec3 across = TopRight - TopLeft;
        vec3 down = BottomLeft - TopLeft;
        vec3 d = vLocal - TopLeft;
        vec2 overlayTp = vec2(dot(d, across) / dot(across, across), 1.0 - dot(d, down) / dot(down, down));
        vec4 overlay = texture(OverlaySampler, overlayTp);
        color.rgb = mix(color.rgb, overlay.rgb, overlay.a * OverlayOpacity);
    }

    vec4 entityColor = texture(EntityColorTextureTable, (vec2(_tableTexel(vMeshIdx, EntityColorTextureTableInfo)) + 0.5) * EntityColorTextureTableInfo.xy);
    if (entityColor.a > 0.0)
        color.rgb = entityColor.rgb;
    vec4 status = texture(EntityStatusTextureTable, (vec2(_tableTexel(vMeshIdx, EntityStatusTextureTableInfo)) + 0.5) * EntityStatusTextureTableInfo.xy);
    int highlight = status.r > 0.5 ? 1 : 0;

#ifdef FEATURE_ENTITYHIGHLIGHT
    if (!DoEntityHighlightAfterLight)
        color.rgb = _highlightEntity(color.rgb, highlight);
#endif
#ifdef FEATURE_LIGHT
    color.rgb = _applyLight(color.rgb, vNormal, normalize(-vPos));
#endif
#ifdef FEATURE_SHADOW
    color.rgb *= 0.5 + 0.5 * _getShadow(vPos, length(vPos));
#endif
#ifdef FEATURE_ENTITYHIGHLIGHT
    if (DoEntityHighlightAfterLight)
        color.rgb = _highlightEntity(color.rgb, highlight);
#endif
    if (AlphaTest && !_alphaPass(color.a, AlphaFunc, AlphaRef))
        discard;
    FragColor = color;
#endif
}
