/*
 * Abstract base for a map layer: it fetches a binary layer header over HTTP, parses it, starts a
 * worker thread, and keeps a map of drawable nodes that the worker's results fill. Load sends the
 * request, and LoadCallback parses the reply through ImportBase and the subclass Import, then
 * calls InitThread, which posts message 1 so the tree manager is built. Each frame DoDraw posts
 * the frustum through PostAdjustMsg and rebuilds the visible node list. Node changes come back as
 * message 3 to UpdateDrawNodes, which then posts message 7 to report load completion.
 * SetFeatureUniforms pushes slice, shadow, light and highlight settings into shader programs.
 */
package dorlavex.terrain3d;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorlavex.common.CFileLoader;
import dorlavex.common.CIUrlProvider;
import dorlavex.common.CMemFile;
import dorlavex.common.CThread;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.gles.CCoordinateConvert;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.serialize.VarStruct;

//Terrain, Image, 3D Entity layer
abstract class CLayer implements CLayerInterface
{
	//serialization
	int ClientDatabaseVersion = 1;
	/**
	 * VersionCheck accepts a header only when its database and layer versions equal these two
	 * values exactly, here 1 and 0.
	 */
	int ClientLayerVersion = 0;
	
	//file loader
	CFileLoader FileLoader;

	//Load completed callback
	CTerrainEngine.LoadCompletedObj LoadCompleteImpl = null;
	
	//parent
	CTerrainEngine TerrainEngine = null;

	//Adjust tree
	CTreeManager TreeManager = null;
	/**
	 * Thread and ThreadCallback cast this listener to CTreeManager, so it must hold one before any
	 * message other than 1 reaches the tree manager.
	 */
	CAdjustTreeListen AdjustTreeListen = null;

	//Basic information	
	String IP = "";			//主機的IPv4位址
	long Port = 0;			//主機的Port
	String LayerName = "";	//圖層名稱
	LAYER_TYPE Type = LAYER_TYPE.NONE;	//圖層型別
	short Ver = 0;			//Database version
	short LayerVer = 0;		//Layer version
	int Epsg = 0;			//此圖層的投影坐標系統
	double Radius = 0;		//地球半徑
	/**
	 * Read only when bit 0 of the header status word is set, and Unload does not reset it, so
	 * otherwise it keeps its earlier value.
	 */
	double EccentricitySquared = 0.0; //地球的偏心率平方
	GeoBoundary Boundary = new GeoBoundary(); //此圖層的經緯度範圍
	
	//Node quadtree
	int RootLevel = 0;				// Root node Level
	int RootRow = 0;				// Root node Row
	int RootCol = 0;				// Root node Column
	/**
	 * Keyed by node Id and written by UpdateDrawNodes; the concurrent map lets
	 * ResetCurrentDrawNodes and Unload iterate it while it is being updated.
	 */
	Map<String, CNode> DrawNodes = new ConcurrentHashMap<String, CNode>();	//存放全部渲染用節點的容器
	/**
	 * Rebuilt only by ResetCurrentDrawNodes, and only when DrawNodeModified is set or the frustum
	 * has changed.
	 */
	List<CNode> CurrentDrawNodes = new ArrayList<CNode>();	//存放目前可視範圍內渲染用節點的容器
	Geo3DFrustum LastFrustum = new Geo3DFrustum();			//上一次渲染的可視範圍
	/**
	 * Recorded at each rebuild, but a screen-size change alone does not trigger one.
	 */
	int LastScreenWidth = 0;
	int LastScreenHeight = 0;
	/**
	 * Set by every UpdateDrawNodes call and cleared after the visible list is rebuilt.
	 */
	boolean DrawNodeModified = false;		//渲染用節點容器是否有更新
	
	//與GUI執行緒溝通
	CPostAdjustMsg PostAdjustMsg = null;	//跟圖磚更新執行緒溝通的物件
	/**
	 * Null before InitThread and after Unload; UpdateDrawNodes returns at once while it is null,
	 * and SetResolutionScale and the Send methods need it set.
	 */
	CThread Thread = null;					//CThread物件
	OpenCompletedCallback LoadCompletedCallback = null;
	/**
	 * Guards the LoadCompletedCallback checks in LoadCallback and UpdateDrawNodes, which run from
	 * different callbacks.
	 */
	Object Lock = new Object();
	
