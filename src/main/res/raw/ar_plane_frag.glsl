#version 300 es
precision mediump float;
uniform sampler2D GridSampler;
uniform float Alpha;
in vec2 vTp;
out vec4 FragColor;

void main()
{
    vec4 grid = texture(GridSampler, vTp);
    FragColor = vec4(grid.rgb, grid.a * Alpha);
}
