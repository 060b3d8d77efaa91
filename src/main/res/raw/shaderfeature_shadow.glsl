// Shadow feature, put in place of the includeShadow line after "#define SHADOWMAP_UNITS n" (and
// NO_SHADOWMAP_UNIFORM when the maps sit in another sampler array). The engine replaces the
// INSERTSHADOWFUNC line below with the cascade choice, which reads pos, dist and ret. A shadow map
// holds the depth seen from the light, scaled from its near to its far plane.
#define FEATURE_SHADOW 1
#ifndef NO_SHADOWMAP_UNIFORM
uniform highp sampler2D ShadowMap[SHADOWMAP_UNITS];
#endif
uniform bool HasShadowMap;
uniform int ShadowMapResolution;
uniform highp mat4 LightViewProjs[SHADOWMAP_UNITS];
uniform highp mat4 LightView[SHADOWMAP_UNITS];
uniform vec2 LightNearFar[SHADOWMAP_UNITS];
uniform vec3 LightPosOffset[SHADOWMAP_UNITS];
uniform float FrustumCascadedDistance[SHADOWMAP_UNITS];

bool _textureBoundTest(vec3 coord)
{
    return all(greaterThanEqual(coord, vec3(0.0))) && all(lessThanEqual(coord, vec3(1.0)));
}

vec3 _getDepthCoord(vec4 clip)
{
    return clip.xyz / clip.w * 0.5 + 0.5;
}

// Share of the 3x3 texels around uv that the light reaches; the bias grows with the cascade.
float _getPCF(highp sampler2D map, vec2 uv, vec3 viewPos, vec2 nearFar, float level)
{
    float depth = clamp((-viewPos.z - nearFar.x) / (nearFar.y - nearFar.x), 0.0, 1.0);
    float texel = 1.0 / float(max(ShadowMapResolution, 1));
    float lit = 0.0;
    for (int x = -1; x <= 1; x++)
        for (int y = -1; y <= 1; y++)
            lit += (depth - 0.002 * level <= texture(map, uv + vec2(float(x), float(y)) * texel).r) ? 1.0 : 0.0;
    return lit / 9.0;
}

// 1 is lit, 0 fully shadowed; pos is relative to the camera, dist its distance.
float _getShadow(vec3 pos, float dist)
{
    float ret = 1.0;
    if (!HasShadowMap)
        return ret;
#define INSERTSHADOWFUNC
    return ret;
}
