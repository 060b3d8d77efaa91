#version 300 es
// Fills the whole target with the unit square; its corners are the tile's texture coordinates.
in vec3 Input_p;
out vec2 vTp;

void main()
{
    gl_Position = vec4(Input_p.xy * 2.0 - 1.0, 0.0, 1.0);
    vTp = Input_p.xy;
}
