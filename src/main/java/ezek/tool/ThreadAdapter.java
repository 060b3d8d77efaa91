package ezek.tool;

/**
 * A job for ThreadWork. run() does the blocking work off the UI thread; afterRun() then shows the
 * result on the UI thread.
 */
public interface ThreadAdapter {
	public void run();

	public void afterRun();
}
