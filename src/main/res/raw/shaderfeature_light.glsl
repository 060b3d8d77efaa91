// Light feature, put in place of the includeLight line: diffuse and specular light from
// LightDirection (pointing from the light into the scene) over LightAmbientColor, then exposure
// and gamma.
#define FEATURE_LIGHT 1
uniform bool UseLight;
uniform vec3 LightColor;
uniform vec3 LightDirection;
uniform vec3 LightAmbientColor;
uniform float Gamma;
uniform float Exposure;
uniform float Shininess;

vec3 _applyLight(vec3 color, vec3 normal, vec3 viewDir)
{
    if (!UseLight || dot(normal, normal) == 0.0)
        return color;
    vec3 n = normalize(normal);
    vec3 l = normalize(-LightDirection);
    float diffuse = max(dot(n, l), 0.0);
    float specular = pow(max(dot(n, normalize(l + viewDir)), 0.0), max(Shininess, 1.0));
    vec3 lit = color * (LightAmbientColor + LightColor * diffuse) + LightColor * specular * 0.2;
    lit = clamp(lit * Exposure, 0.0, 1.0);
    return pow(lit, vec3(1.0 / max(Gamma, 0.01)));
}
