/*
 * Draws one drawable as a square centred in the view, and lets the D-pad up and down keys grow or
 * shrink it.
 */
package ezek.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

public class ImageZoom extends View {
     
    ImageButton img,img1;
    private Drawable image;
    /**
     * Half the side length of the drawn square in pixels, so the starting value of 20 gives a 40
     * by 40 square.
     */
    private int zoomControler = 20;
     
    public ImageZoom(Context context, Drawable image) {
            super(context);
            this.image = image;
            setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            image.setBounds((getWidth() / 2) - zoomControler,
                            (getHeight() / 2) - zoomControler,
                            (getWidth() / 2) + zoomControler,
                            (getHeight() / 2) + zoomControler);
            image.draw(canvas);
    }
     
    @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Every key press is consumed. Example: from 20, one up press gives 30 (a 60 px
			// square); down presses stop at 10, which is a 20 px square.
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				zoomControler += 10;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				zoomControler -= 10;
			}
			if (zoomControler < 10) {
				zoomControler = 10;
			}
			// Triggers onDraw so the new bounds take effect.
			invalidate();
			return true;
     }
}
