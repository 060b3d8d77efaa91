/*
 * Loads a model and its texture once, then draws it each frame at a pose set from outside.
 * createOnGlThread parses the OBJ asset into interleaved vertices and 16-bit triangle indices,
 * uploads both to GL buffers, and looks up shader locations. updateModelMatrix stores the pose
 * with a uniform scale. draw combines that pose with the camera's view and projection, uploads
 * lights and material, and draws the indexed triangles. When a blend mode is set, the model
 * darkens the picture behind it instead of being drawn opaque. createOnGlThread must run on the GL
 * thread before any draw.
 */
package dorlavex.terrain3d.independent_rendering;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorlavex.terrain3d.R;

/**
 * Draws a textured Wavefront OBJ model from the assets at a given pose, e.g. a marker on each AR
 * control point and its shadow. Lighting is ambient plus a light from above the camera, scaled by
 * the frame's light estimate.
 */
public class ObjectRenderer
{
    /**
     * Passed to program creation and to the GL error checks so their reports name this renderer.
     */
    private static final String TAG = "ObjectRenderer";

    /**
     * How a see-through model mixes with what is behind it: a shadow darkens it by the texture's
     * alpha. Without a mode the model is drawn opaque.
     */
    public enum BlendMode
    {
        Shadow
    }

    // Light direction in view space: from above and a little behind the camera.
    private static final float[] LIGHT_DIRECTION = {0f, 0.8f, 0.6f};

    private int program;
    private int textureId;
    private int vertexBufferId;
    private int indexBufferId;
    /**
     * Number of short indices, three per triangle, given to glDrawElements.
     */
    private int indexCount;
    private int positionAttrib;
    private int normalAttrib;
    private int uvAttrib;
    private int mvpUniform;
    private int modelViewUniform;
    private int textureUniform;
    private int lightUniform;
    private int materialUniform;

    private BlendMode blendMode = null;
    /**
     * Sent to the shader at each draw as the Material vector (ambient, diffuse, specular,
     * specularPower).
     */
    private float ambient = 0.3f;
    private float diffuse = 1.0f;
    private float specular = 1.0f;
    private float specularPower = 6.0f;

    /**
     * Identity after createOnGlThread, so a draw before updateModelMatrix puts the model unscaled
     * at the origin.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * Reads the model and its texture from the assets into GL buffers and makes the program; must
     * run on the GL thread.
     */
    public void createOnGlThread(Context context, String objAssetName, String diffuseTextureAssetName) throws IOException
    {
        textureId = ShaderUtil.loadTexture(context, diffuseTextureAssetName);

        List<Float> vertices = new ArrayList<>();
        List<Short> indices = new ArrayList<>();
        // try-with-resources closes the asset stream even when parsing throws.
        try (InputStream in = context.getAssets().open(objAssetName))
        {
            readObj(in, vertices, indices);
        }

        // Four bytes per float, in native order for GL; a cube with 24 distinct corners gives 192
        // floats, or 768 bytes.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertices.size() * 4).order(ByteOrder.nativeOrder());
        FloatBuffer vertexFloats = vertexBytes.asFloatBuffer();
        for (Float f : vertices)
        {
            vertexFloats.put(f);
        }
        // Two bytes per index, matching the GL_UNSIGNED_SHORT type used in draw.
        ByteBuffer indexBytes = ByteBuffer.allocateDirect(indices.size() * 2).order(ByteOrder.nativeOrder());
        ShortBuffer indexShorts = indexBytes.asShortBuffer();
        for (Short s : indices)
        {
            indexShorts.put(s);
        }
        indexCount = indices.size();

        int[] buffers = new int[2];
        GLES30.glGenBuffers(2, buffers, 0);
        vertexBufferId = buffers[0];
        indexBufferId = buffers[1];
        // Each buffer is unbound right after upload, so later draws that read vertices from client
        // memory are not redirected into it.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBufferId);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertexBytes.capacity(), vertexBytes, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBytes.capacity(), indexBytes, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);

        program = ShaderUtil.createProgram(TAG, context, R.raw.ar_object_vert, R.raw.ar_object_frag);
        // These names must match the shader sources; a name the shader lacks yields location -1.
        positionAttrib = GLES30.glGetAttribLocation(program, "Input_p");
        normalAttrib = GLES30.glGetAttribLocation(program, "Input_normal");
        uvAttrib = GLES30.glGetAttribLocation(program, "Input_tp1");
        mvpUniform = GLES30.glGetUniformLocation(program, "matWorldViewProj");
        modelViewUniform = GLES30.glGetUniformLocation(program, "matWorldView");
        textureUniform = GLES30.glGetUniformLocation(program, "BaseSampler");
        lightUniform = GLES30.glGetUniformLocation(program, "LightDirection");
        materialUniform = GLES30.glGetUniformLocation(program, "Material");

        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Interleaves position, normal and texture coordinate (8 floats) for every distinct corner of
     * the faces; polygons are split into fans.
     */
    private static void readObj(InputStream in, List<Float> vertices, List<Short> indices) throws IOException
    {
        List<float[]> positions = new ArrayList<>();
        List<float[]> uvs = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        // Keyed by the raw corner token such as "3/5/2", so identical tokens share one vertex,
        // while tokens written differently become separate vertices.
        Map<String, Short> corners = new HashMap<>();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null)
        {
            // Blank lines, comments and keywords such as o, g or usemtl match no case and are
            // skipped.
            String[] parts = line.trim().split("\\s+");
            switch (parts[0])
            {
                case "v":
                    positions.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                    break;
                case "vt":
                    // V is stored as 1 − v, so vt 0.2 0.25 becomes (0.2, 0.75).
                    uvs.add(new float[]{Float.parseFloat(parts[1]), 1f - Float.parseFloat(parts[2])});
                    break;
                case "vn":
                    normals.add(new float[]{Float.parseFloat(parts[1]), Float.parseFloat(parts[2]), Float.parseFloat(parts[3])});
                    break;
                case "f":
                    short[] face = new short[parts.length - 1];
                    for (int i = 1; i < parts.length; i++)
                    {
                        Short index = corners.get(parts[i]);
                        if (index == null)
                        {
                            // v/vt/vn, indices from 1; a missing part gives zeros
                            String[] refs = parts[i].split("/");
                            float[] p = positions.get(Integer.parseInt(refs[0]) - 1);
                            // A token like "4//2" has an empty middle part, so its UV is (0, 0)
                            // while its normal is the second vn.
                            float[] t = refs.length > 1 && !refs[1].isEmpty() ? uvs.get(Integer.parseInt(refs[1]) - 1) : new float[2];
                            float[] n = refs.length > 2 ? normals.get(Integer.parseInt(refs[2]) - 1) : new float[3];
                            // Vertices hold 8 floats each, so after three corners the list holds
                            // 24 floats and the next index is 3; as a short, it stays valid up to
                            // 32767 distinct corners.
                            index = (short) (vertices.size() / 8);
                            // Position, normal, UV order gives the byte offsets 0, 12 and 24 used
                            // with stride 32 in draw.
                            for (float f : new float[]{p[0], p[1], p[2], n[0], n[1], n[2], t[0], t[1]})
                            {
                                vertices.add(f);
                            }
                            corners.put(parts[i], index);
                        }
                        face[i - 1] = index;
                    }
                    // Quad a b c d becomes triangles (a, b, c) and (a, c, d); a face with fewer
                    // than three corners adds none.
                    for (int i = 1; i + 1 < face.length; i++)
                    {
                        indices.add(face[0]);
                        indices.add(face[i]);
                        indices.add(face[i + 1]);
                    }
                    break;
            }
        }
    }

