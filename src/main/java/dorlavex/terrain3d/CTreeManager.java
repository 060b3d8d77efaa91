/*
 * Drives level-of-detail refinement of a layer's node tree against a camera frustum and tracks
 * which nodes are drawn. Do stores the frustum and viewport size and empties the pending queue.
 * Then, if fewer loads are in flight than the maximum, it collapses the tree from the root,
 * applies and forwards any resulting add and remove lists, and expands the tree. It tells the
 * layer whether expansion is finished. Nodes report back through the listener callbacks, which
 * move the in-flight count and the drawn-id set. A separate queue, ordered by level, feeds header
 * loads with at most 16 outstanding.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dorlavex.common.StringBuilderV2;
import dorlavex.geometry3d.Geo3DFrustum;

class CTreeManager implements CAdjustTreeListen
{	    
		boolean AdjustCompleted;
		protected Geo3DFrustum LastFrustum = new Geo3DFrustum();		
		protected Geo3DFrustum LastDoCollapseFrustum = null;

	//1. Layer
		CLayer Layer;
		/**
		 * Upper bound on in-flight node loads; Do skips all adjustment once NowLoadingCount
		 * reaches it.
		 */
		long MaxLoadingCount;
		long NowLoadingCount;
		/**
		 * Ids of nodes currently drawn; every stored value is true, and only key presence is ever
		 * tested.
		 */
		Map<String, Boolean> DrawNodeIds;
				
        /**
         * Counts one more load in flight; the Id argument is not used.
         */
        @Override public synchronized void AdjustTree_NodeLoad(String Id)
        {
            NowLoadingCount++;            
        }

        @Override public synchronized void AdjustTree_NodeLoadCompleted(String Id)
        {
            NowLoadingCount--;
            // Reports an unfinished adjust whenever a loading slot is free, e.g. max 8 with 7
            // still loading gives 1 > 0.
            if (MaxLoadingCount - NowLoadingCount > 0) Layer.SendEndAdjust(false);
        }

        /**
         * Free loading slots, max minus in flight, narrowed to int.
         */
        @Override public int AdjustTree_NodeRemainingCount()
        {
            return (int)(MaxLoadingCount - NowLoadingCount);
        }

        /**
         * Removals are applied before additions, so an id in both lists ends up drawn.
         */
        @Override public void AdjustTree_UpdateDrawNodes(CUpdateData UpdateData)
        {
        		int i;
            //----- Remove DrawNode -----
			for (i = 0; i < UpdateData.DelNodeIds.size(); i++)
				DrawNodeIds.remove(UpdateData.DelNodeIds.get(i));

            //------ Add DrawNode -----
			for (i = 0; i < UpdateData.AddNodes.size(); i++)
				DrawNodeIds.put(UpdateData.AddNodes.get(i).Id, true);
        }

        @Override public boolean AdjustTree_IsDrawNode(String NodeId)
        {
            return DrawNodeIds.containsKey(NodeId);
        }

        @Override public long AdjustTree_GetDrawNodeCount()
        {
            return DrawNodeIds.size();
        }

	
	CNode Root;
	Geo3DFrustum Frustum;
	int Width, Height;	

    //----- Adjust Queue -----
   
    List<CNode> NodeStack;
    List<String> NodeKeys;
    /**
     * LoadCount is the number of queued header loads started and not yet received; AutoGetData
     * keeps it at or below 16.
     */
    long LoadCount, LoadIndex;

    /**
     * Registers itself as the layer's listener and builds the root from the layer's root level,
     * row and column, which must already be set.
     */
    protected CTreeManager(CLayer Layer, long MaxLoadCount)
    {
    	this.Layer = Layer;
    	this.MaxLoadingCount = MaxLoadCount;
        Init();
    }

    private void Init()
    {
        //1. Root Node
        Layer.AdjustTreeListen = this;
        Root = Layer.NewNode();
        Root.Level = Layer.RootLevel;
        Root.Row = Layer.RootRow;
        Root.Col = Layer.RootCol;
        // A RootCol of -1 gives an id of just the row; otherwise the id is level_row_col, e.g.
        // level 2, row 3, col 5 gives "2_3_5".
        if (Layer.RootCol == -1) Root.Id = String.valueOf(Layer.RootRow);
        else Root.Id = String.format(Locale.ENGLISH, "%d_%d_%d", Layer.RootLevel, Layer.RootRow, Layer.RootCol);
                
        Frustum = new Geo3DFrustum();
        Width = 0;
        Height = 0;        
        MaxLoadingCount = MaxLoadingCount;
        NowLoadingCount = 0;
        DrawNodeIds = new HashMap<>();
        AdjustCompleted = true;

        //2. Adjust Queue
        NodeStack = new ArrayList<>();
        NodeKeys = new ArrayList<>();
        LoadCount = 0;
        LoadIndex = -1;
        
        // The root header load starts at once, outside the queue and its 16-load limit.
        Root.LoadHeader();
    }

    /**
     * Keeps the queue sorted by ascending level: the node goes before the first entry of higher
     * level, or at the end if there is none. Among earlier entries of its own level, it is placed
     * before the last one with larger RadiusInPixels. Example: levels 1,2,2,3 with level-2 radii
     * 10 and 5, and a new level-2 node of radius 7, inserts at index 1. NodeKeys gets the id at
     * the same index.
     */
    void Push(CNode Node)
    {
        int iLength = NodeStack.size();
        int iIndex = -1;
        int iInset = 0;
        boolean bInsert = false;
        for (int i = 0; i < iLength && !bInsert; i++)
        {            
            if (NodeStack.get(i).Level == Node.Level && iIndex == -1)
                iIndex = i;
            if (NodeStack.get(i).Level > Node.Level)
            {
                iInset = i;
                bInsert = true;
                for (int j = (iIndex == -1 ? i : iIndex); j < i; j++)
                {
                    if (NodeStack.get(j).RadiusInPixels > Node.RadiusInPixels)
                        iInset = j;
                }
            }
        }
        if (!bInsert)
        {
        	NodeStack.add(Node);
            NodeKeys.add(Node.Id);
        }
        else
        {
        	NodeStack.add(iInset, Node);
            NodeKeys.add(iInset, Node.Id);
        }
    }

    /**
     * Frees one load slot and drops the first entry with this id from both parallel lists, then
     * refills the outstanding loads.
     */
    void Receive(String NodeId)
    {
        LoadCount--;
        int iLength = NodeKeys.size();
        for (int i = 0; i < iLength; i++)
        {
            if (NodeKeys.get(i).equals(NodeId))
            {
            	NodeKeys.remove(i);
            	NodeStack.remove(i);
                break;
            }
        }
        AutoGetData();
    }

    /**
     * Starts header loads for unsent entries in queue order, lowest level first, until 16 are
     * outstanding; Send marks an entry so it is never started twice.
     */
    void AutoGetData()
    {        
        if (NodeStack.size() == 0) return;        
        int iLimit = 16;
        if (LoadCount == iLimit) return;
        
		int iLength = NodeStack.size();
        for (int i = 0; i < iLength; i++)
        {
            if (LoadCount >= iLimit) break;
            if (!NodeStack.get(i).Send)
            {
            	NodeStack.get(i).LoadHeader();
            	NodeStack.get(i).Send = true;
                LoadCount++;
            }
        }
    }

	/**
	 * Aborts the node and dequeues the first entry with this id; an unknown id does nothing.
	 */
	void Abort(String NodeId)
	{
        int Index = -1, iLength = NodeKeys.size();
        for (int i = 0; i < iLength; i++)
        {
            if (NodeKeys.get(i).equals(NodeId))
            {
            	Index = i;
                break;
            }
        }
        if (Index > -1)
        {
        	NodeStack.get(Index).Abort();
        	NodeStack.remove(Index);
            NodeKeys.remove(Index);
        }
	}

    /**
     * A null frustum reuses the stored frustum and size and keeps the queue; a non-null one
     * replaces them and resets the queue.
     */
    protected void Do(Geo3DFrustum Frustum, int Width, int Height)
    {
        if (Frustum != null)
        {
            this.Frustum.CopyFrom(Frustum);
            this.Width = Width;
            this.Height = Height;
            
            Reset();
        }

        
        if (NowLoadingCount < MaxLoadingCount)
        {
            CUpdateData UpdateData = new CUpdateData();

            // Collapse runs before expand; only a positive result applies the changes to
            // DrawNodeIds, sends them to the layer and logs them.
            if (Root.AdjustTreeCollapse(this.Frustum, this.Width, this.Height, UpdateData) > 0)
            {
                AdjustTree_UpdateDrawNodes(UpdateData);
                Layer.SendUpdateData(UpdateData);                
                writeLog(UpdateData);
            }
            

            if (Root.AdjustTreeExpand(this.Frustum, this.Width, this.Height) > 0)
            {
                Layer.SendEndAdjust(false);
            }
            else
            {
                // True is sent only when expansion reports nothing left to do.
                Layer.SendEndAdjust(true);
            }
            
        }
    }

    protected void SetResolutionScale(double ResolutionScale)
    {
        Layer.UpdateResolutionScale(ResolutionScale);        
    }

    /**
     * Logs deleted ids, then added ids, each followed by a comma, e.g. ids a and b give "a,b,".
     */
    private void writeLog(CUpdateData UpdateData)
    {    	
        StringBuilderV2 sb = new StringBuilderV2();

        for (int i = 0; i < UpdateData.DelNodeIds.size(); i++)
            sb.append(UpdateData.DelNodeIds.get(i)).append(",");
        dorlavex.common.Utility.WriteLogToConsole("DELETE_NODES", sb.toString());
        sb.clear();

        for (int i = 0; i < UpdateData.AddNodes.size(); i++)
        	sb.append(UpdateData.AddNodes.get(i).Id).append(",");
        dorlavex.common.Utility.WriteLogToConsole("ADD_NODES", sb.toString());
    }

    /**
     * Aborts queued nodes whose Status is 3, then empties both lists and zeroes LoadCount so the
     * next pass starts from an empty queue.
     */
    protected void Reset()
    {
        int iLength = NodeStack.size();
        for (int i = 0; i < iLength; i++)
        {
        	if (NodeStack.get(i).Status == 3) NodeStack.get(i).Abort();
        }
        NodeStack.clear();
        NodeKeys.clear();
        LoadCount = 0;
    }
}
