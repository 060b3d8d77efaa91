// Stand-in for Unity's UnityPlayerActivity (com.unity3d.player, the host of the Unity 3D pipe viewer;
// not served here and not rebuilt): a plain screen that says so. Back closes it with RESULT_CANCELED
// and no pick, which the callers' result handling takes as no choice made.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText("此版本未含 Unity 3D 管線檢視，請按返回");
		setContentView(text);
	}
}
