/*
 * Renders a panorama around one center point as six cube faces. Each of six cameras sits at the
 * center looking along a plus or minus x, y or z axis, and each face gets its own square
 * framebuffer and a projection-times-view matrix in DepthMatrixVP. Calls must come in order:
 * InitCamera with a positive far sets the center, SetProperty records the on-screen viewer, and
 * Draw_Surface then rebuilds the face buffers through InitTexture and draws the terrain once per
 * face with that face's texture bound to unit 0. While Center is null or ViewshedFar is not
 * positive, SetProperty, InitTexture and Draw_Surface return at once, and SetNull puts the object
 * back in that state.
 */
package dorlavex.terrain3d;

import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.DEVICE;
import dorlavex.gles.FRAMEBUFFER;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;

class CPanoramaDepthMap	                                //depth map
{
	//////////////////////////////////////////////////////////////////////////////////////////////
	//depth/////////////////////////////////////////////
	CTerrainEngine TerrainEngine;						//pointer of terrain engine
	/**
	 * Guards the six framebuffers: true from InitDepthBuffer until ReleaseDepthBuffer, so clearing
	 * and releasing are skipped when no buffers exist.
	 */
	boolean IsInitBuffer;								//determine if init buffer
	/**
	 * Far distance of each face's projection; SetNull sets it to -1, and any value at or below 0
	 * makes the drawing methods return early.
	 */
	float ViewshedFar;									//panoramic far
	CCamera[] Camera;									//one camera per cube face
	FRAMEBUFFER[] DepthBuffer;							//buffer (one per cube face)
	/**
	 * Per face, projection times a view matrix whose eye is the origin, refilled by every
	 * InitTexture call; index b matches Camera[b] and DepthBuffer[b].
	 */
	Matrix4[] DepthMatrixVP = null;

	Geo3DPoint Center;									//panorama center
	GLCOLOR Color;										//Color
	float Alpha;										//Alpha
	double InputHeight;									//input panoramic height
	boolean Update;

	//buffer property/////////////////////////////////////////////
	int Width ;											//viewport width
	int Height ;										//viewport height
	/**
	 * Filled only by SetProperty; Draw_Surface reads ViewerV and ViewerUp fields, so a rejected or
	 * missing SetProperty leaves them null when drawing starts.
	 */
	Geo3DPoint ViewerPos ;								//camera position
	Geo3DPoint ViewerV ;								//camera view direction
	Geo3DPoint ViewerUp ;								//camera up vector
	double ViewerNear ;									//camera near plane
	double ViewerFar ;									//camera far plane

