/*
 * Integer texture source codes 0 to 2, named none, BMP and ID.
 */
package dorlavex.terrain3d;

class TEX_TYPE
{	
	static final int TEX_NONE = 0;
	static final int TEX_BMP = 1;
	static final int TEX_ID = 2;
}
