/*
 * Nine text anchor positions, each combining left, center or right with top, center or bottom.
 */
package dorlavex.terrain3d;

enum TEXTALIGN_TYPE 
{
	LEFT_TOP,
	LEFT_VCENTER,
	LEFT_BOTTOM,
	CENTER_TOP,
	CENTER_VCENTER,
	CENTER_BOTTOM,
	RIGHT_TOP,
    RIGHT_VCENTER,
    RIGHT_BOTTOM
}
