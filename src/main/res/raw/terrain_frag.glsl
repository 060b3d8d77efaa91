#version 300 es
// Terrain colour: the merged overlays, lit from LightDirection, water below height 0, contour
// lines every ContourLineInterval and a haze that grows with the distance from the camera.
#define _OUTPUT_TYPE_
precision highp float;
uniform sampler2D MergedOverlay;
uniform sampler2D MergedMaskOverlay;
uniform sampler2D WaterNormalMap;
uniform bool UseLight;
uniform vec3 LightDirection;
uniform vec3 LightColor;
uniform float CameraHeight;
uniform vec3 CameraPos;
uniform bool IsDrawAtmoGround;
uniform bool IsDrawWater;
uniform vec3 DeepWaterColor;
uniform vec3 ShallowWaterColor;
uniform vec3 ReflectiveColor;
uniform bool EnableContourLine;
uniform vec4 ContourLineColor;
uniform float ContourLineInterval;
in vec3 vPos;
in vec3 vNormal;
in vec2 vTp;
in float vHeight;
out vec4 FragColor;

#define includeSlice
#define includeShadow

void main()
{
#ifdef FEATURE_SLICE
    if (_isSliced(vPos))
        discard;
#endif
    vec4 color = texture(MergedOverlay, vTp);
    // The mask overlay hides the ground where it is opaque.
    color.a *= 1.0 - texture(MergedMaskOverlay, vTp).a;

    if (IsDrawWater && vHeight <= 0.0) {
        vec3 waterNormal = texture(WaterNormalMap, vTp * 16.0).xyz * 2.0 - 1.0;
        float depth = clamp(-vHeight / 50.0, 0.0, 1.0);
        vec3 water = mix(ShallowWaterColor, DeepWaterColor, depth);
        float reflection = pow(1.0 - abs(normalize(waterNormal).z), 2.0);
        color.rgb = mix(water, ReflectiveColor, reflection * 0.5);
    }

    if (UseLight && dot(vNormal, vNormal) > 0.0) {
        float diffuse = max(dot(normalize(vNormal), normalize(-LightDirection)), 0.0);
        float light = 0.4 + 0.6 * diffuse;
#ifdef FEATURE_SHADOW
        light = 0.4 + 0.6 * diffuse * _getShadow(vPos, length(vPos));
#endif
        color.rgb *= LightColor * light;
    }

    if (EnableContourLine && ContourLineInterval > 0.0) {
        float level = vHeight / ContourLineInterval;
        float line = 1.0 - smoothstep(0.0, fwidth(level) * 1.5, abs(fract(level + 0.5) - 0.5));
        color.rgb = mix(color.rgb, ContourLineColor.rgb, line * ContourLineColor.a);
    }

    if (IsDrawAtmoGround) {
        // CameraHeight is the camera's distance from the earth's centre, so this is its altitude
        // over the fragment; the haze reaches a third at twice that distance.
        float altitude = max(CameraHeight - length(CameraPos + vPos), 1.0);
        float haze = clamp(length(vPos) / (altitude * 2.0), 0.0, 1.0) / 3.0;
        color.rgb = mix(color.rgb, vec3(0.53, 0.75, 1.0), haze);
    }
    FragColor = color;
}
