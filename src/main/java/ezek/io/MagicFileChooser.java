/*
 * showFileChooser stores the request code and the readability rule, then starts a GET_CONTENT
 * chooser. The activity must pass its result to onActivityResult, which accepts only answers for
 * that code. There the picked Uris (ClipData for several picks, getData for one) become Files. A
 * file Uri is used directly, other Uris are copied into the cache directory, and unreadable files
 * are dropped when mustCanRead is set.
 */
package ezek.io;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick files with the system chooser and hands them back as Files: a content://
 * pick is copied into the cache directory under its own name.
 */
public class MagicFileChooser {
	private Activity activity;
	private int requestCode = -1;
	private boolean mustCanRead;
	private File[] chosenFiles;

	public MagicFileChooser(Activity activity) {
		this.activity = activity;
	}

	public boolean showFileChooser(String mimeType, String title, boolean multiple, boolean mustCanRead, int requestCode) {
		this.requestCode = requestCode;
		this.mustCanRead = mustCanRead;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(mimeType);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
		try {
			activity.startActivityForResult(Intent.createChooser(intent, title), requestCode);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True when the result is this chooser's and its files are ready in getChosenFiles().
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// An answer for another request code, a cancel, or a result with no data leaves
		// chosenFiles as it was.
		if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) {
			return false;
		}
		List<Uri> uris = new ArrayList<Uri>();
		if (data.getClipData() != null) {
			for (int i = 0; i < data.getClipData().getItemCount(); i++) {
				uris.add(data.getClipData().getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		List<File> files = new ArrayList<File>();
		for (Uri uri : uris) {
			File file = toFile(uri);
			if (file != null && (!mustCanRead || file.canRead())) {
				files.add(file);
			}
		}
		// Replaced on each accepted result, and an empty array when no pick could be turned into a
		// file.
		chosenFiles = files.toArray(new File[0]);
		return chosenFiles.length > 0;
	}

	public File[] getChosenFiles() {
		return chosenFiles;
	}

	private File toFile(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		try {
			// The last path segment is the fallback name when the provider gives no display name.
			String name = uri.getLastPathSegment();
			Cursor cursor = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
			// Only the last path component of the name is kept, so the copy lands directly in the
			// cache directory, and a later pick with the same name overwrites it.
			File file = new File(activity.getCacheDir(), new File(name).getName());
			ByteArrayUtils.copy(activity.getContentResolver().openInputStream(uri), new FileOutputStream(file));
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
