/*
 * Drives one remote drawing canvas on the debug server, registered under Id by the constructor.
 * Each Draw method turns a geometry into graphics_entity query parameters and sends them through
 * DEBUG_TOOL.SendCmd. Clear and Destroy and the text, point, polyline and polygon calls all use
 * the two-argument SendCmd, which is synchronous. DrawPolygonSet and DrawRectangle pass false
 * explicitly. Only SetPointer asks for asynchronous delivery. The optional color, layername and
 * tag values are added only when present.
 */
package dorlavex.debug;

import android.os.SystemClock;

import java.util.Random;

import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygon;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;

public final class DEBUG_TOOL_Graphics {
	protected String Title = "" ;
	protected int Id = 0 ;
	
	public DEBUG_TOOL_Graphics( String Title , int Id ){
	
		// An Id of 0 is replaced by a random value from 1 to 100000.
		if( Id == 0 )
			Id = new Random(SystemClock.uptimeMillis()).nextInt(100000)+1 ;
		this.Title = Title ;
		this.Id = Id ;
		
		String Cmd =	"name=" + Title + 
						"&id=" + Integer.toString(Id) ;
		// Throws when SendCmd reports failure, for example when DEBUG_TOOL.Init has not been
		// called.
		if( DEBUG_TOOL.SendCmd("create_graphics", Cmd ) == false ){
			throw new RuntimeException("init DEBUG_TOOL_Graphics("+Title+") failure") ;
		}
	}
	
	public boolean Destroy(){
		String Cmd =	"id=" + Integer.toString(Id) ;
		return DEBUG_TOOL.SendCmd("delete_graphics", Cmd );
	}

	public boolean Clear( String LayerName ){
		
		String Cmd = "id=" + Integer.toString(Id);
		// A null layer name sends the clear without a layer parameter.
		if( LayerName != null )
			Cmd += "&layername=" + LayerName ;
		
		return DEBUG_TOOL.SendCmd("graphics_clear" , Cmd );
	}
	
	/**
	 * Accepts only an 8-character string that starts with "##" and returns the remaining six
	 * characters, so "##FF0000" gives "FF0000". Any other input gives null, and the caller then
	 * omits the color parameter.
	 */
	protected String AdjustColor( String color ){
		if( color != null && color.length() == 8 && color.indexOf("##")==0 ){
			return color.substring(2);
		}
		return null ;
	}
	
	
	public boolean DrawText( GeoPoint p , String Text , String layername , int textheight , String color ){
		String _color = AdjustColor(color);
		
		String Cmd = "id=" + Integer.toString(Id) +
					 "&type=text" +
					 "&pos=" + Double.toString(p.x) + "," + Double.toString(p.y) + 
					 "&text=" + Text +
					 "&textheight=" + Integer.toString(textheight);
		if(_color != null )
			Cmd += "&color="+_color ;
		if( layername != null  )
			Cmd += "&layername="+layername;
		
		return DEBUG_TOOL.SendCmd("graphics_entity" , Cmd );
	}
	
	
	public boolean DrawPoint( GeoPoint p , String layername , int size , String color ){
		String _color = AdjustColor(color);
		
		String Cmd = "id=" + Integer.toString(Id) +
					 "&type=point" +
					 "&pos=" + Double.toString(p.x) + "," + Double.toString(p.y) + 
					 "&size=" + Integer.toString(size);
		if(_color != null )
			Cmd += "&color="+_color ;
		if( layername != null  )
			Cmd += "&layername="+layername; 
		
		return DEBUG_TOOL.SendCmd("graphics_entity" , Cmd );
	}
	
	public boolean DrawPolyline(GeoPolyline Polyline, String layername, int width, String color) {
		String _color = AdjustColor(color);

		String Cmd = "id=" + Integer.toString(Id) + "&type=polyline"
				+ "&width=" + Integer.toString(width);
		if (_color != null)
			Cmd += "&color=" + _color;
		if (layername != null)
			Cmd += "&layername=" + layername;

		// Points go out as one flat x,y list: (0,0) and (1,2) become "0.0,0.0,1.0,2.0".
		Cmd += "&pos=";
		{
			for (int i = 0; i < Polyline.size(); i++) {
				if (i > 0)
					Cmd += ",";
				Cmd += Double.toString(Polyline.get(i).x) + "," + Double.toString(Polyline.get(i).y);
			}
		}

		return DEBUG_TOOL.SendCmd("graphics_entity", Cmd);
	}
	
