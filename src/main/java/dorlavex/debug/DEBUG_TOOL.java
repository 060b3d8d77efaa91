package dorlavex.debug;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.net.URLEncoder;
import java.nio.ByteOrder;

import dorlavex.common.CMemFile;
import dorlavex.common.RawBitmap;
import dorlavex.common.XMLHttpRequest;
import dorlavex.gles.DEVICE;
import dorlavex.gles.TEXTURE;

public final class DEBUG_TOOL {
	protected static String IP = "";
	protected static int Port = 0;
	
	public static boolean Init(String IP , int Port){
		if( IP == "" || Port <= 0 )
			return false ;
		DEBUG_TOOL.IP = IP ;
		DEBUG_TOOL.Port = Port ;
		return true;
	}
	
	static String Url(){
		return "http://" + IP + ":" + Integer.toString(Port).toString() + "/" ;
	}

	
	static boolean SendCmd(String FunName , String Cmd , boolean asynchronous ){
		if( IP == "" || Port <= 0 )
			return false ;
		
		XMLHttpRequest xmlHttp = new XMLHttpRequest();
		
		try {
			// The whole query is encoded as one value, so separators are escaped too: "a=1&b=2"
			// becomes "a%3D1%26b%3D2". An encoding error leaves Cmd unencoded.
			Cmd = URLEncoder.encode(Cmd, "UTF-8") ;
		}
		catch(Exception e){ }
		
		xmlHttp.open("GET", Url()+FunName+"?"+Cmd , asynchronous );

		// In asynchronous mode this is true once the thread starts; in synchronous mode it is true
		// only for a 200 reply.
		return xmlHttp.send(false);
		
	}
	
	static boolean SendCmd(String FunName , String Cmd ){
		return SendCmd( FunName ,Cmd , false );
	}
	
	static boolean SendBinaryData(String FunName , String Cmd , byte [] Data , boolean asynchronous ){
		if( IP == "" || Port <= 0 )
			return false ;
		
		XMLHttpRequest xmlHttp = new XMLHttpRequest() ;
		
		try {
			Cmd = URLEncoder.encode(Cmd, "UTF-8") ;
		}
		catch(Exception e){ }
		
		xmlHttp.open("POST" , Url()+FunName+"?"+Cmd , asynchronous );
		
		return xmlHttp.send(Data , false );
	}
	
	static boolean SendBinaryData(String FunName , String Cmd , byte [] Data ){
		return SendBinaryData( FunName ,Cmd , Data , false );
	}
	
	
	/**
	 * Always synchronous. Returns the response body on a 200 reply and null otherwise.
	 */
	static byte [] GetBinaryData(String FunName , String Cmd ){
		XMLHttpRequest xmlHttp = new XMLHttpRequest() ;
		
		try {
			Cmd = URLEncoder.encode(Cmd, "UTF-8") ;
		}
		catch(Exception e){ }
		
		xmlHttp.open("GET" , Url()+FunName+"?"+Cmd , false );
		
		if( xmlHttp.send(null , false) ){
			return xmlHttp.Response();
		}
		return null ;
	}
	public static boolean SaveImage(Bitmap image , int Type , String FileName ){

		// An unknown Type falls back to RGB instead of failing.
		if( Type != IMAGE_TYPE.RGB && Type != IMAGE_TYPE.RGBA )
			Type = IMAGE_TYPE.RGB ;
		

		boolean Ret = false ;
		
		byte [] Data = null ;
		
		if( Type == IMAGE_TYPE.RGB ){
			Data =  RawBitmap.toByteArray(image , RawBitmap.TYPE.RGB ) ;
		}
		else if( Type == IMAGE_TYPE.RGBA ){
			Data = RawBitmap.toByteArray(image , RawBitmap.TYPE.RGBA ) ;
		}
		
		if( Data != null ){
			// For a 640x480 RGB bitmap saved as shot.raw, the query is
			// "type=image&format=rgb&dim=640,480&filename=shot.raw".
			String Cmd = "type=image&format=" + (Type==IMAGE_TYPE.RGB?"rgb":"rgba")  +
						 "&dim=" +  Integer.toString(image.getWidth()) + "," + Integer.toString(image.getHeight()) +
						 "&filename=" + FileName ;
			Ret = DEBUG_TOOL.SendBinaryData("save_file", Cmd , Data );
		}
		
		return Ret ;
	}
	

	
	public static boolean SaveRawImage(byte [] Data , int Type , int Width , int Height , String FileName ){
		
		if( Data == null )
			return false ;
		
		if( Type != IMAGE_TYPE.RGB && Type != IMAGE_TYPE.RGBA )
			return false ;
		
		int BytesPerPixel = 0 ;
		if( Type == IMAGE_TYPE.RGB ){
			BytesPerPixel = 3 ;
		}
		else{
			BytesPerPixel = 4 ;
		}
		
		// The buffer must be exactly width by height by bytes per pixel; a 2x2 RGBA image needs 16
		// bytes.
		if( Data.length != Width * Height * BytesPerPixel )
			return false ;
		
		String Cmd = "type=image&format=" + (Type==IMAGE_TYPE.RGB?"rgb":"rgba")  +
				 	 "&dim=" +  Integer.toString(Width) + "," + Integer.toString(Height) +
				 	 "&filename=" + FileName ;

		return SendBinaryData("save_file", Cmd , Data );
	}
	
