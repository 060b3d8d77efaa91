package dorlavex.terrain3d.independent_rendering;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;

import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import dorlavex.terrain3d.R;

/**
 * Draws the AR camera picture behind everything: the session writes each frame into an external
 * (OES) texture, which is laid over the whole screen through the frame's display UV transform.
 */
public class BackgroundRenderer
{
    private static final String TAG = "BackgroundRenderer";

    // Screen quad as a triangle strip, in clip space, and its display UVs (origin top left).
    private static final float[] QUAD_POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_UVS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private FloatBuffer quadPositions;
    private FloatBuffer quadUvs;
    private FloatBuffer cameraUvs;

    private int program;
    private int positionAttrib;
    private int uvAttrib;
    private int textureUniform;
    private int textureId = -1;

    public int getTextureId()
    {
        return textureId;
    }

    /**
     * Makes the camera texture and the program; must run on the GL thread.
     */
    public void createOnGlThread(Context context)
    {
        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);

        quadPositions = floatBuffer(QUAD_POSITIONS);
        quadUvs = floatBuffer(QUAD_UVS);
        cameraUvs = floatBuffer(QUAD_UVS);

        program = ShaderUtil.createProgram(TAG, context, R.raw.ar_background_vert, R.raw.ar_background_frag);
        positionAttrib = GLES30.glGetAttribLocation(program, "Input_p");
        uvAttrib = GLES30.glGetAttribLocation(program, "Input_tp1");
        textureUniform = GLES30.glGetUniformLocation(program, "CameraTexture");
    }

    /**
     * Draws the frame's camera picture with depth test and depth writes off, so what follows is
     * drawn over it.
     */
    public void draw(Frame frame)
    {
        // The UV mapping changes only with the display rotation or size.
        if (frame.hasDisplayGeometryChanged())
        {
            frame.transformDisplayUvCoords(quadUvs, cameraUvs);
        }

        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthMask(false);

        GLES30.glUseProgram(program);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES30.glUniform1i(textureUniform, 0);

        // The quad comes from client memory, so no engine buffer or vertex array may stay bound.
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        quadPositions.position(0);
        cameraUvs.position(0);
        GLES30.glVertexAttribPointer(positionAttrib, 2, GLES30.GL_FLOAT, false, 0, quadPositions);
        GLES30.glVertexAttribPointer(uvAttrib, 2, GLES30.GL_FLOAT, false, 0, cameraUvs);
        GLES30.glEnableVertexAttribArray(positionAttrib);
        GLES30.glEnableVertexAttribArray(uvAttrib);

        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);

        GLES30.glDisableVertexAttribArray(positionAttrib);
        GLES30.glDisableVertexAttribArray(uvAttrib);

        GLES30.glDepthMask(true);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);

        ShaderUtil.checkGLError(TAG, "Draw");
    }

    private static FloatBuffer floatBuffer(float[] values)
    {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