	public boolean DrawPolygon( GeoPolygon Polygon , String layername , int width , int fillmode , String tag, String color ){
		String _color = AdjustColor(color);
		
		String Cmd = "id=" + Integer.toString(Id) +
					 "&type=polygon" + 
					 "&width=" + Integer.toString(width) +
					 "&fillmode=" + Integer.toString(fillmode);
		if(_color != null )
			Cmd += "&color="+_color ;
		if( layername != null  )
			Cmd += "&layername="+layername;
		if( tag != null && !tag.isEmpty() )
			Cmd += "&tag="+tag ;

		Cmd += "&pos="  ;
		{
			for( int i = 0 ; i < Polygon.size() ; i ++ ){
				if( i > 0 )
					Cmd += ",";
				Cmd += Double.toString(Polygon.get(i).x) + "," + Double.toString(Polygon.get(i).y);
			}
		}
		return DEBUG_TOOL.SendCmd("graphics_entity" , Cmd );
	}
	
	public boolean DrawPolygonSet( GeoPolygonSet PolygonSet , String layername , int width , int fillmode , String tag, String color ){
		String _color = AdjustColor(color);
		
		
		String Cmd = "id=" + Integer.toString(Id) +
					 "&type=polygonset" + 
					 "&width=" + Integer.toString(width) +
					 "&fillmode=" + Integer.toString(fillmode);
		if(_color != null )
			Cmd += "&color="+_color ;
		if( layername != null  )
			Cmd += "&layername="+layername;
		if( tag != null && !tag.isEmpty() )
			Cmd += "&tag="+tag ;
		
		
		// bound_count gives each bound's point count, in order, so the server can split the flat
		// pos list. hole_count does the same for holes and is left out when there are none.
		Cmd += "&bound_count=";
		{
			for( int i = 0 ; i < PolygonSet.Bounds.size() ; i ++ ){
				if( i > 0 )
					Cmd += ",";
				
				Cmd += Integer.toString(PolygonSet.Bounds.get(i).size());
			}	
		}
		
		if( PolygonSet.Holes.size() > 0 ){
			Cmd += "&hole_count=" ;
			{
				for( int i = 0 ; i < PolygonSet.Holes.size() ; i ++ ){
					if( i > 0 )
						Cmd += ",";
					
					Cmd += Integer.toString(PolygonSet.Holes.get(i).size());
				}	
			}
		}
		

		
		Cmd += "&pos=";
		{
			
			for( int i = 0 ; i < PolygonSet.Bounds.size() ; i ++ ){
				
				if( i > 0 )
					Cmd += ",";
				
				for( int j = 0 ; j < PolygonSet.Bounds.get(i).size() ; j ++ ){
					if( j > 0 )
						Cmd += ",";
					Cmd += Double.toString(PolygonSet.Bounds.get(i).get(j).x) + "," + Double.toString(PolygonSet.Bounds.get(i).get(j).y) ;
				}
				
			}
			
			// Hole points follow all bound points in the same flat list, in the same order as
			// hole_count.
			for( int i = 0 ; i < PolygonSet.Holes.size() ; i ++ ){
				Cmd += ",";
				for( int j = 0 ; j < PolygonSet.Holes.get(i).size() ; j ++ ){
					if( j > 0 )
						Cmd += ",";
					Cmd += Double.toString(PolygonSet.Holes.get(i).get(j).x) + "," + Double.toString(PolygonSet.Holes.get(i).get(j).y) ;
				}
			}
		}
		return DEBUG_TOOL.SendCmd("graphics_entity" , Cmd , false );
	}
	public boolean DrawRectangle( GeoBoundary Rectangle , String layername , int width , int fillmode , String tag, String color ){
		String _color = AdjustColor(color);
		
		String Cmd = "id=" + Integer.toString(Id) +
					 "&type=rectangle" + 
					 "&width=" + Integer.toString(width) +
					 "&fillmode=" + Integer.toString(fillmode);
		if(_color != null )
			Cmd += "&color="+_color ;
		if( layername != null  )
			Cmd += "&layername="+layername;
		if( tag != null && !tag.isEmpty() )
			Cmd += "&tag="+tag ;

		
		// Sends the corners in west, south, east, north order.
		Cmd += "&pos=" + Double.toString(Rectangle.west) + "," + Double.toString(Rectangle.south) + "," +Double.toString(Rectangle.east) + "," + Double.toString(Rectangle.north);

		
		return DEBUG_TOOL.SendCmd("graphics_entity" , Cmd , false );
	}
	
	/**
	 * Moves the canvas pointer to p. This is the only call in this class that asks for
	 * asynchronous delivery.
	 */
	public boolean SetPointer( GeoPoint p ){
		String Cmd = "id=" + Integer.toString(Id) + 
					  "&pointer=" +Double.toString(p.x) +","+ Double.toString(p.y);
		return DEBUG_TOOL.SendCmd("graphics_pointer", Cmd ,true );
	}
}
