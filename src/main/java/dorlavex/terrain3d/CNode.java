/*
 * Abstract tile node of a layer's tree. It loads a binary header, parses grid position, offset,
 * eight box corners and child ids, then fetches body data from URLs the subclass supplies,
 * retrying when any part comes back null. Completion is reported to the parent or, for the root,
 * to the layer. AdjustTreeExpand creates children and starts their loading when resolution is not
 * enough, while AdjustTreeCollapse discards descendants when it is, recording draw changes in a
 * CUpdateData. Status orders these steps, and IsAlive lets late loader callbacks on aborted nodes
 * return without effect.
 */
package dorlavex.terrain3d;

import android.graphics.Bitmap;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorlavex.common.CFileLoader;
import dorlavex.common.CMemFile;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry3d.Geo3DAABox;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.DEVICE;
import dorlavex.gles.Matrix4;

abstract class CNode {

    /**
     * Cleared whenever children are created or dropped by expand and collapse.
     */
    boolean AllChildLoaded = false;
    boolean HasBeenReleased = false;
    CLayer Layer;
    String Id; //ID
    int Level; //Level
    int Row; //Row
    int Col; //Col
    GeoBoundary Boundary; //區域
    String ParentId; //上層ID
    Geo3DPoint Offset; //Offset
    List<Integer> ChildrenId; //下層ID
    CNode Parent;
    List<CNode> Children;  //DOWN 0,1,2,3
    Geo3DAABox AABox;
    Geo3DPoint[] AABox8Points;
    /**
     * Status 1 is set when the header response arrives, not when the request is sent; expand only
     * acts on 2 and collapse treats 3 as children still loading.
     */
    int Status; //0:Unused, 1:Loading, 2:Loaded, 3:Children loading
    /**
     * Incremented on each body retry; LoadBodyCallback stops retrying once it reaches 11 and
     * resets it to 0 on completion.
     */
    long LoadCount; //記錄資料重試下載次數
    CFileLoader FileLoader;
    Bitmap Image;
    boolean IsVirtualNode;
    boolean IsAlive; //Node被捨棄時設為false
    /**
     * For terrain grid children, scale and offsets select one quarter of the parent's texture, and
     * TexureSrcId holds the parent's level.
     */
    float TexureScale;
    float TexureOffsetX;
    float TexureOffsetY;
    long TexureSrcId;
    double RadiusInPixels; //螢幕上此Node的pixel長度
    boolean Send;

    protected CNode(CLayer Layer) {
        this.Layer = Layer;
        Init();
    }

    private void Init() {
        // Sentinel values until ImportHeaderBase fills them; a header whose level reads -999
        // leaves Row, Col and Id untouched.
        Id = "-999";
        Level = -1;
        Row = -1;
        Col = -1;
        ParentId = "-999";
        Offset = new Geo3DPoint();
        ChildrenId = new ArrayList<>();
        Parent = null;
        Children = new ArrayList<>();
        AABox8Points = new Geo3DPoint[]{
                new Geo3DPoint(),
                new Geo3DPoint(),
                new Geo3DPoint(),
                new Geo3DPoint(),
                new Geo3DPoint(),
                new Geo3DPoint(),
                new Geo3DPoint(),
                new Geo3DPoint()};
        AABox = new Geo3DAABox();
        Status = 0;
        LoadCount = 0;
        FileLoader = null;
        Image = null;
        AllChildLoaded = false;
        IsVirtualNode = false;
        IsAlive = true;
        TexureScale = 1;
        TexureOffsetX = 0;
        TexureOffsetY = 0;
        TexureSrcId = -1;
        RadiusInPixels = 0;
        Send = false;
    }

    protected void DrawZBuffer(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
    }
    protected void DrawSelectFrame(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
    }
    protected void DrawBoundingVolume(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, boolean ShowID) {
    }

    /**
     * Query parameters are appended with '&' to the layer's base URL, e.g. Level 3, Row 5, Col 2,
     * DocName "NODE" gives "...&level=3&Row=5&Col=2&docname=NODE&layername=...&epsg=...".
     */
    protected String GetUrl(String DocName) {
        String strUrl;
        strUrl = Layer._GetUrl() + "&level=" + Level + "&Row=" + Row + "&Col=" + Col + "&docname=" + DocName + "&layername=" + Layer.LayerName + "&epsg=" + Layer.Epsg;
        return strUrl;
    }

