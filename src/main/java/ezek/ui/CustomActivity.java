/*
 * Subclass of BasicActivity that makes exitActivity public, keeping the same back navigation and
 * slide transition.
 */
package ezek.ui;

import android.os.Bundle;

public class CustomActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void exitActivity() {
        onBackPressed();
        overridePendingTransition( android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }
}
