#version 300 es
// Four texture stages as the device sets them. Each ColorOp/AlphaOp holds DEVICE.toGLSL's code:
// 0 off, 1 constant Color[i], 2 the current colour (the vertex colour at stage 0), 3 the texture,
// 4 constant x current, 5 constant x texture, 6 current x texture.
precision highp float;
uniform sampler2D BaseSampler[4];
uniform int ColorOp[4];
uniform int AlphaOp[4];
uniform vec4 Color[4];
uniform bool AlphaBlend;
uniform bool UseLight;
uniform bool LightEnh;
uniform vec3 LightDirection;
uniform vec3 LightColor;
uniform int HighlightOp;
uniform float HighlightCondition;
uniform bool bAlphaTest;
uniform int iAlphaFunc;
uniform float fAlphaRef;
in vec4 vColor;
in vec3 vNormal;
in vec2 vTp1;
in vec2 vTp2;
in vec2 vTp3;
in vec2 vTp4;
out vec4 FragColor;

vec4 _combine(int op, vec4 current, vec4 constant, vec4 tex)
{
    if (op == 1) return constant;
    if (op == 2) return current;
    if (op == 3) return tex;
    if (op == 4) return constant * current;
    if (op == 5) return constant * tex;
    if (op == 6) return current * tex;
    return current;
}

vec4 _stage(int i, vec4 current, vec4 tex)
{
    vec4 ret = current;
    if (ColorOp[i] != 0) ret.rgb = _combine(ColorOp[i], current, Color[i], tex).rgb;
    if (AlphaOp[i] != 0) ret.a = _combine(AlphaOp[i], current, Color[i], tex).a;
    return ret;
}

// Comparison codes 1 NEVER .. 8 ALWAYS; 0 (not yet uploaded) passes like ALWAYS.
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

void main()
{
    vec4 color = _stage(0, vColor, texture(BaseSampler[0], vTp1));
    // A stage that is off ends the chain, as in the fixed pipeline.
    if (ColorOp[1] != 0 || AlphaOp[1] != 0) {
        color = _stage(1, color, texture(BaseSampler[1], vTp2));
        if (ColorOp[2] != 0 || AlphaOp[2] != 0) {
            color = _stage(2, color, texture(BaseSampler[2], vTp3));
            if (ColorOp[3] != 0 || AlphaOp[3] != 0)
                color = _stage(3, color, texture(BaseSampler[3], vTp4));
        }
    }

    if (UseLight && dot(vNormal, vNormal) > 0.0) {
        float diffuse = max(dot(normalize(vNormal), normalize(-LightDirection)), 0.0);
        float ambient = LightEnh ? 0.2 : 0.4;
        color.rgb *= LightColor * (ambient + (1.0 - ambient) * diffuse);
    }

    if (HighlightOp != 0 && HighlightCondition != 0.0)
        color.rgb = mix(color.rgb, vec3(1.0, 1.0, 0.0), 0.5);

    if (bAlphaTest && !_alphaPass(color.a, iAlphaFunc, fAlphaRef))
        discard;
    // Without blending the written alpha is opaque.
    if (!AlphaBlend)
        color.a = 1.0;
    FragColor = color;
}