    protected abstract void Release();

    /**
     * The listener is told about the load before the request goes out; the doc name depends on
     * layer type and defaults to NODE.
     */
    protected void LoadHeader() {
        Layer.AdjustTreeListen.AdjustTree_NodeLoad(Id);
        String requestUrl;
        if (Layer.GetType() == LAYER_TYPE.TYPE_TERRAIN && Layer.IsWMTS) {
            requestUrl = GetUrl("DEMNODE");
        } else if(Layer.GetType() == LAYER_TYPE.TYPE_MULTIWATER) {
            requestUrl = GetUrl("3DMULTIWATERNODE");
        } else {
            requestUrl = GetUrl("NODE");
        }
        // Captured so the anonymous callback can route the response back to this node.
        CNode node = this;
        Layer.FileLoader.GetData(true, Layer.UrlProvider.ProvideUrl(requestUrl), CFileLoader.FILELOADER_DATA.BINARY, new CFileLoader.CFileLoaderCallback() {
            @Override
            public void FileLoader_Callback(Object Data, Object Obj) {
                node.LoadHeaderCallback(Data);
            }
        }, this, false);
    }

    /**
     * Receives the raw header bytes; a null response finishes the node as loaded with no body, and
     * a root then sends a null update to the layer.
     */
    protected void LoadHeaderCallback(Object  Data) {
        if (!IsAlive) {
            return;
        }
        Status = 1;
        if (Data != null) {
            CMemFile MemFile = new CMemFile(ByteOrder.nativeOrder(), (byte[])Data);
            // The base fields must be read first because ImportHeader continues from the stream
            // position where the base layout ends.
            ImportHeaderBase(MemFile);
            ImportHeader(MemFile);
            LoadBody();
        } else {
            Status = 2;
            NodeLoaded();
            if (Parent != null) {
                Parent.ChildLoaded(Id);
            } else {
                Layer.AdjustTreeListen.AdjustTree_NodeLoadCompleted(Id);
                Layer.SendUpdateData(null);
            }
        }
    }

    protected abstract void ImportHeader(CMemFile MemFile);

    /**
     * Layout in native byte order: int32 level, then int32 row and col, three float64 offset
     * values, 8 corners of three float64 each, and an int32 count followed by that many int32
     * child ids.
     */
    protected void ImportHeaderBase(CMemFile memFile) {
        Level = memFile.ReadInt32();
        if (Level == -999) {
            return;
        }
        Row = memFile.ReadInt32();
        Col = memFile.ReadInt32();
        Offset.x = memFile.ReadFloat64();
        Offset.y = memFile.ReadFloat64();
        Offset.z = memFile.ReadFloat64();
        for (int i = 0; i < 8; i++) {
            AABox8Points[i].x = memFile.ReadFloat64();
            AABox8Points[i].y = memFile.ReadFloat64();
            AABox8Points[i].z = memFile.ReadFloat64();
            // The axis-aligned box is the min and max over the eight corners; the first corner
            // seeds both bounds so no sentinel values are needed.
            if (i == 0) {
                AABox.m_Min.x = AABox.m_Max.x = AABox8Points[i].x;
                AABox.m_Min.y = AABox.m_Max.y = AABox8Points[i].y;
                AABox.m_Min.z = AABox.m_Max.z = AABox8Points[i].z;
            } else {
                if (AABox8Points[i].x < AABox.m_Min.x) AABox.m_Min.x = AABox8Points[i].x;
                if (AABox8Points[i].x > AABox.m_Max.x) AABox.m_Max.x = AABox8Points[i].x;

                if (AABox8Points[i].y < AABox.m_Min.y) AABox.m_Min.y = AABox8Points[i].y;
                if (AABox8Points[i].y > AABox.m_Max.y) AABox.m_Max.y = AABox8Points[i].y;

                if (AABox8Points[i].z < AABox.m_Min.z) AABox.m_Min.z = AABox8Points[i].z;
                if (AABox8Points[i].z > AABox.m_Max.z) AABox.m_Max.z = AABox8Points[i].z;
            }
        }
        int i, Count = memFile.ReadInt32(), childid;
        ChildrenId.clear();
        for (i = 0; i < Count; i++) {
            childid = memFile.ReadInt32();
            // Zero ids are dropped, so they never produce child nodes in AdjustTreeExpand.
            if (childid != 0) {
                ChildrenId.add(childid);
            }
        }
        // Grid nodes get "level_row_col", e.g. Level 4, Row 9, Col 3 gives "4_9_3"; nodes with Col
        // -1 use the row number alone as Id.
        if (Col > -1) {
            Id = String.format(Locale.ENGLISH, "%d_%d_%d", Level, Row, Col);
        } else {
            Id = String.valueOf(Row);
        }
    }

