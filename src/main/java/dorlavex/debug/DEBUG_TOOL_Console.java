/*
 * Represents one remote text console on the debug server, identified by Id, and sends its create,
 * clear, text and delete commands through DEBUG_TOOL.SendCmd. The constructor registers the
 * console and throws if SendCmd reports failure. Later calls use the asynchronous field.
 */
package dorlavex.debug;

import android.os.SystemClock;

import java.util.Random;

public final class DEBUG_TOOL_Console {
	protected String Title = "" ;
	protected int Id = 0 ;
	public boolean asynchronous = true ;
	
	public DEBUG_TOOL_Console( String Title , int Id ){
	
		// An Id of 0 is replaced by a random value from 1 to 100000.
		if( Id == 0 )
			Id = new Random(SystemClock.uptimeMillis()).nextInt(100000)+1 ;
		this.Title = Title ;
		this.Id = Id ;
		
		String Cmd =	"name=" + Title + 
						"&id=" + Integer.toString(Id) ;
		if( DEBUG_TOOL.SendCmd("create_console", Cmd ) == false ){
			throw new RuntimeException("init DEBUG_TOOL_Console("+Title+") failure") ;
		}
	}
	
	public boolean Destroy(){
		String Cmd =	"id=" + Integer.toString(Id) ;
		return DEBUG_TOOL.SendCmd("delete_console", Cmd , this.asynchronous );
	}
	
	public boolean Clear(){
		String Cmd =	"id=" + Integer.toString(Id) ;
		return DEBUG_TOOL.SendCmd("console_clear", Cmd , this.asynchronous );
	}
	
	public boolean  printf( String text ){
		String Cmd =	"id=" + Integer.toString(Id) + "&text=" + text;
		return DEBUG_TOOL.SendCmd("console_text", Cmd , this.asynchronous );
	}
}