	//Draw
	CCoordinateConvert CoordinateConvert = new CCoordinateConvert(); //座標轉換物件
	boolean Show = true;
	double RootResolution = 0.0;
	float Alpha = 1.0f;			//透明度
	/**
	 * Drawn from the static counter at construction, so the first layer built gets 1, the next 2,
	 * and so on.
	 */
	int SwiftNumber = SN++;		//編號
	
	//Adjust tree
	double ResolutionScale = 1.0;
	/**
	 * These three flags are static, so setting them affects every layer at once.
	 */
	static boolean FreezeAdjust = false;
	static boolean FreezeDrawNode = false;
	static boolean ShowNodeAABox = false; //用此變數控制FreezeDrawNode時是否要顯示節點的AABox
	
	boolean IsWMTS = false;
	
	//NodeLoadCompleteCmdSet
	NodeLoadCompleteCmdSet NodeLoadCompleteCmdSet = new NodeLoadCompleteCmdSet();

	//static Id counter for all layers
	static int SN = 1;

	//Entity selection
	OnClickEntityListener OnClickEntityListener = null;

	//debug
	boolean ShowBoundingVolume = false;
	boolean ShowNodeID = false;
	/**
	 * When false, DoDraw and DoDrawSelectFrame stop posting frustums to the worker.
	 */
	boolean WillAdjustNodeTree = true; //是否要執行視野內的地圖資源管理
	boolean WillDrawNodes = true; //是否要執行渲染
	
	//兩個standard flag (for both 3d entity layer)
	boolean UseLight = false; //是否套用光源
	/**
	 * Null means SetFeatureUniforms falls back to the device's light color.
	 */
	GLCOLOR LightColor = null;
	GLCOLOR LightAmbientColor = new GLCOLOR(0.3f, 0.3f, 0.3f, 1.0f);
	//能見度[0, inf),數值越大越亮
	double Exposure = 1.0;
	//Gamma函數的gamma
	double Gamma = 1.0;
	//高光的光澤度
	double Shininess = 32.0;
	
	//Selected entity highlight information
	//(x, y, z, w) = (R, G, B, Transparency), Transparency = [0, 1]
	GLCOLOR SelectedEntityHighlightColor = new GLCOLOR(0.0f, 1.0f, 0.0f, 1.0f);
	GLCOLOR HoverEntityHighlightColor = new GLCOLOR(1.0f, 1.0f, 0.0f, 1.0f);
	boolean DoEntityHighlightAfterLight = false;
	
	/**
	 * Passed to IsVisible by DoDraw; DoDrawSelectFrame always passes true instead.
	 */
	boolean ConsiderDistance = false;
	
	//URL Provider interface
	CIUrlProvider UrlProvider = CIUrlProvider.Default;
	
	//Test
	boolean ReleaseResourceForTest = false;
	
	/**
	 * Only stores the engine; the layer has no data until Load succeeds.
	 */
	protected CLayer(CTerrainEngine Engine)
	{
		TerrainEngine = Engine;
		
	}//End of CLayer
	
	/**
	 * Always returns true, because the request is asynchronous; success or failure reaches
	 * LoadCompletedCallback later, from LoadCallback or from message 7.
	 */
	protected boolean Load(String IP, long Port, String LayerName, OpenCompletedCallback LoadCompletedCallback)
	{
		Unload();

		this.IP = IP;
		this.Port = Port;
		this.LayerName = LayerName;
		this.LoadCompletedCallback = LoadCompletedCallback;

		// The docname=LAYER parameter selects the header document, and the full URL passes through
		// UrlProvider before the request.
		String FileName = _GetUrl() + "&docname=LAYER";
		
		CLayer layer = this;
		CFileLoader.GetInstance().GetData(true,
				UrlProvider.ProvideUrl(FileName),
				CFileLoader.FILELOADER_DATA.BINARY,
				new CFileLoader.CFileLoaderCallback()
				{
					@Override
					public void FileLoader_Callback(Object Data, Object Obj) {
						layer.LoadCallback((byte[])Data);						
					}
				}, this, true);

		return true;
	}
	
	/**
	 * Builds a plain http URL from IP, Port, the subclass type name and LayerName, concatenated as
	 * given.
	 */
	protected String _GetUrl()
	{
		String strUrl = "http://" + IP + ":" + String.valueOf(Port) + "/oview?type=" + GetTypeName() + "&name=" + LayerName;
		return strUrl;
	}
	
	protected String GetTypeName()
	{
		return GetType().GetTypeName();
	}
	
