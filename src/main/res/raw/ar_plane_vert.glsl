#version 300 es
// A found plane's polygon: Input_p is (x, z) on the plane about its centre pose.
in vec2 Input_p;
uniform mat4 matWorldViewProj;
uniform mat4 matWorld;
uniform float GridScale;
out vec2 vTp;

void main()
{
    vec4 local = vec4(Input_p.x, 0.0, Input_p.y, 1.0);
    // The grid follows world x/z, so it stays put while the plane grows.
    vTp = (matWorld * local).xz * GridScale;
    gl_Position = matWorldViewProj * local;
}