	//////////////////////////////////////////////////////////////////////////////////////////////
	//method////////////////////////////////////////////
	public CPanoramaDepthMap( CTerrainEngine Engine )
	{
		IsInitBuffer = false;
		ViewshedFar = 0;
		TerrainEngine = null;
		Camera = null;
		DepthBuffer = null;
		Center = null;
		Color = new GLCOLOR(0,1,0,1);
		Alpha = 0;
		InputHeight = 0;
		Update = false;

		//buffer property/////////////////////////////////////////////
		Width = 0;										//viewport width
		Height = 0;										//viewport height
		ViewerPos = null;								//camera position
		ViewerV = null;									//camera view direction
		ViewerUp = null;								//camera up vector
		ViewerNear = 0;									//camera near plane
		ViewerFar = 0;									//camera far plane

		TerrainEngine = Engine;

		// Init allocates the six matrices and cameras here, so these arrays are non-null from
		// construction on, before any InitCamera.
		Init();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	//depth/////////////////////////////////////////////
	private void Init()
	{
		//depth matrix/////////////////////////////////////////////
		DepthMatrixVP = new Matrix4[6];
		for (int i = 0; i < 6; ++i)
		{
			DepthMatrixVP[i] = new Matrix4();
		}

		//camera/////////////////////////////////////////////
		Camera = new CCamera[6];
		for( int i = 0 ; i < 6 ; i++ )
			Camera[i] = new CCamera();

		//up vectors/////////////////////////////////////////////
		Camera[0].SetUp  ( new Geo3DPoint(0.0,0.0,1.0) );
		Camera[1].SetUp  ( new Geo3DPoint(0.0,0.0,1.0) );
		Camera[2].SetUp  ( new Geo3DPoint(0.0,0.0,1.0) );
		Camera[3].SetUp  ( new Geo3DPoint(0.0,0.0,1.0) );
		Camera[4].SetUp  ( new Geo3DPoint(0.0,1.0,0.0) );
		Camera[5].SetUp  ( new Geo3DPoint(0.0,1.0,0.0) );

		//view directions/////////////////////////////////////////////
		Camera[0].SetView( new Geo3DPoint(0.0,1.0,0.0));
		Camera[1].SetView( new Geo3DPoint(0.0,-1.0,0.0));
		Camera[2].SetView( new Geo3DPoint(-1.0,0.0,0.0));
		Camera[3].SetView( new Geo3DPoint(1.0,0.0,0.0));
		Camera[4].SetView( new Geo3DPoint(0.0,0.0,1.0));
		Camera[5].SetView( new Geo3DPoint(0.0,0.0,-1.0));
	}

	void SetHeight( double h )
	{
		InputHeight = h;
	}

	/**
	 * Sets the center first, then the far distance; the one-argument overload alone leaves
	 * ViewshedFar as it was, which is 0 after construction and -1 after SetNull, so nothing is
	 * drawn until a positive far is given.
	 */
	void InitCamera( Geo3DPoint centerPos , float far )
	{
		InitCamera( centerPos );
		ViewshedFar = far;
	}

	void InitCamera( Geo3DPoint centerPos )
	{
		Center = new Geo3DPoint(centerPos);

		Camera[0].SetPos( centerPos );
		Camera[1].SetPos( centerPos );
		Camera[2].SetPos( centerPos );
		Camera[3].SetPos( centerPos );
		Camera[4].SetPos( centerPos );
		Camera[5].SetPos( centerPos );

		// Up and View are assigned the fixed axes again on every call, so each conversion below
		// starts from the same vectors whatever earlier calls left in the cameras.
		Camera[0].SetUp ( new Geo3DPoint(0.0,0.0,1.0));
		Camera[1].SetUp ( new Geo3DPoint(0.0,0.0,1.0));
		Camera[2].SetUp ( new Geo3DPoint(0.0,0.0,1.0));
		Camera[3].SetUp ( new Geo3DPoint(0.0,0.0,1.0));
		Camera[4].SetUp ( new Geo3DPoint(0.0,1.0,0.0));
		Camera[5].SetUp ( new Geo3DPoint(0.0,1.0,0.0));

		Camera[0].SetView( new Geo3DPoint(0.0,1.0,0.0));
		Camera[1].SetView( new Geo3DPoint(0.0,-1.0,0.0));
		Camera[2].SetView( new Geo3DPoint(-1.0,0.0,0.0));
		Camera[3].SetView( new Geo3DPoint(1.0,0.0,0.0));
		Camera[4].SetView( new Geo3DPoint(0.0,0.0,1.0));
		Camera[5].SetView( new Geo3DPoint(0.0,0.0,-1.0));

		// Each camera's position, view and up are passed together to WorldMapToWorldXYZ;
		// InitTexture later builds the face matrices from the View and Up the cameras hold
		// afterwards.
		TerrainEngine.WorldMapToWorldXYZ(Camera[0].Pos, Camera[0].View, Camera[0].Up);
		TerrainEngine.WorldMapToWorldXYZ(Camera[1].Pos, Camera[1].View, Camera[1].Up);
		TerrainEngine.WorldMapToWorldXYZ(Camera[2].Pos, Camera[2].View, Camera[2].Up);
		TerrainEngine.WorldMapToWorldXYZ(Camera[3].Pos, Camera[3].View, Camera[3].Up);
		TerrainEngine.WorldMapToWorldXYZ(Camera[4].Pos, Camera[4].View, Camera[4].Up);
		TerrainEngine.WorldMapToWorldXYZ(Camera[5].Pos, Camera[5].View, Camera[5].Up);
	}

	/**
	 * alpha replaces the stored color's alpha, and that value is the level Draw_Surface fades in
	 * to.
	 */
	void SetColor( GLCOLOR color , float alpha )
	{
			Color = new GLCOLOR(color);
			Color.a = alpha;
	}

	void InitDepthBuffer( DEVICE Device )
	{
		//create buffer (one per cube face)
		if( !IsInitBuffer )
		{
			// level scales a 512 base size: 2.0 gives 1024 by 1024 texels per face, square to
			// match the aspect ratio of 1 used by each face's projection.
			float level = 2.0f;

			DepthBuffer = new FRAMEBUFFER[6];
			DepthBuffer[0] = new FRAMEBUFFER( Device , (int)(level*512) , (int)(level*512) , false );
			DepthBuffer[1] = new FRAMEBUFFER( Device , (int)(level*512) , (int)(level*512) , false );
			DepthBuffer[2] = new FRAMEBUFFER( Device , (int)(level*512) , (int)(level*512) , false );
			DepthBuffer[3] = new FRAMEBUFFER( Device , (int)(level*512) , (int)(level*512) , false );
			DepthBuffer[4] = new FRAMEBUFFER( Device , (int)(level*512) , (int)(level*512) , false );
			DepthBuffer[5] = new FRAMEBUFFER( Device , (int)(512*level) , (int)(512*level) , false );

			IsInitBuffer = true;
		}
	}

	void ClearDepthBuffer( )
	{
		// Each face is bound, cleared to 1.0 in all four channels and unbound in turn, so texels
		// that no geometry reaches read as 1.0.
		if( IsInitBuffer )
		{
			DepthBuffer[0].BeginDraw( );
			DepthBuffer[0].Clear(1.0f,1.0f,1.0f,1.0f);
			DepthBuffer[0].EndDraw( );
			DepthBuffer[1].BeginDraw( );
			DepthBuffer[1].Clear(1.0f,1.0f,1.0f,1.0f);
			DepthBuffer[1].EndDraw( );
			DepthBuffer[2].BeginDraw( );
			DepthBuffer[2].Clear(1.0f,1.0f,1.0f,1.0f);
			DepthBuffer[2].EndDraw( );
			DepthBuffer[3].BeginDraw( );
			DepthBuffer[3].Clear(1.0f,1.0f,1.0f,1.0f);
			DepthBuffer[3].EndDraw( );
			DepthBuffer[4].BeginDraw( );
			DepthBuffer[4].Clear(1.0f,1.0f,1.0f,1.0f);
			DepthBuffer[4].EndDraw( );
			DepthBuffer[5].BeginDraw( );
			DepthBuffer[5].Clear(1.0f,1.0f,1.0f,1.0f);
			DepthBuffer[5].EndDraw( );
		}
	}

	void ReleaseDepthBuffer( )
	{
		if( IsInitBuffer )
		{
			for( int i = 0 ; i < 6 ; i++ )
				DepthBuffer[i].Release();

			// Dropping the array and the flag lets the next InitDepthBuffer create six new
			// framebuffers on the device passed then.
			DepthBuffer = null;

			IsInitBuffer = false;
		}
	}

	void SetProperty(int Width, int Height, Geo3DPoint ViewerPos, Geo3DPoint ViewerV, Geo3DPoint ViewerUp,
					 double ViewerNear, double ViewerFar )
	{
		// Viewer data is ignored until InitCamera has set a center and a positive far, so a call
		// made earlier has no effect and must be repeated.
		if( Center == null )
			return;
		if( ViewshedFar <= 0 )
			return;

		this.Width = Width;
		this.Height = Height;

		// The three points are allocated on first use and reused afterwards; the caller's points
		// are copied into them rather than stored.
		if( this.ViewerPos == null )
			this.ViewerPos = new Geo3DPoint();
		this.ViewerPos.CopyFrom( ViewerPos );

		if( this.ViewerV == null )
			this.ViewerV = new Geo3DPoint();
		this.ViewerV.CopyFrom( ViewerV );

		if( this.ViewerUp == null )
			this.ViewerUp = new Geo3DPoint();
		this.ViewerUp.CopyFrom( ViewerUp );

		this.ViewerNear = ViewerNear;
		this.ViewerFar = ViewerFar;
	}

	void Update()
	{
		Update = true;
	}

	void InitTexture(DEVICE Device)
	{
		if( Center == null )
			return;
		if( ViewshedFar <= 0 )
			return;
		// Buffers are created on the first call only and reused later, but every call clears all
		// six before rebuilding the matrices.
		InitDepthBuffer(Device);

		//clean buffer
		ClearDepthBuffer( );

		for( int b = 0 ; b < 6 ; b++ )
		{
			//init frustum
			Geo3DFrustum Frustum = new Geo3DFrustum();
			Frustum.InitPerspective(90 * DEFINE.DEGTORAD, 1, 1, ViewshedFar);
			Frustum.ResetFrustum(Camera[b].Pos, Camera[b].View, Camera[b].Up);

			Matrix4 WorldMatrix = new Matrix4();
			Matrix4 ViewMatrix = new Matrix4();
			Matrix4 ProjMatrix = new Matrix4();

			WorldMatrix.setIdentity();

			// The eye is the origin and the target is the view direction itself, so the matrix
			// carries only the face's rotation and geometry is placed relative to the eye.
			ViewMatrix.setLookAt((float)0, (float)0, (float)0,
					(float)Camera[b].View.x, (float)Camera[b].View.y, (float)Camera[b].View.z,
					(float)Camera[b].Up.x, (float)Camera[b].Up.y, (float)Camera[b].Up.z);

			// A 90 degree field of view with aspect 1 makes the six faces meet edge to edge and
			// cover every direction around the center; near is fixed at 1.
			ProjMatrix.setPerspective(90,	1, 1, ViewshedFar);

			// set then multiply stores projection times view, the same pair set on the device
			// below.
			DepthMatrixVP[b].set(ProjMatrix);
			DepthMatrixVP[b].multiply(ViewMatrix);

			//update frustum
			Device.SetWorldMatrix(WorldMatrix);
			Device.SetViewMatrix(ViewMatrix);
			Device.SetProjectionMatrix(ProjMatrix);

			DepthBuffer[b].BeginDraw();

			Device.GetWorldMatrix();

			DepthBuffer[b].EndDraw();
		}
	}

	void Draw_Surface(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum )
	{
		if( Center == null )
			return;
		if( ViewshedFar <= 0 )
			return;

		// InitTexture runs on every draw, so the face buffers are cleared and the face matrices
		// rebuilt each time.
		InitTexture( Device );

		// While the engine reports Moving, the fade restarts from zero on each call.
		if( TerrainEngine.Moving )
			Alpha = 0;

		GLCOLOR _color = new GLCOLOR(Color);
		// Each call raises Alpha by one fiftieth of the target and requests a screen update while
		// Alpha is at or below the target; for a target of 1.0 the step is 0.02, so about fifty
		// calls pass before Alpha exceeds 1.0 and the requests stop. With a target of 0 the step
		// is 0, Alpha stays 0 and every call requests an update.
		double _AlphaInreval = _color.a / 50.0f;
		if( Alpha <= _color.a )
		{
			Alpha += _AlphaInreval;
			_color.a = Alpha;

			TerrainEngine.UpdateScreen();
		}

		for (int b = 0; b < 6; b++)
		{
			//init frustum
			Geo3DPoint CameraOffset = new Geo3DPoint();
			CameraOffset.CopyFrom(Camera[b].Pos);
			CameraOffset.Sub(ViewerPos);

			//recover
			{
				Matrix4 _WorldMatrix = new Matrix4();
				Matrix4 _ViewMatrix = new Matrix4();
				Matrix4 _ProjMatrix = new Matrix4();

				_WorldMatrix.setIdentity();

				// The device matrices are replaced by the on-screen viewer's rotation-only view
				// and its perspective from SetProperty, replacing the face matrices InitTexture
				// left on the device; a Height of 0 gives an infinite or NaN aspect because the
				// division is in float.
				_ViewMatrix.setLookAt(0, 0, 0,
						       (float) ViewerV.x, (float) ViewerV.y, (float) ViewerV.z,
						       (float) ViewerUp.x, (float) ViewerUp.y, (float) ViewerUp.z);

				_ProjMatrix.setPerspective(DEFINE.FOV, (float)Width/(float)Height, (float)ViewerNear, (float)ViewerFar);

				Device.SetWorldMatrix(_WorldMatrix);
				Device.SetViewMatrix(_ViewMatrix);
				Device.SetProjectionMatrix(_ProjMatrix);
			}

			//draw layer
			{
				// Each pass binds one face's framebuffer texture to unit 0 and then draws the
				// terrain layer and every normal layer with the caller's WorldMatrix and Frustum,
				// so the terrain is drawn six times per call.
				Device.BindTexture(0, DepthBuffer[b].Texture );

				//draw frame////////////////////////////////////////////
				Device.EnableAlphaBlend( true );
				TERRAINLAYER_DRAW_STATUS Status = new TERRAINLAYER_DRAW_STATUS();
				Status.OutOfBoundary = false;
				Status.UnderGround = false;
				Status.ExportTerrainZBuffer = true;

				TerrainEngine.TerrainLayer.DoDraw(Device , WorldMatrix , Frustum , 1.0f , Status );

				if( TerrainEngine.NormalLayers.size() > 0 )
				{
					for( int i = 0 ; i < TerrainEngine.NormalLayers.size() ; i++ )
						TerrainEngine.NormalLayers.get(i).DoDraw(Device , WorldMatrix , Frustum , 1.0f, Status);
				}
			}
		}

		Update = true;
	}

	void SetNull()
	{
		// Clearing the center and setting a negative far makes every guarded method return early
		// until InitCamera is called again with a positive far; the color goes back to the
		// constructor's value and the buffers are freed.
		Center = null;
		ViewshedFar = -1;
		Color = new GLCOLOR(0, 1, 0, 1);
		ReleaseDepthBuffer();
	}
}
