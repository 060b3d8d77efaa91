package dorlavex.terrain3d.independent_rendering;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Collection;

import dorlavex.terrain3d.R;

/**
 * Shows the planes the AR session found, each as its polygon filled with a see-through grid, so
 * the user sees where a tap can place a control point.
 */
public class PlaneRenderer
{
    private static final String TAG = "PlaneRenderer";

    // Grid cells per metre, and the grid's opacity.
    private static final float GRID_SCALE = 4f;
    private static final float GRID_ALPHA = 0.6f;

    private int program;
    private int textureId;
    private int positionAttrib;
    private int mvpUniform;
    private int modelUniform;
    private int textureUniform;
    private int scaleUniform;
    private int alphaUniform;

    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * Loads the grid picture from the assets and makes the program; must run on the GL thread.
     */
    public void createOnGlThread(Context context, String gridAsset) throws IOException
    {
        textureId = ShaderUtil.loadTexture(context, gridAsset);
        program = ShaderUtil.createProgram(TAG, context, R.raw.ar_plane_vert, R.raw.ar_plane_frag);
        positionAttrib = GLES30.glGetAttribLocation(program, "Input_p");
        mvpUniform = GLES30.glGetUniformLocation(program, "matWorldViewProj");
        modelUniform = GLES30.glGetUniformLocation(program, "matWorld");
        textureUniform = GLES30.glGetUniformLocation(program, "GridSampler");
        scaleUniform = GLES30.glGetUniformLocation(program, "GridScale");
        alphaUniform = GLES30.glGetUniformLocation(program, "Alpha");
    }

    /**
     * Draws every tracked plane. The view matrix is the inverse of the camera pose; each plane's
     * polygon (x, z pairs about its centre pose) is drawn as a fan.
     */
    public void drawPlanes(Collection<Plane> planes, Pose cameraPose, float[] cameraPerspective)
    {
        float[] cameraMatrix = new float[16];
        cameraPose.toMatrix(cameraMatrix, 0);
        Matrix.invertM(viewMatrix, 0, cameraMatrix, 0);

        GLES30.glUseProgram(program);
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(textureUniform, 0);
        GLES30.glUniform1f(scaleUniform, GRID_SCALE);
        GLES30.glUniform1f(alphaUniform, GRID_ALPHA);

        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        GLES30.glDepthMask(false);
        GLES30.glEnableVertexAttribArray(positionAttrib);

        for (Plane plane : planes)
        {
            if (plane.getTrackingState() != TrackingState.TRACKING)
            {
                continue;
            }
            FloatBuffer polygon = plane.getPolygon();
            int count = polygon.limit() / 2;
            if (count < 3)
            {
                continue;
            }
            plane.getCenterPose().toMatrix(modelMatrix, 0);
            Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);
            GLES30.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);
            GLES30.glUniformMatrix4fv(modelUniform, 1, false, modelMatrix, 0);

            polygon.position(0);
            GLES30.glVertexAttribPointer(positionAttrib, 2, GLES30.GL_FLOAT, false, 0, polygon);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, count);
        }

        GLES30.glDisableVertexAttribArray(positionAttrib);
        GLES30.glDepthMask(true);
        GLES30.glDisable(GLES30.GL_BLEND);

        ShaderUtil.checkGLError(TAG, "Draw");
    }
}
