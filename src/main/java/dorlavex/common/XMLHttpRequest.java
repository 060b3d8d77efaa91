/*
 * Runs one HTTP GET or POST through HttpURLConnection and keeps the status code and body for the
 * getters, in the style of the browser XMLHttpRequest. Callers set pListen and responseType, call
 * open to fix method, URL and mode, then call send with an optional body. In synchronous mode send
 * calls Do inline; otherwise it starts this Thread, whose run calls Do. With a listener in
 * asynchronous mode, a CallbackHandler created in send brings the completion back to the sending
 * thread so onload runs there. An instance can be sent asynchronously only once, because
 * Thread.start cannot be called twice.
 */
package dorlavex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 *
 * Just like JS XMLHttpRequest
 *
 *
 */

public final class XMLHttpRequest extends Thread {

	protected String Type = ""; // "POST"....
	protected String Url = ""; // "http://........"
	protected boolean asynchronous = false;
	protected byte[] Data = null;

	public interface XMLHttpRequestListen {
		/**
		 * Called when the request has finished. <br>
		 * Check Status() for 200 before using the response.
		 * 
		 * @param xmlHttpRequest
		 *            The Class
		 */
		public void onload(XMLHttpRequest xmlHttpRequest);
	};

	protected CallbackHandler handler = null;
	/**
	 * Stays null until a 200 response body has been read.
	 */
	protected byte[] response = null;
	/**
	 * Stays 0 if no response code was ever received, for example when the connection fails.
	 */
	protected int status = 0;
	public String responseType = "";
	public XMLHttpRequestListen pListen = null;

	/**
	 * A Handler built with no Looper binds to the thread that constructs it, which here is the
	 * thread that called send, so handleMessage delivers onload on that thread.
	 */
	protected class CallbackHandler extends Handler {
		XMLHttpRequest HttpRequest = null;

		public CallbackHandler(XMLHttpRequest HttpRequest) {
			super();
			this.HttpRequest = HttpRequest;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (this.HttpRequest.pListen != null) {
				this.HttpRequest.pListen.onload(this.HttpRequest);
			}
			// Drops the reference once the callback is delivered, so the handler is non-null only
			// while an asynchronous request is pending.
			this.HttpRequest.handler = null;
		}
	}

	/**
	 * Runs on the worker thread. When send created a handler, the listener fires later on the
	 * sender's thread through the posted message; the message code itself is never inspected. The
	 * direct call in the else branch happens only when pListen was set after send.
	 */
	@Override
	public void run() {
		
		Do();
		
		if (handler != null)
			handler.sendEmptyMessage(0x01);
		else if (pListen != null) {
			pListen.onload(this);
		}
	}

	public boolean open(String Type, String Url, boolean asynchronous) {
		if (Type != "GET" && Type != "POST")
			return false;

		// Forcing asynchronous mode on the GUI thread keeps the network call off that thread,
		// whatever the caller asked for.
		if (Utility.IsGUIThread())
			asynchronous = true;

		this.Type = Type;
		this.Url = Url;
		this.asynchronous = asynchronous;

		return true;
	}
	/**
	 * Sends a request with no body.
	 */
	public boolean send(boolean UseHandler) {
		byte [] Data = null ;
		return send(Data, UseHandler);
	}

	public boolean send(byte[] Data, boolean UseHandler) {

		this.Data = Data;

		// Asynchronous mode returns true as soon as the thread starts, so the outcome is known
		// only through the listener or Status(). Synchronous mode returns Do's result and calls
		// the listener inline.
		if (this.asynchronous) {

			if (pListen != null)
				handler = new CallbackHandler(this);

			start();

			return true;

		} else {

			boolean Ret = Do();

			if (pListen != null)
				pListen.onload(this);

			return Ret;
		}
	}

	/**
	 * Returns true only when the server answered 200 and the whole body was read into response.
	 */
	protected boolean Do() {

		HttpURLConnection urlConnection = null;
		boolean Ret = false;
		try {
			// Gets a Connection
			URL url = new URL(Url);
			urlConnection = (HttpURLConnection) url.openConnection();

			// Setup and Open connection
			urlConnection.setRequestMethod(Type);

			if (responseType != "") {
				urlConnection.addRequestProperty("Content-Type", responseType);
			}
			urlConnection.addRequestProperty("User-Agent",	"DorlaVex XMLHttpRequest Library");
			urlConnection.setConnectTimeout(5000);

			// send Data
			if (Data != null) {
				urlConnection.setDoOutput(true);
				// Fixed-length streaming sends a Content-Length header and streams the body
				// instead of buffering it.
				urlConnection.setFixedLengthStreamingMode(Data.length);
				OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				out.write(Data);
				out.flush();
				out.close();
			}

			// When no body was written, this call is what actually sends the request.
			status = urlConnection.getResponseCode();

			// input
			if (status == 200) {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				response = Utility.toByteArray(in);
				Ret = true;
			}

		} catch (Exception e) {
			// Every failure, such as a malformed URL, a timeout or an I/O error, ends up here, and
			// Do returns false.
			Log.d("gl", e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return Ret;
	}

	/* return Status Code */
	public int Status() {
		return status;
	}

	/* The response of XMLHttpRequest */
	public byte[] Response() {
		return response;
	}

	/* The response of XMLHttpRequest, and return text format */
	public String ResponseText() {
		if (response != null) {
			// Decodes with the platform default charset.
			return new String(response);
		}
		return null;
	}

	/*
	 * The response of XMLHttpRequest, and return Bitmap
	 * ---------------------------------------
	 * -------------Be careful memory -------
	 * ---------------------------------------
	 * ---------------------------------------
	 */
	public Bitmap ResponseBitmap() {
		if (response != null) {
			return BitmapFactory.decodeByteArray(response, 0, response.length);
		}
		return null;
	}
}
