/*
 * Parameters are kept in insertion order, and send writes the text parts before the file parts as
 * one multipart/form-data body with a fixed boundary, then reads the answer. Adding a name again
 * replaces its earlier value.
 */
package ezek.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import ezek.io.ByteArrayUtils;

/**
 * Collects text and file parameters and POSTs them as multipart/form-data. send() returns the
 * body of the answer (UTF-8) and throws when the post fails.
 */
public class HttpPostUtil {
	private static final String BOUNDARY = "----ezekFormBoundary7MA4YWxkTrZu0gW";
	private String url;
	/**
	 * This field is public, so callers can also change it directly; send reads whatever it holds
	 * at that moment.
	 */
	public Map<String, String> textParams = new LinkedHashMap<String, String>();
	private Map<String, byte[]> fileparams = new LinkedHashMap<String, byte[]>();

	public HttpPostUtil(String url) {
		this.url = url;
	}

	public void addTextParameter(String name, String value) {
		textParams.put(name, value);
	}

	public void addFileParameter(String name, byte[] value) {
		fileparams.put(name, value);
	}

	public Map<String, String> getTextParams() {
		return textParams;
	}

	public Map<String, byte[]> getFileparams() {
		return fileparams;
	}

	public String send() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(15000);
			// The connection gets 15 s to connect and 120 s between reads.
			conn.setReadTimeout(120000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			for (String name : textParams.keySet()) {
				// Each text part is a boundary line, a Content-Disposition header with the name, a
				// UTF-8 text type, a blank line, the value and CRLF. A null value is sent as
				// empty.
				ds.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
				String value = textParams.get(name);
				ds.write((value == null ? "" : value).getBytes("UTF-8"));
				ds.write("\r\n".getBytes("UTF-8"));
			}
			for (String name : fileparams.keySet()) {
				// A file name is needed for the server to see the part as an uploaded file.
				ds.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
						+ "\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				ds.write(fileparams.get(name));
				ds.write("\r\n".getBytes("UTF-8"));
			}
			// The boundary followed by two dashes closes the body.
			ds.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			ds.flush();
			ds.close();
			int code = conn.getResponseCode();
			// getResponseCode is where the request completes; any code outside 2xx, e.g. 404,
			// throws with the URL, and disconnect still runs in finally.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " : " + url);
			}
			return new String(ByteArrayUtils.readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