    /**
     * The values take effect at the next draw.
     */
    public void setMaterialProperties(float ambient, float diffuse, float specular, float specularPower)
    {
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;
        this.specularPower = specularPower;
    }

    /**
     * Passing null returns to opaque drawing.
     */
    public void setBlendMode(BlendMode blendMode)
    {
        this.blendMode = blendMode;
    }

    /**
     * The model is placed by modelMatrix (e.g. an anchor's pose) and scaled uniformly about its
     * origin.
     */
    public void updateModelMatrix(float[] modelMatrix, float scaleFactor)
    {
        float[] scale = new float[16];
        Matrix.setIdentityM(scale, 0);
        Matrix.scaleM(scale, 0, scaleFactor, scaleFactor, scaleFactor);
        // Scale is the right-hand factor, so the model is scaled about its own origin before the
        // pose applies; factor 2 doubles its size without moving the pose's position.
        Matrix.multiplyMM(this.modelMatrix, 0, modelMatrix, 0, scale, 0);
    }

    public void draw(float[] cameraView, float[] cameraPerspective, float lightIntensity)
    {
        // matWorldView is uploaded too, matching the light direction, which is given in view
        // space.
        Matrix.multiplyMM(modelViewMatrix, 0, cameraView, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);

        GLES30.glUseProgram(program);
        GLES30.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);
        GLES30.glUniformMatrix4fv(modelViewUniform, 1, false, modelViewMatrix, 0);
        // The w component carries the frame's light intensity beside the direction.
        GLES30.glUniform4f(lightUniform, LIGHT_DIRECTION[0], LIGHT_DIRECTION[1], LIGHT_DIRECTION[2], lightIntensity);
        GLES30.glUniform4f(materialUniform, ambient, diffuse, specular, specularPower);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glUniform1i(textureUniform, 0);

        // With vertex array 0 bound, the pointers set below go into the default state instead of
        // changing an engine vertex array.
        GLES30.glBindVertexArray(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBufferId);
        // Stride 32 is 8 floats of 4 bytes each.
        GLES30.glVertexAttribPointer(positionAttrib, 3, GLES30.GL_FLOAT, false, 32, 0);
        GLES30.glVertexAttribPointer(normalAttrib, 3, GLES30.GL_FLOAT, false, 32, 12);
        GLES30.glVertexAttribPointer(uvAttrib, 2, GLES30.GL_FLOAT, false, 32, 24);
        GLES30.glEnableVertexAttribArray(positionAttrib);
        GLES30.glEnableVertexAttribArray(normalAttrib);
        GLES30.glEnableVertexAttribArray(uvAttrib);

        if (blendMode != null)
        {
            GLES30.glDepthMask(false);
            GLES30.glEnable(GLES30.GL_BLEND);
            // The colour behind becomes dst × (1 − srcAlpha), so a texel alpha of 0.4 leaves 60%
            // of the background. Depth writes are off so the shadow hides nothing drawn after it.
            GLES30.glBlendFunc(GLES30.GL_ZERO, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        }

        // The element buffer binding here is global state, so it is unbound right after the draw.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, 0);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);

        if (blendMode != null)
        {
            // Blending is switched off and depth writes back on only in the branch that changed
            // them.
            GLES30.glDisable(GLES30.GL_BLEND);
            GLES30.glDepthMask(true);
        }

        // Disabling the arrays keeps later draws with other programs from reading this model's
        // buffer.
        GLES30.glDisableVertexAttribArray(positionAttrib);
        GLES30.glDisableVertexAttribArray(normalAttrib);
        GLES30.glDisableVertexAttribArray(uvAttrib);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        ShaderUtil.checkGLError(TAG, "Draw");
    }
}
