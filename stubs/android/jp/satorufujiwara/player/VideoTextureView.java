// Stand-in for the video view of jp.satorufujiwara.player (not served here): a plain TextureView
// that VideoTexturePresenter plays into.
package jp.satorufujiwara.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoTextureView extends TextureView {
	public VideoTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
