#version 300 es
// Texture stages as in the default draw, with the sprite's own coordinates for every stage.
precision highp float;
uniform sampler2D BaseSampler[4];
uniform int ColorOp[4];
uniform int AlphaOp[4];
uniform vec4 Color[4];
uniform bool AlphaBlend;
uniform bool AlphaTest;
uniform int AlphaFunc;
uniform float AlphaRef;
in vec4 vColor;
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
    vec2 tp = gl_PointCoord;
    vec4 color = _stage(0, vColor, texture(BaseSampler[0], tp));
    if (ColorOp[1] != 0 || AlphaOp[1] != 0) {
        color = _stage(1, color, texture(BaseSampler[1], tp));
        if (ColorOp[2] != 0 || AlphaOp[2] != 0) {
            color = _stage(2, color, texture(BaseSampler[2], tp));
            if (ColorOp[3] != 0 || AlphaOp[3] != 0)
                color = _stage(3, color, texture(BaseSampler[3], tp));
        }
    }
    if (AlphaTest && !_alphaPass(color.a, AlphaFunc, AlphaRef))
        discard;
    if (!AlphaBlend)
        color.a = 1.0;
    FragColor = color;
}
