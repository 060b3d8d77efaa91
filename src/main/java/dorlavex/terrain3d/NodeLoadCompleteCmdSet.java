/*
 * Buffers notices that name a parent node, and drains them all in Do. AddCmd and Do both lock the
 * buffer, so an add cannot interleave with a drain. For each notice, once every child of the
 * parent has status 2, the parent also gets status 2. Its drawn entry is then swapped for its
 * children through the layer's listener and SendUpdateData.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;
import java.util.List;

import dorlavex.geometry.GeoBoundary;

//單一parent node多child node異步下載完成，統一刷新場景。
class NodeLoadCompleteCmdSet
{    
    class Cmd
    {
        Cmd(String SelfId, CNode Parent) {
			this.NodeId = SelfId;
			this.Parent = Parent;
		}
    	
        String NodeId;
        CNode Parent;
    }

    List<Cmd> CmdBuffer;
    
    NodeLoadCompleteCmdSet()
    {
    	CmdBuffer = new ArrayList<NodeLoadCompleteCmdSet.Cmd>();
    }

    void AddCmd(String SelfId, CNode Parent)
    {    	
    	synchronized (CmdBuffer)
    	{
    		CmdBuffer.add(new Cmd(SelfId, Parent));
        }
    }

    void Do()
    {
    	synchronized (CmdBuffer)
    	{
	        for (Cmd cmd : CmdBuffer)
	        {
	            boolean AllChildrenLoaded = true;
	
	            for (int i = 0; i < cmd.Parent.Children.size(); i++)
	            {
	                if (cmd.Parent.Children.get(i).Status != 2)
	                {
	                    AllChildrenLoaded = false;
	                    break;
	                }
	            }
	
	            // AllChildLoaded is written on every pass, true or false.
	            cmd.Parent.AllChildLoaded = AllChildrenLoaded;
	
	            if (AllChildrenLoaded)
	            {
	                cmd.Parent.Status = 2;
	
	                // A parent with no children gets status 2 but sends no update.
	                if (cmd.Parent.Children.size() > 0)
	                {
	                    CUpdateData UpdateData = new CUpdateData();
	                    UpdateData.DelNodeIds.add(cmd.Parent.Id);
	
	                    // Walks children from the end, so removing index i leaves the indices
	                    // still to visit unchanged, with ChildrenId kept parallel. An unready
	                    // child that has a boundary is dropped if it misses the layer boundary. If
	                    // it intersects, the swap is cancelled: the delete list and all children
	                    // are cleared, so the update sent carries nothing.
	                    for (int i = cmd.Parent.Children.size() - 1; i > -1; i--)
	                    {
	                        if (!cmd.Parent.Children.get(i).IsNodeDataOk() && cmd.Parent.Children.get(i).Boundary != null)
	                        {
	                            GeoBoundary RetBoundary = GeoBoundary.DoIntersectRect(cmd.Parent.Children.get(i).Boundary, cmd.Parent.Layer.Boundary);
	                            if (RetBoundary != null)
	                            {
	                                UpdateData.DelNodeIds.clear();
	                                cmd.Parent.ChildrenId.clear();
	                                cmd.Parent.Children.clear();                                
	                                break;
	                            }
	                            cmd.Parent.ChildrenId.remove(i);
	                            cmd.Parent.Children.remove(i);
	                        }
	                    }
	
	                    for (int i = 0; i < cmd.Parent.Children.size(); i++)
	                    {
	                        UpdateData.AddNodes.add(cmd.Parent.Children.get(i));
	                    }
	
	                    cmd.Parent.Layer.AdjustTreeListen.AdjustTree_UpdateDrawNodes(UpdateData);
	                    cmd.Parent.Layer.SendUpdateData(UpdateData);
	                }
	            }
	        }
	
	        // The buffer is emptied after every notice has been handled, whatever each outcome.
	        CmdBuffer.clear();
		}
    }    
}
