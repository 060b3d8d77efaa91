package ezek.base;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the screens with a NavigationBar: the content is a vertical contentView that
 * subclasses fill, and the bar's left button goes back.
 */
public class CpamiDVHeaderView extends EzekBaseView implements NavigationBar.NavigationBarListener {
	protected ViewGroup contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		contentView = layout;
		setContentView(layout);
	}

	public void onLeftBarButtonClick() {
		onBackPressed();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
