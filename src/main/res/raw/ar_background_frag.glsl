#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
uniform samplerExternalOES CameraTexture;
in vec2 vTp;
out vec4 FragColor;

void main()
{
    FragColor = texture(CameraTexture, vTp);
}