	/**
	 * Stops the worker thread before releasing nodes. It then releases each node from a snapshot
	 * array, resets the identity and quadtree fields, and calls the Release and Unloaded hooks in
	 * that order.
	 */
	protected void Unload()
	{
		if(Thread != null)
		{
			Thread.DeInit();
			Thread = null;
		}

		CNode[] Nodes = DrawNodes.values().toArray(new CNode[0]);
		for(int i=0; i<Nodes.length; i++)
			Nodes[i].Release();
		
		IP = "";
		Port = 0;
		LayerName = "";
		Type = LAYER_TYPE.NONE;
		Ver = 0;
		Epsg = 0;
		Radius = 0;
		Boundary = new GeoBoundary();
		RootLevel = 0;
		RootRow = 0;
		RootCol = 0;
		DrawNodes.clear();
		CurrentDrawNodes.clear();
		LastFrustum = new Geo3DFrustum();
		Thread = null;
		LoadCompletedCallback = null;
		
		Release();
		
		Unloaded();
	}//End of Unload
	
	void EnableDraw(boolean Enable)
	{
		WillDrawNodes = Enable;
	}
	
	void EnableAdjustNodes(boolean Enable)
	{		
		WillAdjustNodeTree = Enable;

	}//End of EnableAdjustNodes
	
