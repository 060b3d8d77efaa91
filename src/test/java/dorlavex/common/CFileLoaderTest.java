/*
 * Checks that polling CFileLoader's callbacks cannot deadlock when a callback starts new loads
 * while a worker is delivering another result. The first callback queues one load, sleeps while
 * the worker reports it, then queues another, all from inside Callback.
 */
package dorlavex.common;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loads through CFileLoader's worker threads. */
@RunWith(RobolectricTestRunner.class)
public class CFileLoaderTest {
	/** Nothing listens on port 1, so each load fails at once and reports null. */
	static final String NOWHERE = "http://127.0.0.1:1/none";

	@Test
	public void aPolledCallbackMayLoadAgainWhileAWorkerDeliversAnotherResult() throws Exception {
		final CFileLoader loader = new CFileLoader(1);
		final CFileLoader.CFileLoaderCallback none = new CFileLoader.CFileLoaderCallback() {
			public void FileLoader_Callback(Object Data, Object Obj) {}
		};
		loader.GetData(false, NOWHERE, CFileLoader.FILELOADER_DATA.TEXT, new CFileLoader.CFileLoaderCallback() {
			public void FileLoader_Callback(Object Data, Object Obj) {
				loader.GetData(false, NOWHERE, CFileLoader.FILELOADER_DATA.TEXT, none, null, false);
				try { Thread.sleep(500); } catch (InterruptedException e) {}   // the worker reports that one
				loader.GetData(false, NOWHERE, CFileLoader.FILELOADER_DATA.TEXT, none, null, false);
			}
		}, null, false);
		while (loader.CmdSetBuffer.isEmpty()) Thread.sleep(10);
		// Callback runs on its own thread, so a deadlock leaves that thread alive after the
		// bounded join instead of hanging the test.
		Thread poll = new Thread() { public void run() { loader.Callback(false); } };
		poll.start();
		poll.join(5000);
		assertFalse("the callbacks are polled without a deadlock", poll.isAlive());
	}
}
