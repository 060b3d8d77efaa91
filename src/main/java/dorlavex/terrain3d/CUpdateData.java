/*
 * Carries one tree change: ids of nodes to stop drawing and nodes to start drawing, both lists
 * created empty and cleared together by RemoveAll.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;
import java.util.List;

class CUpdateData
{
    public List<String> DelNodeIds;
    public List<CNode> AddNodes;
    
	public CUpdateData() {
		DelNodeIds = new ArrayList<String>();
		AddNodes = new ArrayList<CNode>();
	}    
	
    public void RemoveAll()
    {
    	DelNodeIds.clear();
    	AddNodes.clear();
    }
}