	/**
	 * Per-frame order: post the frustum to the worker, refresh the visible list, draw, then draw
	 * optional bounding volumes.
	 */
	void DoDraw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, float Alpha, Object Obj)	{

		Size dpiScreenSize = TerrainEngine.TerrainView.GetScaledByDpiScreenSize();
		int ScreenWidth = dpiScreenSize.cx;
		int ScreenHeight = dpiScreenSize.cy;
		
		if(!FreezeAdjust && WillAdjustNodeTree)
			if(PostAdjustMsg != null) //PostAdjustMsg 可能尚未被初始化
				PostAdjustMsg.SetMessage(Frustum, ScreenWidth, ScreenHeight);
		
		// The visible list is refreshed unless FreezeDrawNode is set and drawing is disabled at
		// the same time.
		if(!FreezeDrawNode || WillDrawNodes)
		{
			ResetCurrentDrawNodes(Frustum, ScreenWidth, ScreenHeight, ConsiderDistance);
		}
		
		if(WillDrawNodes)
		{
			Draw(Device, WorldMatrix, Frustum, Alpha, Obj);
		}

		if(ShowBoundingVolume)
			DrawBoundingVolume(Device, WorldMatrix, Frustum, ShowNodeID);
		
	}//End of DoDraw
	
	/**
	 * Same pattern as DoDraw, but visibility always considers distance, and the list is refreshed
	 * whenever FreezeDrawNode is off.
	 */
	void DoDrawSelectFrame(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum)
	{
		Size dpiScreenSize = TerrainEngine.TerrainView.GetScaledByDpiScreenSize();
		int ScreenWidth = dpiScreenSize.cx;
		int ScreenHeight = dpiScreenSize.cy;
		
		if(!FreezeAdjust && WillAdjustNodeTree)
			if(PostAdjustMsg != null) //PostAdjustMsg 可能尚未被初始化
				PostAdjustMsg.SetMessage(Frustum, ScreenWidth, ScreenHeight);
			
		if(!FreezeDrawNode)
		{
			ResetCurrentDrawNodes(Frustum, ScreenWidth, ScreenHeight, true);
		}
			
		if(WillDrawNodes)
		{
			DrawSelectFrame(Device, WorldMatrix, Frustum);
		}
		
	}//End of DoDrawSelectFrame
	
	void DoDrawZBuffer(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum)
	{
		if(WillDrawNodes)
			DrawZBuffer(Device, WorldMatrix, Frustum);
		
	}//End of DoDrawZBuffer
	
	/**
	 * Skips work when nothing changed: with a still camera and no node updates, the previous
	 * CurrentDrawNodes is reused. Otherwise it filters every node in DrawNodes through IsVisible
	 * and calls the CurrentDrawNodeUpdated hook.
	 */
	void ResetCurrentDrawNodes(Geo3DFrustum Frustum, int ScreenWidth, int ScreenHeight, boolean ConsiderDistance)
	{
		if(DrawNodeModified || LastFrustum.IsNotEqual(Frustum))
		{
			LastFrustum.CopyFrom(Frustum);
			LastScreenWidth = ScreenWidth;
			LastScreenHeight = ScreenHeight;
			
			CurrentDrawNodes.clear();
			for(Map.Entry<String, CNode> Entry : DrawNodes.entrySet())
				if(Entry.getValue().IsVisible(Frustum, ConsiderDistance))
					CurrentDrawNodes.add(Entry.getValue());			
			
			DrawNodeModified = false;
			
			CurrentDrawNodeUpdated(Frustum);
			
		}//End of if(DrawNodeModified || LastFrustum.IsNotEqual(Frustum))
		
	}//End of ResetCurrentDrawNodes
	
	void ResetCurrentDrawNodes(Geo3DFrustum Frustum, int ScreenWidth, int ScreenHeight)
	{
		ResetCurrentDrawNodes(Frustum, ScreenWidth, ScreenHeight, false);
	}
	
	protected void DrawSelectFrame(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum){}
	
	protected void DrawZBuffer(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum){}

	protected void DrawBoundingVolume(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, boolean ShowID){}
	
	/**
	 * Parses the header in native byte order, then runs subclass Import, then starts the thread
	 * last, so all setup must finish before InitThread. Loaded runs on both success and failure.
	 */
	protected void LoadCallback(byte[] Data)
	{
		boolean Ok = false;
		
		if(Data != null)
		{
			CMemFile MemFile = new CMemFile(ByteOrder.nativeOrder(), Data);
			if(ImportBase(MemFile))
			{
				Import(MemFile);

				FileLoader = CFileLoader.GetInstance();

				if(InitThread()) //建立更新圖磚的子執行緒，所有需要物件初始化的工作都要放在這之前
				{
					CoordinateConvert.SetSphericalRadius(Radius, 1);
					Ok = true;
				}
			}
		}
		
		Loaded();
		
		synchronized(Lock)
		{
			// On failure the callback is told false at once and cleared; on success it stays set
			// until UpdateDrawNodes posts message 7.
			if(!Ok)
			{
				if(LoadCompletedCallback != null)
				{
					LoadCompletedCallback.OpenCompleted(this, Ok);
					LoadCompletedCallback = null;
				}
			}	
		}//End of synchronized

	}//End of LoadCallback
	
	//載入圖層的基本資訊
	protected boolean ImportBase(CMemFile memFile)
	{
		// Header layout: int16 type, status, database version and layer version; int32 EPSG;
		// float64 radius; a float64 eccentricity squared only if status bit 0 is set; float64
		// west, north, east and south; int32 root level, row and column.
		Type = LAYER_TYPE.ValueOf(memFile.ReadInt16());
		int Status = memFile.ReadInt16();
		Ver = memFile.ReadInt16();
		LayerVer = memFile.ReadInt16();
		// On a version mismatch it returns before reading the rest, so the later fields keep their
		// old values.
		if(!VersionCheck(Ver, LayerVer))
			return false;
		Epsg = memFile.ReadInt32();
		Radius = memFile.ReadFloat64();
		if((Status & 1) == 1)
			EccentricitySquared = memFile.ReadFloat64();
		Boundary.west = memFile.ReadFloat64();
		Boundary.north = memFile.ReadFloat64();
		Boundary.east = memFile.ReadFloat64();
		Boundary.south = memFile.ReadFloat64();
		RootLevel = memFile.ReadInt32();
		RootRow = memFile.ReadInt32();
		RootCol = memFile.ReadInt32();
		
		// Fails as well when the server reports a layer type different from the subclass's own.
		return (Type == GetType());
		
	}//End of ImportBase

	boolean VersionCheck(int DatabaseVersion, int LayerVersion)
	{
		return (DatabaseVersion == ClientDatabaseVersion && LayerVersion == ClientLayerVersion);
	}
	
	protected void Loaded(){}

	protected void Unloaded(){}
	
	/**
	 * Creates a thread with two callbacks: Thread handles messages 1, 2, 7 and 8, and
	 * ThreadCallback handles 3 and 4. Posting message 1 with this layer as wParam creates the tree
	 * manager. PostAdjustMsg exists only after that, which is why DoDraw checks it for null.
	 */
	protected boolean InitThread()
	{
		boolean Ret = false;

		CLayer layer = this;
		Thread = TerrainEngine.TerrainView.NewThread
		(
				new CThread.ThreadCallback() {
					@Override
					public void Thread_Callback(int Msg, Object wParam, Object lParam)
					{
						layer.Thread(Msg, wParam, lParam);
					}
				},
        
				new CThread.ThreadCallback() {
					@Override
					public void Thread_Callback(int Msg, Object wParam, Object lParam)
					{
						layer.ThreadCallback(Msg, wParam, lParam);
					}
				}
		);
		
		if(Thread != null)
		{
			Thread.PostMessage(1, this, null);
			PostAdjustMsg = new CPostAdjustMsg(Thread);
			Ret = true;
		}
		
		return Ret;
		
	}//End of InitThread
	 
	/**
	 * Message dispatcher for the first callback; any unknown code goes to the subclass through
	 * TreeManager.Layer.ProcessThreadMsg.
	 */
	protected void Thread(int Msg, Object wParam, Object lParam)
	{
		CTreeManager TreeManager = (CTreeManager)AdjustTreeListen;
		switch(Msg)
		{
		case 1: //init
			CLayer Layer = (CLayer) wParam;
			Layer.TreeManager = new CTreeManager(Layer, 20);
			break;
		case 2: //adjust node tree
			// Pending node-load completion commands run before every tree adjustment.
			NodeLoadCompleteCmdSet.Do();

			// A true wParam means PostAdjustMsg holds a new frustum and screen size; otherwise the
			// tree manager runs with a null frustum and a 0 by 0 size.
			if(wParam != null && (boolean)wParam)
			{
				Geo3DFrustum Frustum = new Geo3DFrustum();
				Size Size = new Size();
				PostAdjustMsg.GetMessage(Frustum, Size);
				TreeManager.Do(Frustum, Size.cx, Size.cy);
				
				dorlavex.common.Utility.WriteLogToConsole("FRUSTUM ADJUSTED", GetType().GetTypeName());
				
			}else
				TreeManager.Do(null, 0, 0);
			
			break;	
		case 8: //resolution scale
			TreeManager.SetResolutionScale((double)wParam);
			break;
		// Delivers the result posted by UpdateDrawNodes once, then clears the callback so later
		// updates stop reporting.
		case 7: //load completed
			
			if(LoadCompletedCallback != null)
				LoadCompletedCallback.OpenCompleted(this, (boolean)wParam);
			
			LoadCompletedCallback = null;
			
			break;
		default:
			TreeManager.Layer.ProcessThreadMsg(Msg, wParam, lParam);
			break;
		}
		
	}//End of Thread
	
	/**
	 * Dispatcher for the second callback, which receives the end-of-adjust and node-update
	 * messages.
	 */
	protected void ThreadCallback(int Msg, Object wParam, Object lParam)
	{
		CTreeManager TreeManager = (CTreeManager)AdjustTreeListen;
		switch(Msg)
		{
		case 4: //end adjust
			// Hands the adjust-completed flag back to PostAdjustMsg.
			PostAdjustMsg.AutoSendMessage((boolean)wParam);
			break;
		case 3: //draw node update
			// A null update still runs UpdateDrawNodes with empty lists, which marks the list
			// dirty and runs the load check. A non-null update with both lists empty is skipped
			// entirely.
			if(wParam != null)
			{
				CUpdateData UpdateData = (CUpdateData)wParam;

				if(UpdateData.DelNodeIds.size() > 0 || UpdateData.AddNodes.size() > 0)
					UpdateDrawNodes(UpdateData.DelNodeIds, UpdateData.AddNodes);
			
			}else
				UpdateDrawNodes(new ArrayList<String>(), new ArrayList<CNode>());
				
			break;
		default:
			// Before a tree manager is reachable, unknown messages go straight to this layer's own
			// handler.
			if(TreeManager != null)
				TreeManager.Layer.ProcessThreadMsg(Msg, wParam, lParam);
			
			else
				ProcessThreadMsg(Msg, wParam, lParam);
			
			break;
		}
		
	}//End of ThreadCallback
	
	/**
	 * Keeps the value locally and forwards it as message 8 so the tree manager applies it on its
	 * thread.
	 */
	protected void SetResolutionScale(double ResolutionScale)
	{
		this.ResolutionScale = ResolutionScale;
		Thread.PostMessage(8, ResolutionScale, null);
	}
	
	/**
	 * Updates only the local copy, without telling the tree manager.
	 */
	protected void UpdateResolutionScale(double ResolutionScale)
	{
		this.ResolutionScale = ResolutionScale;
	}
	
	/**
	 * The subclass hooks bracket the map changes: PrepareNodeUpdate runs before and NodeUpdated
	 * after. Additions are applied before deletions, so an Id found in both lists ends up removed
	 * and released.
	 */
	protected void UpdateDrawNodes(List<String> DelNodeIds, List<CNode> AddNodes)
	{
		if(Thread == null)
			return;

		PrepareNodeUpdate(DelNodeIds, AddNodes);
		
		//--------------------------------
		//Deal with the runtime data
		List<String> ids = new ArrayList<String>();
		int i;
		for(i=0; i<AddNodes.size(); i++)
		{
			AddNodes.get(i).DrawNodePostprocessing();			
			AddNodes.get(i).ImportFromParentGUI();
			DrawNodes.put(AddNodes.get(i).Id, AddNodes.get(i));
			ids.add(AddNodes.get(i).Id);
		}
		
		for(i=0; i<DelNodeIds.size(); i++)
		{
			CNode Node = DrawNodes.get(DelNodeIds.get(i));
			// Ids not present in DrawNodes are ignored.
			if(Node != null)
			{					
				Node.Release();	
				if(DrawNodes.containsKey(DelNodeIds.get(i)))
					DrawNodes.remove(DelNodeIds.get(i));
				else
					dorlavex.common.Utility.WriteLogToConsole("MissedNode", DelNodeIds.get(i));
			}
		}
		//--------------------------------
				
		//Notify layer it about changing of nodes.
		NodeUpdated(DelNodeIds, AddNodes);
		
		DrawNodeModified = true;
		
		// Asks for a repaint only when something actually changed.
		if(DelNodeIds.size() > 0 || AddNodes.size() > 0)
			TerrainEngine.UpdateScreen();//progress updating
		
		synchronized(Lock)
		{			
			if(LoadCompletedCallback != null)
			{
				boolean Ok = false;
				
				// Loading counts as successful only when this update adds exactly one node, and
				// that node sits at the header's root level, row and column.
				if(AddNodes.size() == 1 && AddNodes.get(0).Level == RootLevel && AddNodes.get(0).Row == RootRow && AddNodes.get(0).Col == RootCol)
					Ok = true;
				
				Thread.PostMessage(7, Ok, null);
			}
		}//End of synchronized
	
	}//End of UpdateDrawNodes
	
	/**
	 * Message 4 is routed to ThreadCallback, which forwards the flag to PostAdjustMsg.
	 */
	protected void SendEndAdjust(boolean AdjustCompleted)
	{
		Thread.PostMessage(4, AdjustCompleted, null);
	}
	
	/**
	 * Message 3 is routed to ThreadCallback, which applies the update through UpdateDrawNodes.
	 */
	protected void SendUpdateData(CUpdateData UpdateData)
	{
		Thread.PostMessage(3, UpdateData, null);
	}
	
	/**
	 * True once any node has been added, not when the header has merely been parsed.
	 */
	boolean IsLoad()
	{
		return (DrawNodes.size() > 0);
	}
	
	/**
	 * Called after each rebuild of CurrentDrawNodes, with the frustum that was used for it.
	 */
	abstract void CurrentDrawNodeUpdated(Geo3DFrustum Frustum);
	
	protected abstract void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, float Alpha, Object Obj);
	
	protected abstract LAYER_TYPE GetType();
	
	protected abstract void Import(CMemFile memFile);
	
	protected abstract void InitDraw(DEVICE Device);
	
	protected abstract CNode NewNode();
	
	protected abstract void NodeUpdated(List<String> DelNodeIds, List<CNode> AddNodes);
	
	protected abstract void PrepareNodeUpdate(List<String> DelNodeIds, List<CNode> AddNodes);
	
	protected abstract void ProcessThreadMsg(int Msg, Object wParam, Object lParam);
	
	/**
	 * Hook called by Unload after the nodes are released and the fields reset.
	 */
	void Release(){}
	
	void ClickEntity(int SelectedId, GeoPoint Pos)
	{
		if(OnClickEntityListener != null)
			OnClickEntityListener.OnClick(SelectedId, Pos); //do something after selecting
	}
	
	void SetOnClickEntity(OnClickEntityListener listener)
	{
		OnClickEntityListener = listener;
	}
	
	//-------------------
	//CLayerInterface 介面
	@Override
	public void EnableShow(boolean show)
	{
		Show = show;
	}

	@Override
	public boolean IsShow() 
	{
		return Show;
	}

	@Override
	public String GetName()
	{
		return LayerName;
	}

	@Override
	public String GetUrl() 
	{
		// Returns only host and port, unlike _GetUrl.
		return (IP + ":" + String.valueOf(Port));
	}

	@Override
	public GeoBoundary GetBoundary() 
	{
		// Returns a new GeoBoundary built from the stored one.
		return new GeoBoundary(Boundary);
	}

	@Override
	public String GetIP()
	{
		return IP;
	}

	@Override
	public int GetPort()
	{
		// Narrows the stored long port to int.
		return (int) Port;
	}
	
	@Override
	public float GetAlpha()
	{
		return Alpha;
	}

	@Override
	public void SetAlpha(float alpha)
	{
		Alpha = alpha;
	}
	//-------------------
	
	void SetUrlProvider(CIUrlProvider provider)
	{
		// A null provider falls back to CIUrlProvider.Default, so UrlProvider is never left null
		// here.
		UrlProvider = provider;
		
		if(provider == null)
			UrlProvider = CIUrlProvider.Default;
	}
	
	CIUrlProvider GetUrlProvider()
	{
		return UrlProvider;
	}
	
	/**
	 * Each feature block runs only if the shader enables it, and slice and shadow also need their
	 * key uniform to exist. Parameter can override Slice, Shadow and ShadowMapBegin, which default
	 * to true, true and 0.
	 */
	void SetFeatureUniforms(CTerrainEngine.CEngineShaderProgram ShaderObject, Geo3DFrustum Frustum, VarStruct Parameter)
	{
		CTerrainEngine Engine = TerrainEngine;
		DEVICE Device = TerrainEngine.Device;
		DEVICE.CShaderProgram.UNIFORMS Uniforms = ShaderObject.Uniforms;
		CTerrainEngine.CEngineShaderProgram.ShaderFeature ShaderFeatures = ShaderObject.ShaderFeatures;
		boolean ParameterOpenSlice = true;
		boolean ParameterOpenShadow = true;
		int ParameterShadowMapBegin = 0;
		
		if(Parameter != null)
		{
			if(Parameter.ContainsKey("Slice"))
				ParameterOpenSlice = Parameter.get("Slice").GetBool();
			
			if(Parameter.ContainsKey("Shadow"))
				ParameterOpenShadow = Parameter.get("Shadow").GetBool();
			
			if(Parameter.ContainsKey("ShadowMapBegin"))
				ParameterShadowMapBegin = Parameter.get("ShadowMapBegin").GetInt32();
		}
		
		boolean FeatureLight = ShaderFeatures.Light;
		boolean FeatureSlice = ShaderFeatures.Slice && Uniforms.GetUniformLocation("SliceSpaceDepth") != -1;
		boolean FeatureShadow = ShaderFeatures.Shadow > -1 && Uniforms.GetUniformLocation("HasShadowMap") != -1;
		boolean FeatureEntityHighlight = ShaderFeatures.EntityHighLight;
		
		//Slice
		if(FeatureSlice)
		{
			Uniforms.SetUniform("SliceSpaceDepth", new int[]{ParameterOpenSlice ? Engine.SliceSpaceDepth : 0});
			// The slice origin is sent relative to the camera position Frustum.Pos rather than as
			// an absolute position.
			Uniforms.SetUniform("SliceSpaceOri",
					Engine.SliceSpaceOrigin.x - Frustum.Pos.x,
					Engine.SliceSpaceOrigin.y - Frustum.Pos.y,
					Engine.SliceSpaceOrigin.z - Frustum.Pos.z);
			Uniforms.SetUniform("SliceSpaceBasis1",
					Engine.SliceSpaceBasisFst.x,
					Engine.SliceSpaceBasisFst.y,
					Engine.SliceSpaceBasisFst.z);
			Uniforms.SetUniform("SliceSpaceBasis2",
					Engine.SliceSpaceBasisSec.x,
					Engine.SliceSpaceBasisSec.y,
					Engine.SliceSpaceBasisSec.z);
			Uniforms.SetUniform("SliceSpaceBasis3",
					Engine.SliceSpaceBasisThi.x,
					Engine.SliceSpaceBasisThi.y,
					Engine.SliceSpaceBasisThi.z);
		}
		
		//Shadow
		if(FeatureShadow)
		{
			boolean OpenShadow = Engine.ShowShadow && ParameterOpenShadow;
			Uniforms.SetUniform("HasShadowMap", OpenShadow);
					
			if(OpenShadow)
			{
				Uniforms.SetUniform("ShadowMapResolution", new int[]{Engine.ShadowFrameBufferRes});
				
				// One pass per shadow cascade: with ShadowMapBegin 2 and Shadow 3, the textures go
				// to units 2, 3 and 4. FrustumDistance is read at i+1, so it needs Shadow+1
				// entries.
				for(int i=0; i<ShaderFeatures.Shadow; i++)
				{
					Geo3DFrustum LightFrustum = Engine.LightCameraFrustums[i];
					Device.BindTexture(ParameterShadowMapBegin + i, Engine.ShadowFrameBuffer[i].Texture);
					Uniforms.SetUniformForArray("ShadowMap", i, new int[]{ParameterShadowMapBegin + i});
					Uniforms.SetUniformForArray("LightViewProjs", i, false, LightFrustum.ViewProjMatrix, 0);
					Uniforms.SetUniformForArray("LightView", i, false, LightFrustum.ViewMatrix, 0);
					Uniforms.SetUniformForArray("LightNearFar", i, new float[]{(float)LightFrustum.znear, (float)LightFrustum.zfar});
					Uniforms.SetUniformForArray("LightPosOffset", i, (float)(Frustum.Pos.x - LightFrustum.Pos.x), (float)(Frustum.Pos.y - LightFrustum.Pos.y), (float)(Frustum.Pos.z - LightFrustum.Pos.z));
					Uniforms.SetUniformForArray("FrustumCascadedDistance", i, new float[]{(float)Engine.FrustumDistance[i+1]});
				}
			}
		}
		
		//Light
		if(FeatureLight)
		{
			// The layer's own UseLight can only force lighting on; when false, the device setting
			// decides.
			boolean UseLight = this.UseLight ? true : Device.Light;
			GLCOLOR LightColor = this.LightColor != null ? this.LightColor : Device.LightColor;
			
			if(Uniforms.ContainsUniform("UseLight"))
				Uniforms.SetUniform("UseLight", UseLight);

			if(Uniforms.ContainsUniform("LightColor"))
				Uniforms.SetUniform("LightColor", new float[]{LightColor.r, LightColor.g, LightColor.b});

			if(Uniforms.ContainsUniform("LightDirection"))
				Uniforms.SetUniform("LightDirection", Device.LightDirection.x, Device.LightDirection.y, Device.LightDirection.z);

			if(Uniforms.ContainsUniform("LightAmbientColor"))
				Uniforms.SetUniform("LightAmbientColor", new float[]{LightAmbientColor.r, LightAmbientColor.g, LightAmbientColor.b});
			
			if(Uniforms.ContainsUniform("Gamma"))
				Uniforms.SetUniform("Gamma", new double[]{Gamma});
			
			if(Uniforms.ContainsUniform("Exposure"))
				Uniforms.SetUniform("Exposure", new double[]{Exposure});
			
			if(Uniforms.ContainsUniform("Shininess"))
				Uniforms.SetUniform("Shininess", new double[]{Shininess});
		}

		//EntityHighlight
		if(FeatureEntityHighlight)
		{
			if(Uniforms.ContainsUniform("SelectedEntityHighlightColor"))
				Uniforms.SetUniform("SelectedEntityHighlightColor", new float[]{SelectedEntityHighlightColor.r, SelectedEntityHighlightColor.g, SelectedEntityHighlightColor.b, SelectedEntityHighlightColor.a});
			
			if(Uniforms.ContainsUniform("HoverEntityHighlightColor"))
				Uniforms.SetUniform("HoverEntityHighlightColor", new float[]{HoverEntityHighlightColor.r, HoverEntityHighlightColor.g, HoverEntityHighlightColor.b, HoverEntityHighlightColor.a});

			if(Uniforms.ContainsUniform("DoEntityHighlightAfterLight"))
				Uniforms.SetUniform("DoEntityHighlightAfterLight", DoEntityHighlightAfterLight);
		}
		
	}//End of SetFeatureUniforms
	
	/**
	 * Turns off only slicing and the shadow flag; light and highlight uniforms keep their last
	 * values. Here shadow needs a count above 0, while SetFeatureUniforms accepts 0 as well.
	 */
	void ResetFeatureUniforms(CTerrainEngine.CEngineShaderProgram ShaderObject)
	{
		DEVICE.CShaderProgram.UNIFORMS Uniforms = ShaderObject.Uniforms;
		CTerrainEngine.CEngineShaderProgram.ShaderFeature ShaderFeatures = ShaderObject.ShaderFeatures;
		boolean FeatureLight = ShaderFeatures.Light;
		boolean FeatureSlice = ShaderFeatures.Slice && Uniforms.ContainsUniform("SliceSpaceDepth");
		boolean FeatureShadow = ShaderFeatures.Shadow > 0 && Uniforms.ContainsUniform("HasShadowMap");
		
		if(FeatureSlice)
			Uniforms.SetUniform("SliceSpaceDepth", new int[]{0});
		
		if(FeatureShadow)
			Uniforms.SetUniform("HasShadowMap", false);
	}
	
}//End of class CLayer
