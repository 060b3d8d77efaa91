#version 300 es
// Draws one overlay image into a tile's merged texture. The tile's texture coordinates (u from
// the west edge, v down from the north edge) are mapped into the image by TpOffset (offset xy,
// scale zw); outside TpBoundary (west, south, east, north in tile space) nothing is drawn. A
// longitude/latitude image over a Web Mercator tile (NodeCoord = column, row, 2^level) has its v
// taken from the latitude, BoundaryWidthHeight being 1 / the tile's size in degrees.
precision highp float;
uniform sampler2D BaseSampler;
uniform sampler2D DestinationColorSampler;
uniform float BaseSamplerOpacity;
uniform vec4 TpOffset;
uniform vec4 TpBoundary;
uniform bvec2 IsClampToEdge_IsLngLat;
uniform vec2 BoundaryWidthHeight;
uniform vec3 NodeCoord;
uniform bool MaskMode;
uniform bool PingPongBlendMode;
in vec2 vTp;
out vec4 FragColor;

float _latitude(float mercatorY)
{
    return degrees(atan(sinh(3.14159265 * (1.0 - 2.0 * mercatorY))));
}

void main()
{
    if (vTp.x < TpBoundary.x || vTp.x > TpBoundary.z || vTp.y < TpBoundary.y || vTp.y > TpBoundary.w)
        discard;
    vec2 tp = vTp;
    if (IsClampToEdge_IsLngLat.y) {
        float north = _latitude(NodeCoord.y / NodeCoord.z);
        tp.y = (north - _latitude((NodeCoord.y + vTp.y) / NodeCoord.z)) * BoundaryWidthHeight.y;
    }
    vec2 uv = TpOffset.xy + tp * TpOffset.zw;
    if (IsClampToEdge_IsLngLat.x)
        uv = clamp(uv, vec2(0.0), vec2(1.0));
    vec4 color = texture(BaseSampler, uv);
    color.a *= BaseSamplerOpacity;
    if (MaskMode)
        color = vec4(color.a);
    else if (PingPongBlendMode)
        color = mix(texture(DestinationColorSampler, vTp), vec4(color.rgb, 1.0), color.a);
    FragColor = color;
}
