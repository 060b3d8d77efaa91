#version 300 es
precision highp float;
uniform sampler2D BaseSampler;
uniform vec4 BaseColor;
uniform bool AlphaTest;
uniform int AlphaFunc;
uniform float AlphaRef;
uniform bool test;
in vec2 vTp;
out vec4 FragColor;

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
    vec4 color = texture(BaseSampler, vTp) * BaseColor;
    // test marks the quad itself in red.
    if (test)
        color = vec4(1.0, 0.0, 0.0, 1.0);
    if (AlphaTest && !_alphaPass(color.a, AlphaFunc, AlphaRef))
        discard;
    FragColor = color;
}
