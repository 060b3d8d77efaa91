#version 300 es
precision mediump float;
uniform sampler2D BaseSampler;
// xyz: direction towards the light in view space, w: the frame's light intensity
uniform vec4 LightDirection;
// ambient, diffuse, specular, specular power
uniform vec4 Material;
in vec3 vViewPos;
in vec3 vViewNormal;
in vec2 vTp;
out vec4 FragColor;

void main()
{
    vec4 base = texture(BaseSampler, vTp);
    vec3 light = normalize(LightDirection.xyz);
    vec3 normal = normalize(vViewNormal);
    float diffuse = max(dot(normal, light), 0.0) * Material.y;
    vec3 toEye = normalize(-vViewPos);
    float specular = pow(max(dot(reflect(-light, normal), toEye), 0.0), Material.w) * Material.z;
    float shade = (Material.x + diffuse) * LightDirection.w;
    FragColor = vec4(base.rgb * shade + vec3(specular * LightDirection.w), base.a);
}
