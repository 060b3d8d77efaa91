/*
 * Passes the latest frustum and viewport size to a worker thread with at most one request in
 * flight. SetMessage stores a changed view under the lock and posts message 2 only when the thread
 * is idle; otherwise it sets Modified. The thread reads the stored view through GetMessage and
 * reports back through AutoSendMessage, which marks it idle or posts again.
 */
package dorlavex.terrain3d;

import dorlavex.common.CCriticalSection;
import dorlavex.common.CThread;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DFrustum;

class CPostAdjustMsg
{

	private Geo3DFrustum Frustum;
	boolean Modified;
	
	boolean Processing_in_thread;

	private int Width;							//viewport width
	private int Height;							//viewport height

	CCriticalSection m_CriticalSection = new CCriticalSection();

	CThread Thread;

	//method//////////////////////
	protected CPostAdjustMsg( CThread Thread )
	{
		Frustum = new Geo3DFrustum();
		Modified = false;
		
		Processing_in_thread = false;

		Width = 0;
		Height = 0;

		this.Thread = Thread;
	}

	void GetMessage(Geo3DFrustum g_Frustum, Size g_Size)				//get message from thread
	{
		m_CriticalSection.Lock();
			//copy frustum
			g_Frustum.CopyFrom(Frustum);

			g_Size.cx = Width;
			g_Size.cy = Height;
		m_CriticalSection.Unlock();
	}
	
	protected void SetMessage(Geo3DFrustum Frustum, int Width, int Height)				//save message
	{
		// A change arriving while the thread is busy only sets Modified, so two changes during one
		// adjustment lead to a single later post carrying the newest view.
		boolean Do = false;

		if( Frustum != null )
		{
			if( this.Frustum.IsNotEqual(Frustum) || this.Width != Width || this.Height != Height )
			{
				//copy frustum
				//////////////////////////////////////////////////////////////////////////
				m_CriticalSection.Lock();
					this.Frustum.CopyFrom( Frustum );
					this.Width = Width;
					this.Height = Height;
				m_CriticalSection.Unlock();
				
				if( Processing_in_thread )
					Modified = true;
				else
					Do = true;
			}
		}
		else if( (Processing_in_thread==false) && (Modified == true) )
		{
			// A null frustum acts as a poll: it posts a pending change once the thread has gone
			// idle.
			Do = true;
		}

		if( Do )
		{
			Thread.PostMessage( 2, true, null);
			Processing_in_thread = true;
			Modified = false;
		}
	}

	protected void AutoSendMessage( boolean AdjustCompleted )
	{
		// The thread goes idle only if it finished and nothing changed meanwhile; otherwise it is
		// posted again with Modified as the second argument, which is false when an unfinished
		// adjustment reports with no new change.
		if( AdjustCompleted == true && Modified == false )
		{
			Processing_in_thread = false;
		}
		else
		{
			Thread.PostMessage( 2 , Modified , null);
			Modified = false;
		}
	}
}
