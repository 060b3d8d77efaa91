/*
 * Integer codes for mesh face culling: none, counter-clockwise or clockwise winding.
 */
package dorlavex.terrain3d;

class ENUM_CUSTMESHENTITY_MESHCULLTYPE
{	
	static final int NONE = 0;
	static final int CCW = 1;
	static final int CW = 2;
}
