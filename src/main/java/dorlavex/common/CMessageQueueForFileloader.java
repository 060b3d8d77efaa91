/*
 * Caps how many messages can be out at once: GetMessage hands one out only while the count shared
 * by every instance is below MAX_GET_MSG_COUNT - 1, that is 99, and waits otherwise. Consumers
 * call MinusGetMessageCountForLimit when done, which lowers the count and wakes this queue's
 * waiter.
 */
package dorlavex.common;

class CMessageQueueForFileloader extends CMessageQueue
{
	protected static final int MAX_GET_MSG_COUNT = 100;
	protected static int CurrentGetMsgCount = 0;
	private final static Object[] GetMsgCountCriticalSection=new Object[0];
	
	@Override
	public Object GetMessage()
	{
		Object Ret = null;
		
		while(run)
		{
			if( (CurrentGettingMsgCount() < MAX_GET_MSG_COUNT - 1) && (Ret = super.DoGetMsg()) != null)
			{
				PlusGetMessageCountForLimit();
				break;
			}
		
			Event.waitOne();
		}
		
		return Ret;
	}
	
	private int CurrentGettingMsgCount()
	{
		synchronized (GetMsgCountCriticalSection) {
			return CurrentGetMsgCount;
		}
	}
	
	private void PlusGetMessageCountForLimit()
	{
		synchronized (GetMsgCountCriticalSection) {
			CurrentGetMsgCount++;
		}
	}
	
	void MinusGetMessageCountForLimit()
	{
		synchronized (GetMsgCountCriticalSection) {
			CurrentGetMsgCount--;
		}
		
		Event.set();
	}
}