    /**
     * When the subclass supplies no URLs the node completes at once, without ImportBody or
     * NodeLoaded being called.
     */
    protected void LoadBody() {
        ArrayList<String> Urls = new ArrayList<>();
        ArrayList<CFileLoader.FILELOADER_DATA> Types = new ArrayList<>();
        CollectBodyDataUrl(Urls, Types);
        if (Urls.size() > 0) {
            CNode node = this;
            Layer.FileLoader.GetData(true, GetUrlsFromUrlProvider(Urls), Types, new CFileLoader.CFileLoaderCallback() {
                @Override
                public void FileLoader_Callback(Object Data, Object Obj) {
                    node.LoadBodyCallback(Data);
                }
            }, null, false);
        } else {
            // Checked here because no loader callback runs in this branch to check it.
            if (!IsAlive) return;
            Status = 2;
            if (Parent != null) {
                Parent.ChildLoaded(Id);
            } else {
                Layer.AdjustTreeListen.AdjustTree_NodeLoadCompleted(Id);
                // A root publishes itself as the node to draw, both to the listener and to the
                // layer.
                CUpdateData UpdateData = new CUpdateData();
                UpdateData.AddNodes.add(this);
                Layer.AdjustTreeListen.AdjustTree_UpdateDrawNodes(UpdateData);
                Layer.SendUpdateData(UpdateData);
            }

        }
    }

    /**
     * Data is expected to be an Object[] with one entry per collected URL; any null entry marks
     * the load as incomplete.
     */
    protected void LoadBodyCallback(Object Data) {
        if (!IsAlive) {
            return;
        }
        boolean IsDataNull = false;
        if (Data != null) {
            Object[] _Data = (Object[]) Data;
            int i, iLength = _Data.length;
            for (i = 0; i < iLength; i++) {
                if (_Data[i] == null) {
                    IsDataNull = true;
                    break;
                }
            }
        }
        // Retries while LoadCount is 0 to 10, so at most 12 body requests are made; after that
        // ImportBody gets the array with its null entries. A wholly null Data is not retried and
        // reaches ImportBody as null.
        if (IsDataNull && LoadCount < 11) {
            LoadCount++;
            LoadBody();
        } else {
            Status = 2;
            LoadCount = 0;
            ImportBody(Data);
            NodeLoaded();
            if (Parent != null) {
                Parent.ChildLoaded(Id);
            } else {
                Layer.AdjustTreeListen.AdjustTree_NodeLoadCompleted(Id);
                CUpdateData UpdateData = new CUpdateData();
                UpdateData.AddNodes.add(this);
                Layer.AdjustTreeListen.AdjustTree_UpdateDrawNodes(UpdateData);
                Layer.SendUpdateData(UpdateData);
                dorlavex.common.Utility.WriteLogToConsole("LoadBodyCallback", String.format(Locale.ENGLISH, "DelNodeIds: %s, AddNodes Count: %s", UpdateData.DelNodeIds.toString(), UpdateData.AddNodes.toString()));
            }
        }
    }

    /**
     * Maps each raw URL through the layer's URL provider, keeping the order so entries still pair
     * with the Types list.
     */
    private ArrayList<String> GetUrlsFromUrlProvider(List<String> Urls) {
        ArrayList<String> rtn = new ArrayList<>();
        for (int i = 0; i < Urls.size(); i++) {
            rtn.add(Layer.UrlProvider.ProvideUrl(Urls.get(i)));
        }
        return rtn;
    }

