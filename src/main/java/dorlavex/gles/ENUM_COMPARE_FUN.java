package dorlavex.gles;

/**
 * Comparison functions numbered 1 to 8, from NEVER to ALWAYS. These are the library's own codes,
 * not GL enum values.
 */
public final class ENUM_COMPARE_FUN {
	public final static int NEVER        = 1;   
	public final static int LESS         = 2;    
	public final static int EQUAL        = 3;  
	public final static int LESSEQUAL    = 4;     
	public final static int GREATER      = 5;     
	public final static int NOTEQUAL     = 6;     
	public final static int GREATEREQUAL = 7;       
	public final static int ALWAYS       = 8;
}
