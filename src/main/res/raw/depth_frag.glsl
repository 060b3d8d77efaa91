#version 300 es
// Writes the normalized device depth (-1 near .. 1 far) in red, the value the projector's
// UnProject takes back; the cleared 1.0 means nothing was drawn there.
precision highp float;
out vec4 FragColor;

void main()
{
    FragColor = vec4(gl_FragCoord.z * 2.0 - 1.0, 0.0, 0.0, 1.0);
}
