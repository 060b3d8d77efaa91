/*
 * Gives a view a pressed look by dimming it to 80% alpha while it is touched or focused, and
 * restoring full alpha afterwards. setButtonFocusChanged configures the two shared animations and
 * then attaches both listeners to the view.
 */
package ezek.image;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class ImageButtonTool {
	/**
	 * Start and end alpha are equal, so each animation jumps straight to one fixed opacity instead
	 * of fading.
	 */
	public final static AlphaAnimation BT_SELECTED = new AlphaAnimation(0.8f,0.8f);
	public final static AlphaAnimation BT_NOT_SELECTED = new AlphaAnimation(1.0f,1.0f);

	public final static View.OnFocusChangeListener buttonOnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if( hasFocus == true ) {
				v.startAnimation(BT_SELECTED);
			}
			else {
				v.startAnimation(BT_NOT_SELECTED);
			}
		}
		
	};

	public final static View.OnTouchListener buttonOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				v.startAnimation(BT_SELECTED);
			}
			else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
				v.startAnimation(BT_NOT_SELECTED);
			}
			// Returning false leaves the event unconsumed, so the view's own click handling still
			// runs.
			return false;
		}
	};
	
	public final static void setButtonFocusChanged(View inView) {
		// Fill-after keeps the alpha once the zero-length animation ends; the animations are
		// static, so this setup applies to every view that uses them.
		BT_NOT_SELECTED.setFillAfter(true);
		BT_NOT_SELECTED.setDuration(0);

		BT_SELECTED.setFillAfter(true);
		BT_SELECTED.setDuration(0);

		inView.setOnTouchListener(buttonOnTouchListener);
		inView.setOnFocusChangeListener(buttonOnFocusChangeListener);
	}
}
