#version 300 es
// Depth pass: positions only.
in vec3 Input_p;
uniform mat4 matWorldViewProj;

void main()
{
    gl_Position = matWorldViewProj * vec4(Input_p, 1.0);
}
