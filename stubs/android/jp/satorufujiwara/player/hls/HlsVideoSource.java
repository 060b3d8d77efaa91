// Stand-in for jp.satorufujiwara.player's HlsVideoSource (not served here): an HLS (.m3u8) stream,
// which Android's MediaPlayer plays itself.
package jp.satorufujiwara.player.hls;

import android.net.Uri;

import jp.satorufujiwara.player.VideoSource;

public class HlsVideoSource extends VideoSource {
	private HlsVideoSource(Uri uri, String userAgent) {
		super(uri, userAgent);
	}

	public static Builder newBuilder(Uri uri, String userAgent) {
		return new Builder(uri, userAgent);
	}

	public static class Builder {
		private final Uri uri;
		private final String userAgent;

		Builder(Uri uri, String userAgent) {
			this.uri = uri;
			this.userAgent = userAgent;
		}

		public HlsVideoSource build() {
			return new HlsVideoSource(uri, userAgent);
		}
	}
}
