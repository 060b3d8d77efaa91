// Stand-in for jp.satorufujiwara.player's VideoSource (not served here): the stream address and the
// User-Agent to fetch it with.
package jp.satorufujiwara.player;

import android.net.Uri;

public abstract class VideoSource {
	final Uri uri;
	final String userAgent;

	protected VideoSource(Uri uri, String userAgent) {
		this.uri = uri;
		this.userAgent = userAgent;
	}
}
