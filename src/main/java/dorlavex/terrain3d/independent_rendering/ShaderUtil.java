package dorlavex.terrain3d.independent_rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import dorlavex.common.Utility;

/**
 * GL helpers shared by the AR renderers: shader programs from raw resources, textures from assets
 * and the error check.
 */
public class ShaderUtil
{
    private ShaderUtil()
    {
    }

    /**
     * Compiles and links the two raw GLSL resources. A shader that does not compile or a program
     * that does not link throws, with the driver's log in the message.
     */
    static int createProgram(String tag, Context context, int vertexResId, int fragmentResId)
    {
        int program = GLES30.glCreateProgram();
        GLES30.glAttachShader(program, loadShader(tag, context, GLES30.GL_VERTEX_SHADER, vertexResId));
        GLES30.glAttachShader(program, loadShader(tag, context, GLES30.GL_FRAGMENT_SHADER, fragmentResId));
        GLES30.glLinkProgram(program);

        int[] status = new int[1];
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, status, 0);
        if (status[0] == 0)
        {
            String log = GLES30.glGetProgramInfoLog(program);
            GLES30.glDeleteProgram(program);
            throw new RuntimeException(tag + ": program does not link: " + log);
        }
        checkGLError(tag, "Program creation");
        return program;
    }

    private static int loadShader(String tag, Context context, int type, int resId)
    {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, Utility.GetStringFromResource(context, resId));
        GLES30.glCompileShader(shader);

        int[] status = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
        {
            String log = GLES30.glGetShaderInfoLog(shader);
            GLES30.glDeleteShader(shader);
            throw new RuntimeException(tag + ": shader does not compile: " + log);
        }
        return shader;
    }

    /**
     * A mipmapped, repeating 2D texture from a picture in the assets.
     */
    static int loadTexture(Context context, String assetName) throws IOException
    {
        Bitmap bitmap;
        try (InputStream in = context.getAssets().open(assetName))
        {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null)
        {
            throw new IOException(assetName + " is not a picture");
        }

        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[0]);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        bitmap.recycle();
        return textures[0];
    }

    /**
     * Logs every pending GL error and throws for the last one, naming the step in label.
     */
    public static void checkGLError(String tag, String label)
    {
        int lastError = GLES30.GL_NO_ERROR;
        int error;
        while ((error = GLES30.glGetError()) != GLES30.GL_NO_ERROR)
        {
            Log.e(tag, label + ": glError " + error);
            lastError = error;
        }
        if (lastError != GLES30.GL_NO_ERROR)
        {
            throw new RuntimeException(label + ": glError " + lastError);
        }
    }
}
