// Stand-in for jp.satorufujiwara.player's VideoTexturePresenter (not served here): plays a
// VideoSource into a VideoTextureView with Android's MediaPlayer. onCreate attaches to the view's
// surface, prepare loads the source, play starts it once loaded, release frees the player and
// onDestroy leaves the view; the cycle may run again.
package jp.satorufujiwara.player;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.util.Collections;

public class VideoTexturePresenter implements TextureView.SurfaceTextureListener {
	private final VideoTextureView view;
	private VideoSource source;
	private MediaPlayer player;
	private Surface surface;
	private boolean prepared, playWhenReady;

	public VideoTexturePresenter(VideoTextureView view) {
		this.view = view;
	}

	public void onCreate() {
		view.setSurfaceTextureListener(this);
		if (view.isAvailable())
			surface = new Surface(view.getSurfaceTexture());
	}

	public void setSource(VideoSource source) {
		this.source = source;
	}

	public void prepare() {
		release();
		player = new MediaPlayer();
		player.setOnPreparedListener(mp -> {
			prepared = true;
			if (playWhenReady)
				mp.start();
		});
		if (surface != null)
			player.setSurface(surface);
		try {
			player.setDataSource(view.getContext(), source.uri, Collections.singletonMap("User-Agent", source.userAgent));
			player.prepareAsync();
		} catch (Exception e) {
			// As a stream player, a source that can't be opened shows nothing rather than failing.
			Log.e("VideoTexturePresenter", "cannot open " + source.uri, e);
		}
	}

	public void play() {
		playWhenReady = true;
		if (prepared)
			player.start();
	}

	public void release() {
		if (player != null)
			player.release();
		player = null;
		prepared = false;
		playWhenReady = false;
	}

	public void onDestroy() {
		view.setSurfaceTextureListener(null);
		if (surface != null)
			surface.release();
		surface = null;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		surface = new Surface(texture);
		if (player != null)
			player.setSurface(surface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		if (player != null)
			player.setSurface(null);
		if (surface != null)
			surface.release();
		surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
	}
}
