/*
 * Every request goes through open, which sets timeouts and checks the status before any reading
 * starts. transport decodes the whole body as text, and downLoadFile streams it to a file. A
 * single lazily created instance serves the instance methods.
 */
package ezek.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ezek.io.ByteArrayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the screens. The URL comes already encoded; any I/O failure or a status
 * outside 2xx throws.
 */
public class TransportFactory {
	private static TransportFactory instance = null;

	public static synchronized TransportFactory getInstance() {
		if (instance == null) {
			instance = new TransportFactory();
		}
		return instance;
	}

	public boolean haveInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when no network is active or the active one is not connected.
		return info != null && info.isConnected();
	}

	public String transport(String url) throws IOException {
		return transport(url, "UTF-8");
	}

	public String transport(String url, String charset) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			return new String(ByteArrayUtils.readAll(conn.getInputStream()), charset);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Saves the body of url as dirPath + fileName (dirPath ends with "/"). False when it fails.
	 */
	public static boolean downLoadFile(String url, String fileName, String dirPath) {
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			HttpURLConnection conn = open(url);
			try {
				// copy closes both streams; if it fails after the file was created, the partial
				// file stays for the caller to remove.
				ByteArrayUtils.copy(conn.getInputStream(), new FileOutputStream(new File(dir, fileName)));
			} finally {
				conn.disconnect();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		// This call sends the request. A status outside 200–299 disconnects before throwing, so
		// callers only get a connection with a 2xx answer.
		int code = conn.getResponseCode();
		if (code < 200 || code > 299) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " : " + url);
		}
		return conn;
	}
}
