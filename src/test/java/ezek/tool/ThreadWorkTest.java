/*
 * Runs two ThreadWork jobs, where a's run throws, and checks from a shared log that each run
 * happens off the main looper and each afterRun on it, the throwing job's included.
 */
package ezek.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sellavel.tccgra.LoginForTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadWorkTest {
	/**
	 * Synchronized because worker and main threads both append to it.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private class Job implements ThreadAdapter {
		private final String name;
		private final boolean fail;

		Job(String name, boolean fail) {
			this.name = name;
			this.fail = fail;
		}

		public void run() {
			log.add(name + ".run " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker"));
			if (fail) {
				throw new IllegalStateException("run failed");
			}
		}

		public void afterRun() {
			log.add(name + ".afterRun " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker"));
		}
	}

	@Test
	public void runOffTheUiThreadThenAfterRunOnItAlsoWhenRunThrows() throws Exception {
		new ThreadWork(new Job("a", true)).excute();
		new ThreadWork(new Job("b", false)).excute();
		// With at least four entries logged, the next assertion requires exactly four: the two
		// runs and the two afterRun calls.
		LoginForTest.waitFor(() -> log.size() >= 4);
		assertEquals(4, log.size());
		assertEquals("a.run worker", log.get(0));
		assertTrue(log.indexOf("a.afterRun main") > 0);
		assertTrue(log.indexOf("b.run worker") > 0);
		assertTrue(log.indexOf("b.afterRun main") > log.indexOf("b.run worker"));
	}
}
