#version 300 es
// Dashes alternate PrimaryColor and SecondaryColor, one pair every DashScale along the line.
#define _OUTPUT_TYPE_
precision highp float;
uniform bool UseDash;
uniform float DashScale;
uniform vec4 PrimaryColor;
uniform vec4 SecondaryColor;
in float vDistance;
out vec4 FragColor;

void main()
{
    if (UseDash && fract(vDistance / max(DashScale, 0.0001)) >= 0.5)
        FragColor = SecondaryColor;
    else
        FragColor = PrimaryColor;
}
