/*
 * Converts a camera frame byte array into an ARGB_8888 Bitmap with a RenderScript YUV-to-RGB
 * intrinsic, and rotates it a quarter turn when the device is in portrait. One shared instance
 * from getInstance owns the RenderScript context and the input and output allocations.
 * decodeBitmap creates those allocations on its first call and reuses them for every later frame.
 */
package dorlavex.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class CCameraFrameDecoder {

    ///////////////////////////////////////////////////////////
    private static CCameraFrameDecoder decoder = null;
    /**
     * Only the first call's context is used, through its application context; later arguments are ignored.
     */
    public static CCameraFrameDecoder getInstance(Context context){
        if (decoder == null){
            decoder = new CCameraFrameDecoder(context);
        }

        return decoder;
    }

    ///////////////////////////////////////////////////////////
    private Context context = null;

    private RenderScript rs = null;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = null;

    /**
     * Stays null until the first decodeBitmap call; once it is set, in and out already exist and
     * are reused.
     */
    private Type.Builder yuvType = null;
    private Type.Builder rgbaType = null;

    private Allocation in;
    private Allocation out;

    private CCameraFrameDecoder(Context _context) {
        context = _context.getApplicationContext();
        rs = RenderScript.create(context);
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    }

    public Bitmap decodeBitmap(byte[] data, int w, int h){

        if (yuvType == null) {
            // Sized from the first frame only, so every later frame must have the same byte length
            // and the same w and h to fit the allocations.
            yuvType = new Type.Builder(rs, Element.U8(rs)).setX(data.length);
            in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

            rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(w).setY(h);
            out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
        }

        in.copyFrom(data);

        yuvToRgbIntrinsic.setInput(in);

        yuvToRgbIntrinsic.forEach(out);
        Bitmap bmpout = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.copyTo(bmpout);


        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Rotating by 90 swaps the sides, so a 640×480 frame comes back as a 480×640 bitmap.
            // The unrotated bitmap is recycled because only the rotated one is returned.
            Bitmap rotatebmp = Bitmap.createBitmap(bmpout, 0, 0, w, h, matrix, true);

            bmpout.recycle();
            return rotatebmp;
        }
        else {
            return bmpout;
        }
    }
}
