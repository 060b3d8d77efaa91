package ezek.tool;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs a ThreadAdapter: run() on the serial background worker, then afterRun() on the UI thread.
 * Jobs are queued one after another, so two run() bodies never overlap. afterRun() comes also
 * when run() throws.
 */
public class ThreadWork extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "ThreadWork";
	private ThreadAdapter adapter;

	public ThreadWork(ThreadAdapter adapter) {
		this.adapter = adapter;
	}

	public void excute() {
		executeOnExecutor(SERIAL_EXECUTOR);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			adapter.run();
		} catch (Throwable e) {
			Log.e(TAG, "run ex : " + Log.getStackTraceString(e));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		adapter.afterRun();
	}
}
