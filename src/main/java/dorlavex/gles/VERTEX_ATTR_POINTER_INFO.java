/*
 * Holds the pointer setup for one vertex attribute, where -1 in location or Offset means unset.
 */
package dorlavex.gles;

public final class VERTEX_ATTR_POINTER_INFO
{
    public int location = -1;
    public int size = 0;
    public int type = 0;
    public boolean normalized = false;
    public int Offset = -1;
    public int FVF = 0;
    public int ByteSize = 0;
}
