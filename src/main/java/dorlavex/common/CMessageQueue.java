/*
 * Passes objects from producer threads to consumers in first-in, first-out order, with a lock on
 * the list guarding access and an event to wake waiting readers. Init must be called before
 * PostMessage accepts anything; DeInit stops acceptance and releases a blocked GetMessage, which
 * then returns null.
 */
package dorlavex.common;

import java.util.ArrayList;

public class CMessageQueue
{
	protected CAutoResetEvent Event = new CAutoResetEvent(true);
	protected ArrayList<Object> Buffer = new java.util.ArrayList<Object>();
	
	protected boolean run = false;
	
	public CMessageQueue()
	{
		
	}

	@Override
	protected void finalize() throws Throwable {
		DeInit();
		super.finalize();
	}
	
	public void Init()
	{
		run = true;
	}
	
	public void DeInit()
	{
		run = false;
		Event.set();
	}
	
	public void PostMessage(Object Msg)
	{
		if(run == false) 
			return;
		
		synchronized (Buffer)
		{
			Buffer.add(Msg);
		}
		
		Event.set();	//signaled
	}
	
	protected Object DoGetMsg()
	{
		Object Ret = null;
		
		synchronized (Buffer)
		{
			if(Buffer.size() > 0)
			{
				Ret = Buffer.get(0);
				Buffer.remove(0);
			}
		}
		
		return Ret;
	}
	
	public Object GetMessage()
	{
		Object Ret = null;
		
		while(run)
		{
			Ret = DoGetMsg();
			
			if(Ret == null)
				Event.waitOne();
			else
				break;
		}
		
		return Ret;
	}
}
