#version 300 es
// The engine's default draw. A vertex whose w is not 1 is in window pixels (top left origin,
// y down); bPolyline 2 is a 2D polyline, pushed sideways by Input_size along its joint normal,
// w giving the side. Everything else is a world position.
in vec4 Input_p;
in vec3 Input_normal;
in float Input_size;
in vec4 Input_color;
in vec2 Input_tp1;
in vec2 Input_tp2;
in vec2 Input_tp3;
in vec2 Input_tp4;
in float Input_bidx;
in float Input_weight;
uniform mat4 matWorldViewProj;
uniform mat4 matWorld;
uniform mat4 matViewProj;
uniform int ScreenWidth;
uniform int ScreenHeight;
uniform int bPolyline;
uniform float fLineWidth;
uniform bool WorldSize;
uniform float ZScale;
out vec4 vColor;
out vec3 vNormal;
out vec2 vTp1;
out vec2 vTp2;
out vec2 vTp3;
out vec2 vTp4;

vec4 _pixelToClip(vec2 pixel, vec2 screen)
{
    return vec4(pixel.x / screen.x * 2.0 - 1.0, 1.0 - pixel.y / screen.y * 2.0, 0.0, 1.0);
}

void main()
{
    vec2 screen = vec2(float(ScreenWidth), float(ScreenHeight));
    if (bPolyline == 2) {
        gl_Position = _pixelToClip(Input_p.xy + Input_normal.xy * Input_size * Input_p.w, screen);
        vNormal = vec3(0.0);
    } else if (Input_p.w != 1.0) {
        gl_Position = _pixelToClip(Input_p.xy, screen);
        vNormal = vec3(0.0);
    } else {
        gl_Position = matWorldViewProj * vec4(Input_p.xyz, 1.0);
        gl_Position.z *= ZScale > 0.0 ? ZScale : 1.0;
        vNormal = mat3(matWorld) * Input_normal;
    }
    // Points take Input_size in pixels, or in world units when WorldSize is set; lines their width.
    float size = bPolyline == 1 ? fLineWidth : Input_size;
    gl_PointSize = max(WorldSize ? size * screen.y / max(gl_Position.w, 0.0001) : size, 1.0);
    vColor = Input_color;
    vTp1 = Input_tp1;
    vTp2 = Input_tp2;
    vTp3 = Input_tp3;
    vTp4 = Input_tp4;
}
