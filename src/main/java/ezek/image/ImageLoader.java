/*
 * Loads on a pool of three worker threads, first fetching http and https URLs into the cache
 * directory, then decoding a sampled bitmap. Thumbnails go into a static memory cache keyed by
 * path and reach the view on the main thread. They are set only if the view still wants that path,
 * because imageViews holds each view's latest request, so a reused view never shows an older
 * image. getBitmap does the same load on the caller's thread and skips the memory cache.
 */
package ezek.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import ezek.net.TransportFactory;
import ezek.tool.ShareTool;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads photos from a local path or a server URL. DisplayImage shows the placeholder and sets a
 * thumbnail when it is ready; getBitmap loads about screen size and blocks. Downloads are kept
 * in the cache directory, thumbnails in memory.
 */
public class ImageLoader {
	private static final int THUMB_SIZE = 300;
	/**
	 * Sized in bytes: the limit is 8 MiB, and each entry counts its bitmap's byte count.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/**
	 * Weak keys let views that are gone drop out of the map.
	 */
	private static final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private File cacheDir;
	private int screenSize;

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
		screenSize = Math.max(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
	}

	public void DisplayImage(final String path, int placeholder, final ImageView imageView) {
		imageViews.put(imageView, path);
		Bitmap cached = memoryCache.get(path);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(placeholder);
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(path, THUMB_SIZE);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(path, bitmap);
				handler.post(new Runnable() {
					public void run() {
						if (path.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * About screen size; null when the image can't be had.
	 */
	public Bitmap getBitmap(String path) {
		return load(path, screenSize);
	}

	private Bitmap load(String path, int size) {
		try {
			File file;
			if (path.startsWith("http://") || path.startsWith("https://")) {
				// The file is named after the URL's hash, so a later request for the same URL
				// reuses the file on disk and does not go to the network.
				file = new File(cacheDir, String.valueOf(path.hashCode()));
				if (!file.exists() && !TransportFactory.downLoadFile(path, file.getName(), cacheDir.getPath() + "/")) {
					// A failed download is deleted, so the next request tries again instead of
					// decoding a partial file.
					file.delete();
					return null;
				}
			} else {
				file = new File(path);
			}
			return ShareTool.decodeSampledBitmapFromFile(file.getPath(), size, size);
		} catch (Exception e) {
			return null;
		}
	}
}