    protected abstract void CollectBodyDataUrl(List<String> Urls, List<CFileLoader.FILELOADER_DATA> Types);

    protected abstract void ImportBody(Object Data);

    /**
     * Records the child's completion against this parent, then on a separate thread frees a
     * loading slot under the tree manager's lock. E.g. MaxLoadingCount 4 and NowLoadingCount 4
     * dropping to 3 leaves 1 free, so message 2 is posted to the layer thread.
     */
    protected void ChildLoaded(String Id) {
        Layer.NodeLoadCompleteCmdSet.AddCmd(Id, this);
        CNode node = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (node.Layer.TreeManager) {
                    node.Layer.TreeManager.NowLoadingCount--;
                    if (node.Layer.TreeManager.MaxLoadingCount - node.Layer.TreeManager.NowLoadingCount > 0) {
                        node.Layer.Thread.PostMessage(2, null, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Visible only when IntersectBy8Points returns 4 for the eight box corners; any other result
     * counts as not visible.
     */
    protected boolean IsVisible(Geo3DFrustum Frustum, boolean ConsiderDistance) {
        return (Frustum.IntersectBy8Points(AABox8Points, ConsiderDistance) == 4);
    }

    /**
     * Returns how many nodes in this subtree were collapsed; nodes not yet loaded are skipped.
     */
    protected int AdjustTreeCollapse(Geo3DFrustum Frustum, int Width, int Height, CUpdateData UpdateData) {
        if (Status < 2) {
            return 0;
        }
        int Ret = 0;
        if (this.IsResolutionOk(Frustum, Width, Height)) {
            if (Children.size() > 0) {
                int i;
                // Children still loading were never handed to the draw list, so they are only
                // aborted and dropped.
                if (Status == 3) {
                    for (i = 0; i < Children.size(); i++) {
                        Children.get(i).Abort();
                    }
                    Children.clear();
                    Status = 2;
                } else {
                    // Loaded children are replaced in the draw list by this node: it goes into
                    // AddNodes and every descendant's Id goes into DelNodeIds.
                    List<CNode> Leafs = new ArrayList<>();
                    GetLeafNodes(Leafs);
                    UpdateData.AddNodes.add(this);
                    for (i = 0; i < Leafs.size(); i++) {
                        UpdateData.DelNodeIds.add(Leafs.get(i).Id);
                    }
                    SetAllPosterityUnused();
                    Children.clear();
                }
                AllChildLoaded = false;
                Ret++;
            }
        } else {
            // Recursion only goes into loaded nodes and stops at the first null child.
            if (Status == 2 && Children.size() > 0) {
                for (int i = 0; i < Children.size(); i++) {
                    if (Children.get(i) == null) {
                        break;
                    } else {
                        Ret += Children.get(i).AdjustTreeCollapse(Frustum, Width, Height, UpdateData);
                    }
                }
            }
        }
        return Ret;
    }

    /**
     * Collects every descendant, not only leaves, each child after its own descendants; the return
     * value counts entries already in the list too.
     */
    protected int GetLeafNodes(List<CNode> Leafs) {
        if (Children.size() > 0) {
            for (int i = 0; i < Children.size(); i++) {
                Children.get(i).GetLeafNodes(Leafs);
                Leafs.add(Children.get(i));
            }
        }
        return Leafs.size();
    }

    /**
     * Aborts descendants deepest first; their Children lists are left as they are.
     */
    protected void SetAllPosterityUnused() {
        if (Children.size() > 0) {
            for (int i = 0; i < Children.size(); i++) {
                Children.get(i).SetAllPosterityUnused();
                Children.get(i).Abort();
            }
        }

    }

    /**
     * Returns how many nodes started loading children in this subtree; nothing happens once the
     * listener reports no remaining node budget.
     */
    protected int AdjustTreeExpand(Geo3DFrustum Frustum, int Width, int Height) {
        int i = this.Status;
        if (Status < 2 || ChildrenId.size() == 0) {
            return 0;
        } else if (Layer.AdjustTreeListen.AdjustTree_NodeRemainingCount() <= 0) {
            return 0;
        }

        int Ret = 0;

        if (Status == 2) {
            if (!this.IsResolutionOk(Frustum, Width, Height)) {
                if (Children.size() > 0) {
                    double[] Distances = new double[Children.size()];
                    int[] Indexs = new int[Children.size()];
                    for (i = 0; i < Children.size(); i++) {
                        Distances[i] = Children.get(i).AABox.Distance(Frustum.Pos);
                        Indexs[i] = i;
                    }
                    double temp;
                    int j, temp1;
                    // Selection sort by distance from the frustum position so nearer children
                    // expand first while the budget lasts, e.g. distances [5, 2, 9] give Indexs
                    // [1, 0, 2].
                    if (Distances.length > 1) {
                        for (i = 0; i < Distances.length - 1; i++) {
                            for (j = i + 1; j < Distances.length; j++) {
                                if (Distances[i] > Distances[j]) {
                                    temp = Distances[i];
                                    Distances[i] = Distances[j];
                                    Distances[j] = temp;
                                    temp1 = Indexs[i];
                                    Indexs[i] = Indexs[j];
                                    Indexs[j] = temp1;
                                }
                            }
                        }
                    }
                    for (i = 0; i < Indexs.length; i++) {
                        Ret += Children.get(Indexs[i]).AdjustTreeExpand(Frustum, Width, Height);
                    }
                } else {
                    if (Status == 2) {
                        if (ChildrenId.size() > 0) {
                            CNode Child;
                            AllChildLoaded = false;
                            for (i = 0; i < ChildrenId.size(); i++) {
                                Child = Layer.NewNode();
                                Child.Id = String.valueOf(ChildrenId.get(i));
                                if (Col > -1) {
                                    // Child ids 1 to 4 name quadrants: id 3 gives index 2, so
                                    // rowIndex 1 and colIndex 0, and a parent at Row 5, Col 7
                                    // yields a child at Row 11, Col 14.
                                    int id = ChildrenId.get(i) - 1;
                                    int rowIndex = id / 2;
                                    int colIndex = id % 2;
                                    Child.Level = Level + 1;
                                    Child.Row = (Row * 2) + rowIndex;
                                    Child.Col = (Col * 2) + colIndex;
                                    // The child draws one quarter of the parent-level texture
                                    // until its own data arrives: scale 0.5 and offsets 0 or 0.5
                                    // by quadrant.
                                    if (Layer.GetType() == LAYER_TYPE.TYPE_TERRAIN) {
                                        Child.TexureScale = 0.5f;
                                        Child.TexureOffsetX = 0.5f * colIndex;
                                        Child.TexureOffsetY = 0.5f * rowIndex;
                                        Child.TexureSrcId = Level;
                                    }
                                } else {
                                    // Non-grid children take the next level only when the parent's
                                    // level is known; their row is the numeric child id.
                                    Child.Level = Level > -1 ? Level + 1 : -1;
                                    Child.Row = Integer.parseInt(Child.Id);
                                    Child.Col = -1;
                                }
                                Child.ParentId = Id;
                                Child.Parent = this;
                                Children.add(Child);
                                // Each child's header request starts inside the loop; Status
                                // becomes 3 only after all of them are issued.
                                Child.LoadHeader();
                            }
                            Status = 3;
                            Ret++;
                        }
                    }
                }
            }
        }
        return Ret;
    }

    protected abstract void ImportFromParentGUI();

    protected boolean IsNodeDataOk() {
        return true;
    }

    protected boolean IsRootNode() {
        // True only when level, row and col all match the layer's root coordinates.
        return (Level == Layer.RootLevel && Row == Layer.RootRow && Col == Layer.RootCol);
    }

    protected abstract boolean IsResolutionOk(Geo3DFrustum Frustum, int Width, int Height);

    protected abstract boolean InitDraw(DEVICE Device);

    protected abstract void NodeLoaded();

    protected abstract void DrawNodePostprocessing();

    protected abstract void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, float Scale, Object Data);

    /**
     * Clearing IsAlive makes pending header and body callbacks return early; the bitmap is
     * recycled to release its memory.
     */
    protected void Abort() {
        IsAlive = false;
        if (Image != null) {
            Image.recycle();
            Image = null;
        }
    }

    protected boolean IsAbort() {
        return !IsAlive;
    }

}
