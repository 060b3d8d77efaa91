/*
 * Runs a worker thread with its own Looper and carries messages both ways between it and the
 * thread that calls Init. Init starts the worker and waits until run has made thread_handler.
 * After that, PostMessage from any other thread runs the `thread` callback on the worker.
 * PostMessage called on the worker either goes to callback_handler, which runs `callback` on the
 * Init thread's Looper, or is queued in MsgBuffer until that thread calls Callback. DeInit stops
 * the Looper and joins the worker.
 */
package dorlavex.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class CThread extends Thread {

	protected class MSG {
		public int what;
		public Object wParam;
		public Object lParam;
	}
	/**
	 * A Handler built with no Looper argument is bound to the constructing thread's Looper.
	 * Messages whose obj is not a MSG are ignored.
	 */
	protected class CallbackHandler extends Handler {
		protected ThreadCallback callback;
		
		public CallbackHandler(ThreadCallback callback) {
			this.callback = callback;
		}
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof MSG) {
            	MSG _msg = (MSG)msg.obj;
            	this.callback.Thread_Callback(msg.what, _msg.wParam, _msg.lParam);
            }
        }
	}
	public interface ThreadCallback  { 
		void Thread_Callback(int what, Object wParam, Object lParam); 
	}	
	public interface ThreadListen  { 
		void Thread_Init(final CThread thread); 
		void Thread_DeInit(final CThread thread);
	}
	
	protected ThreadListen Listen = null;
	protected CallbackHandler callback_handler = null;
	protected CallbackHandler thread_handler = null;
	protected ThreadCallback thread = null;
	protected ThreadCallback callback = null;
	protected CAutoResetEvent Event = null;
	protected ArrayList<MSG> MsgBuffer = null;
	protected int CallerThreadId = 0;
	protected int ThreadId = 0;
	
	public CThread(final ThreadListen Listen) {
		this.Listen = Listen;
	}
	public CThread() {
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (Listen != null && thread_handler != null) {
			Listen.Thread_DeInit(this);
		}
	}
	@Override
	public void run() {
		// The order matters: ThreadId and the Looper must exist before thread_handler is made, and
		// Event.set pairs with Init's waitOne so that Init only returns once PostMessage can work.
		super.run();
		
		ThreadId = Utility.GetCurrentThreadId();		
		Looper.prepare();
		thread_handler = new CallbackHandler(thread);
		Event.set();				
		Looper.loop();
	}
	/**
	 * Returns false if either callback is null or if setup throws. With CallbackByHandler the Init
	 * thread must itself have a Looper, because callback_handler is bound to it.
	 */
	public boolean Init(final ThreadCallback thread, 
			final ThreadCallback callback, 
			boolean CallbackByHandler) {
		boolean Ret = false;
		if (thread != null && callback != null) {
			DeInit();
			this.thread = thread;
			this.callback = callback;			
			try {	
				if (CallbackByHandler) {
					callback_handler = new CallbackHandler(this.callback);
				} else {
					MsgBuffer = new ArrayList<MSG>(); 
				}
				Event = new CAutoResetEvent(false);				
				CallerThreadId = Utility.GetCurrentThreadId();
				// A Thread object can be started only once, so a second Init on the same CThread
				// throws here and returns false.
				this.start();
				Event.waitOne();
				Event = null;
				if (Listen != null) {
					Listen.Thread_Init(this);
				}
				Ret = true;
			} catch (Exception ex) {
			}
		}
		return Ret;
	}
	public void DeInit() {		
		if (thread_handler != null) {
			// Quitting the Looper ends Looper.loop in run so that join returns; messages still
			// queued are dropped.
			thread_handler.getLooper().quit();
			try {
				this.join();
				if (Listen != null) {
					Listen.Thread_DeInit(this);
				}
			} catch (Exception ex) {
			}
		}
		MsgBuffer = null;
		callback_handler = null;
		thread_handler = null;
		thread = null;
		callback = null;
		Event = null;
	}
	public boolean PostMessage(int Msg, Object wParam, Object lParam) {
		boolean Ret = false;
		if (thread_handler != null && (callback_handler != null || MsgBuffer != null)) {
			MSG msg = new MSG();
			msg.what = Msg;
			msg.wParam = wParam;
			msg.lParam = lParam;
			
			Looper looper = thread_handler.getLooper();
			long t1 = looper.getThread().getId();
			long t2 = Utility.GetCurrentThreadId();
						
			// Only the worker's own posts go back toward the caller. Posts from any other thread
			// are handed to the worker.
			if (Utility.GetCurrentThreadId() == ThreadId) {
				if (callback_handler != null) {
					Message message = new Message();
					message.what = Msg;
					message.obj = msg;
					callback_handler.sendMessage(message);
				} else {
					synchronized(MsgBuffer) {
						MsgBuffer.add(msg);
					}
				}
			} else {
				Message message = new Message();
				message.what = Msg;
				message.obj = msg;
				thread_handler.sendMessage(message);
			}
			Ret = true;
		}
		return Ret;
	}
	/**
	 * Runs every buffered message on the calling thread while holding the buffer lock, then clears
	 * the buffer and returns how many were run; it returns 0 in handler mode.
	 */
	public int Callback() {
		int Ret = 0;
		if (MsgBuffer != null && callback != null) {
			synchronized(MsgBuffer) {
				MSG msg;
				for (int i=0; i<MsgBuffer.size(); i++) {
					msg = MsgBuffer.get(i);
					callback.Thread_Callback(msg.what, msg.wParam, msg.lParam);
				}
				Ret = MsgBuffer.size();
				MsgBuffer.clear();
			}
		}
		return Ret;
	}
}