	public static boolean SaveTexture(TEXTURE Texture , String FileName ){
		boolean Ret = false;
		{
			// Textures are always read back as RGBA. Size[0] is sent as the width and Size[1] as
			// the height.
			byte [] Data = Texture.toByteArray(dorlavex.gles.TEXTURE.FORMAT.RGBA);
			if( Data != null ){
				
				int [] Size = Texture.GetSize() ;
				
				String Cmd = "type=image&format=rgba" + 
						 "&dim=" +  Integer.toString(Size[0]) + "," + Integer.toString(Size[1]) +
						 "&filename=" + FileName ;
				Ret = DEBUG_TOOL.SendBinaryData("save_file", Cmd , Data );
			}
		}
		
		return Ret ;
	}
	
	public static boolean SaveScreen( DEVICE Device , String FileName , Rect Rect){
		boolean Ret = false ;
		
		// A null Rect means the whole current viewport.
		if( Rect == null )
			Rect = Device.GetViewport() ;
		
		byte [] Data = Device.GetScreenData( Rect );
		if( Data != null ){
			String Cmd = "type=image&format=rgba&flip=1" + 
					 "&dim=" +  Integer.toString(Rect.width()) + "," + Integer.toString(Rect.height()) +
					 "&filename=" + FileName+"&asynchronous=1" ;
			// Sent asynchronously, so true means only that the request thread was started.
			Ret = DEBUG_TOOL.SendBinaryData("save_file", Cmd , Data , true );
		}
		return Ret ;
	}
	
	public static CMemFile OpenFile( ByteOrder byteorder , String FileName ){
		
		String Cmd = "type=binary" + "&filename=" + FileName ;
		
		byte [] Data = GetBinaryData("open_file", Cmd);
		if( Data != null ) 
			return new CMemFile( byteorder , Data ) ;
		return null;
	}
	
	public static boolean SaveFile(byte[] Data, String FileName) {
		
		String Cmd = "type=binary" + "&filename=" + FileName ;
		
		return DEBUG_TOOL.SendBinaryData("save_file", Cmd, Data );
	}
	
	public static boolean SaveFile(CMemFile MemFile , String FileName ){
		
		String Cmd = "type=binary" + "&filename=" + FileName ;
				
		return SendBinaryData("save_file", Cmd  , MemFile.GetData() );
	}
	
	/**
	 * Builds a typed list of numbers and returns the server's reply. Integer 3 and Float 1.5f give
	 * "content=int:3,float:1.5". Elements of other types add nothing but still get a comma
	 * separator.
	 */
	public static byte [] ResponseNumber( Object Numbers [] ){
		String Cmd = "content=" ;
		for( int i = 0 ; i < Numbers.length ; i ++ ){
			if( i > 0 )
				Cmd += ",";
			
			if( Numbers[i]  instanceof Short  )
				Cmd += "short:"+Numbers[i].toString() ;
			else if( Numbers[i]  instanceof Integer  )
				Cmd += "int:"+Numbers[i].toString() ;
			else if( Numbers[i]  instanceof Long  )
				Cmd += "long:"+Numbers[i].toString() ;
			else if( Numbers[i]  instanceof Float  )
				Cmd += "float:"+Numbers[i].toString() ;
			else if( Numbers[i]  instanceof Double  )
				Cmd += "double:"+Numbers[i].toString() ;
		}
		
		return GetBinaryData("number_test", Cmd);
	}
	
	
}
