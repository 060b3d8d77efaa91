#version 300 es
// Mesh texture (UseTexture 1) or vertex colour, with the terrain overlay merged for the node laid
// over it: TopLeft .. BottomLeft are the node's corners relative to the node, the overlay's north
// edge at the top of its texture. Meshes carry no normals, so light takes the face normal.
#define _OUTPUT_TYPE_
precision highp float;
uniform sampler2D BaseSampler;
uniform sampler2D OverlaySampler;
uniform float UseTexture;
uniform bool DrawOverlay;
uniform float OverlayOpacity;
uniform vec3 TopLeft;
uniform vec3 TopRight;
uniform vec3 BottomRight;
uniform vec3 BottomLeft;
in vec3 vPos;
in vec3 vLocal;
in vec4 vColor;
in vec2 vTp;
flat in float vEntity;
out vec4 FragColor;

#define includeSlice
#define includeLight

void main()
{
#ifdef FEATURE_SLICE
    if (_isSliced(vPos))
        discard;
#endif
    vec4 color = UseTexture > 0.5 ? texture(BaseSampler, vTp) : vColor;
    if (DrawOverlay) {
        vec3 across = TopRight - TopLeft;
        vec3 down = BottomLeft - TopLeft;
        vec3 d = vLocal - TopLeft;
        vec2 overlayTp = vec2(dot(d, across) / dot(across, across), 1.0 - dot(d, down) / dot(down, down));
        vec4 overlay = texture(OverlaySampler, overlayTp);
        color.rgb = mix(color.rgb, overlay.rgb, overlay.a * OverlayOpacity);
    }
#ifdef FEATURE_LIGHT
    color.rgb = _applyLight(color.rgb, cross(dFdx(vPos), dFdy(vPos)), normalize(-vPos));
#endif
    // Input_bidx (the entity index of version 5 data, 0 before) must stay an active attribute,
    // since the node binds or disables it by name; every index is drawn.
    color.a *= step(0.0, vEntity);
    FragColor = color;
}
