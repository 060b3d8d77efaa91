/*
 * Builds a top bar in code, with a title centred in the bar and a left button that stays hidden
 * until setLeftBarButton gives it text. A tap on that button is passed to the
 * NavigationBarListener, if one is set; CpamiDVHeaderView answers it by going back.
 */
package ezek.base;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The top bar of a screen: a left button (e.g. "返回") and the title in the middle.
 */
public class NavigationBar extends RelativeLayout {
	/**
	 * Implemented by the screen that owns the bar, and called from the left button's click handler
	 * on the UI thread.
	 */
	public interface NavigationBarListener {
		public void onLeftBarButtonClick();
	}

	private Button leftButton;
	private TextView titleView;
	private NavigationBarListener listener;

	public NavigationBar(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setBackgroundColor(Color.rgb(0x0B, 0x3D, 0x6E));
		// 48 dp converted to pixels, e.g. 96 px at density 2.0.
		setMinimumHeight(Math.round(48 * density));

		titleView = new TextView(context);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleView.setGravity(Gravity.CENTER);
		LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tp.addRule(CENTER_IN_PARENT);
		addView(titleView, tp);

		leftButton = new Button(context);
		// The button is hidden and takes no space until setLeftBarButton is called.
		leftButton.setVisibility(GONE);
		leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no listener set, a tap does nothing.
				if (listener != null) {
					listener.onLeftBarButtonClick();
				}
			}
		});
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		addView(leftButton, lp);
	}

	public void setLeftBarButton(String text) {
		leftButton.setText(text);
		leftButton.setVisibility(VISIBLE);
	}

	public void setBarTitle(String title) {
		titleView.setText(title);
	}

	public void setNavigationBarListener(NavigationBarListener listener) {
		this.listener = listener;
	}
}
