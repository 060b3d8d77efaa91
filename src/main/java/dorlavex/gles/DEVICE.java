/*
 * Wraps an OpenGL ES 3.0 context as a rendering device. It creates buffers, textures and shader
 * programs, and holds reference-counted resources it has been handed. It keeps two kinds of render
 * state: values that shader code reads later (texture stage ops, light, alpha test, point sprites,
 * select indices), and depth, blend, cull, stencil and viewport settings that it applies to GL at
 * once. A frame is drawn by BeginScene into a lazily created off-screen framebuffer, then EndScene
 * and Present, which blits that frame, scaled by the resolution factor, onto the default
 * framebuffer. Every Draw* call relies on a shader made current through CShaderProgram.UseProgram,
 * and Init must run with a current GL context before any creation call.
 */
package dorlavex.gles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorlavex.common.CFileLoader;
import dorlavex.common.RawBitmap;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DPoint;

/**
 * Many setters below only store a value for shader code to read; only the methods that call GLES30
 * change GL state directly, so check which kind a setter is before relying on it.
 */
public class DEVICE
{
	public static boolean FreezeNode = false;
	/**
	 * Cache of per-program, per-FVF attribute layouts that AdjustVertexAttribPointer falls back to
	 * when a buffer's own cached layout is missing or stale.
	 */
	protected CVertexFVFInfoSet VertexFVFInfoSet = new CVertexFVFInfoSet();
	/**
	 * One flag per vertex attribute location, sized in Init from GL_MAX_VERTEX_ATTRIBS, so
	 * DisableAllVertexAttrib only touches locations this device enabled.
	 */
	protected boolean[] AttribEnableStatus = null;
	protected boolean IsInitShader = false;

	/**
	 * Buffers set through SetStreamSource and SetIndices; the device holds one reference on each,
	 * and DeInit releases them.
	 */
	protected VERTEXBUFFER pVertexBuffer = null;
	protected INDEXBUFFER pIndexBuffer  = null;
	/**
	 * Textures per stage set through SetTexture; the array is sized MaxTextureUnits by
	 * InitDefaultValue, but SetTexture and GetTexture limit stage indices to 0..3.
	 */
	public TEXTURE pTexture[];
	/**
	 * Texture last bound to each unit by BindTexture or BindTexture_External_OES; stored without
	 * taking a reference.
	 */
	protected TEXTURE[] BindingTexture;
	/**
	 * Per texture unit values written by SetTextureSelectIndex; all start at 0 in
	 * InitDefaultValue.
	 */
	protected int[] TextureSelectIndex;
	/**
	 * Per texture unit UV offset and scale set by SetTerrainTexture; offsets default to 0 and
	 * scales to 1, which leaves the mapping unchanged.
	 */
	protected float[] TpUOffset;
	protected float[] TpVOffset;
	protected float[] TpUScale;
	protected float[] TpVScale;
	/**
	 * A 1x1 RGBA texture created in InitDefaultValue; BindTexture binds it in place of null so a
	 * sampler unit always has a texture.
	 */
	public TEXTURE EmptyTexture = null;
	protected Rect SelectRect = null;
	/**
	 * Objects registered through SetSelectObject; WriteIndex is the list size after the last
	 * addition, which makes it a one-based position in this list.
	 */
	protected ArrayList<Object> SelectBuffer=new ArrayList<>();
	/**
	 * Texture currently attached as colour target by SetRenderTarget; the device holds one
	 * reference on it until RestoreRenderTarget releases it.
	 */
	protected TEXTURE pRenderTarget = null;
    /**
     * GL names for the render-target framebuffer and its depth renderbuffer; -1 means not yet
     * generated, which is the condition that triggers creation in SetRenderTarget.
     */
    protected int FrameBuffer[] = {-1} ;
    protected int DepthRenderBuffer[] = {-1} ;

    protected double EarthRadius = 0;
    protected Geo3DPoint EarthNormal = new Geo3DPoint();
    /**
     * Camera vectors copied in by SetCameraState; the Map set and the plain set are stored
     * separately.
     */
    public Geo3DPoint CameraMapPos    = new Geo3DPoint(), CameraMapView = new Geo3DPoint(), CameraMapUp = new Geo3DPoint();
    public Geo3DPoint CameraPos    = new Geo3DPoint(), CameraView = new Geo3DPoint(), CameraUp = new Geo3DPoint();
	public Geo3DPoint VertexOffset = new Geo3DPoint();
	public Matrix4 WorldMatrix = new Matrix4(), ViewMatrix = new Matrix4(), ProjectionMatrix = new Matrix4();
	public boolean IsInitDefaultValue = false;
	/**
	 * Per-stage texture combine state for four stages, which toGLSL translates into shader modes;
	 * every stage is disabled until InitDefaultValue enables stage 0.
	 */
	public int[] ColorOp = {ENUM_TSS_OP.DISABLE, ENUM_TSS_OP.DISABLE, ENUM_TSS_OP.DISABLE, ENUM_TSS_OP.DISABLE};
	public int[] AlphaOp = {ENUM_TSS_OP.DISABLE, ENUM_TSS_OP.DISABLE, ENUM_TSS_OP.DISABLE, ENUM_TSS_OP.DISABLE};
	public int[] ColorArg1 = {ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE};
	public int[] ColorArg2 = {ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE};
	public int[] AlphaArg1 = {ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE};
	public int[] AlphaArg2 = {ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE, ENUM_TSS_ARG.NONE};
	/**
	 * Replaced in InitDefaultValue by an array of MaxTextureUnits cleared colours, though
	 * SetConstColor only accepts stages 0..3.
	 */
	public GLCOLOR[] ConstColor = {new GLCOLOR(), new GLCOLOR(), new GLCOLOR(), new GLCOLOR()};
	public boolean AlphaBlend = false;
	public int LightType = 1;
	protected boolean IsDrawAtmoGround = false;
	/**
	 * Stored blend factors as this package's enum values; InitDefaultValue swaps them to SRCALPHA
	 * / INVSRCALPHA without calling glBlendFunc, so GL only follows after SetAlphaBlend.
	 */
	protected int ScrBlend = ENUM_BLEND.INVSRCALPHA, DstBlend = ENUM_BLEND.SRCALPHA;
	public Rect Viewport = new Rect();
	/**
	 * Scale of the off-screen frames relative to the viewport; CopyOffScreenToDefaultScreenFrame
	 * reads a source rectangle of viewport size times this factor.
	 */
	protected float ResolutionFactor = 1.0f;
	/**
	 * Depth range last accepted by SetZRange.
	 */
	protected float MinZ = 0, MaxZ = 1;
	public boolean Light = false;
	public boolean LightEnh     = false;
	/**
	 * Normalized in the constructor and again in InitDefaultValue; SetLightprototype copies a
	 * direction in without normalizing it.
	 */
	public Geo3DPoint LightDirection = new Geo3DPoint(-1, -1, -1);
	public GLCOLOR    LightColor     = new GLCOLOR(1.0f, 1.0f, 0.9f);
	public boolean WorldSize = false;
	public boolean PointSprite = false;
	public boolean PointSprite_worldsize = false;
	public float PointSpriteSize = 1.0f;
    /**
     * GL name and object of the program made current by UseProgram; every Draw* call dereferences
     * UsingShaderObject, so a program must be set before drawing.
     */
    int UsingShaderProgram = 0;
    CShaderProgram UsingShaderObject = null;
    
    /**
     * Thread id recorded at the end of Init and reset to 0 by DeInit.
     */
    public int ThreadId = 0;
	protected GLViewer Viewer = null;
	public CVertexFVFInfo pVertexFVFInfo = null;
	/**
	 * GL texture name that DeInit deletes when it is positive; -1 marks that there is none.
	 */
	int[] temp_TextureId = {-1};
	public boolean bDrawHeightMap = false;
	
	public boolean TempAlphaBlend = false;
	public boolean TempUseLight = false;
	public boolean WriteZBuffer = false;
	/**
	 * Set by SetSelectObject: the SelectBuffer size after an add, or 0 when a null object is
	 * passed.
	 */
	public int WriteIndex = 0;
	public float ZScale = 1.0f;
	/**
	 * Upper bound for texture unit indices and the size of every per-unit array allocated in
	 * InitDefaultValue; changing it afterwards does not resize those arrays.
	 */
	public int MaxTextureUnits = 16;
	protected boolean DrawViewshedDepth = false;
	protected boolean UseViewshedDepth = false;
	public boolean AlphaTest = false;
	public int AlphaFunc = ENUM_COMPARE_FUN.ALWAYS;
	public float AlphaRef = 0.0f;
	public float LineWidth = 1.0f;
	
	protected int TerrainInfoMode = 0;
	protected float TerrainInfoAlpha = 1.0f;
	protected float ContourInterval = 100;
	protected int TerrainTextureNum = 0;
    protected boolean skinnedMesh = false;
	/**
	 * Twelve bone matrices kept for skinned meshes.
	 */
	protected Matrix4[] arrBoneMat = {new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4(),
			new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4(),
			new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4()};
	public int HighlightOp = 0;
	public int HighlightCondition = 0;
	
	public int SelectOp = 0;
	/**
	 * Entity id, serial number and layer type set by SetSelectIndex, in the same order that
	 * GetSelectIndex reads them back from the red, green and blue channels.
	 */
	public int[] SelectIndex = new int[3];
	Paint paint = null;
	protected boolean IsZbufferWithFloatTexture = false;
    /**
     * Framebuffers created lazily at the current viewport size by their Begin* methods; EndDraw
     * and read-back calls expect the matching frame to exist already.
     */
    private FRAMEBUFFER  OffScreenFrame = null        , 
    		             ZBufferFrame = null   ,
    		             ContourLineFrame = null, 
    		             SelectIndexFrame = null, 
    		             SelectLayerFrame = null  ;
    /**
     * True only between a successful Begin call and the matching End call for the select index
     * frame or the select layer frame.
     */
    public boolean DrawSelectIndexMode = false, DrawSelectLayerMode = false;
    
    public boolean UseSurfaceTexture = false;
    /**
     * Set by SetSurfaceTextureTransform, which stores the caller's matrix object itself.
     */
    public Matrix4 SurfaceTextureTransform = new Matrix4();
    
	/**
	 * Only stores the viewer and normalizes the default light direction; no GL work happens until
	 * Init.
	 */
	public DEVICE(GLViewer Viewer)
	{
		this.Viewer = Viewer;
		this. LightDirection.Normalize();
	}

    public static long GetCurrentAllocatedByteLength()
    {
        return 0 ;
    }
	// Maps a texture stage operation and its arguments to the shader's texture mode
	public static int toGLSL(int Op, int Arg1, int Arg2)
	{
		// Result codes: 0 disabled, 1 constant factor, 2 diffuse, 3 texture, and 4 to 6 for the
		// three MODULATE pairs. MODULATE ignores argument order, so TEXTURE with DIFFUSE and
		// DIFFUSE with TEXTURE both give 6. Any combination not listed, such as MODULATE of
		// TEXTURE with TEXTURE, falls through to 0.
		int Ret=0;
		if(Op==ENUM_TSS_OP.DISABLE)Ret= 0;
		else if(Op==ENUM_TSS_OP.SELECTARG1)
		{
			if(Arg1==ENUM_TSS_ARG.TFACTOR)Ret=1;
			else if(Arg1==ENUM_TSS_ARG.DIFFUSE)Ret=2;
			else if(Arg1==ENUM_TSS_ARG.TEXTURE)Ret=3;
		}
		else if(Op==ENUM_TSS_OP.SELECTARG2)
		{
			if(Arg2==ENUM_TSS_ARG.TFACTOR)Ret=1;
			else if(Arg2==ENUM_TSS_ARG.DIFFUSE)Ret=2;
			else if(Arg2==ENUM_TSS_ARG.TEXTURE)Ret=3;
		}
		else if(Op==ENUM_TSS_OP.MODULATE)
		{
			if((Arg1==ENUM_TSS_ARG.TFACTOR && Arg2==ENUM_TSS_ARG.DIFFUSE)||
			   (Arg1==ENUM_TSS_ARG.DIFFUSE && Arg2==ENUM_TSS_ARG.TFACTOR))
				Ret=4;
			else if((Arg1==ENUM_TSS_ARG.TFACTOR && Arg2==ENUM_TSS_ARG.TEXTURE)||
				    (Arg1==ENUM_TSS_ARG.TEXTURE && Arg2==ENUM_TSS_ARG.TFACTOR))
				    Ret=5;
			else if((Arg1==ENUM_TSS_ARG.DIFFUSE && Arg2==ENUM_TSS_ARG.TEXTURE)||
				    (Arg1==ENUM_TSS_ARG.TEXTURE && Arg2==ENUM_TSS_ARG.DIFFUSE))
				    Ret=6;
		}
		return Ret;
	}
	
	/**
	 * Delegates to the viewer given to the constructor.
	 */
	public CFileLoader GetFileLoader()
	{
		return Viewer.FileLoader;
	}
	
	/**
	 * Releases GL resources when the device is collected, after the superclass finalizer runs;
	 * DeInit returns early when Init never completed.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		DeInit();
	}
	
	/**
	 * Builds the default stage setup: stage 0 passes diffuse through for colour and alpha, and
	 * stages 1 to 3 are disabled. It creates EmptyTexture through CreateTexture, so it needs a
	 * current GL context. It then allocates every per-unit array at MaxTextureUnits entries, with
	 * zero offsets and unit scales. IsInitDefaultValue is set last, so IsInit stays false if
	 * anything before it throws.
	 */
	protected void InitDefaultValue()
	{
		AlphaOp[0] = ColorOp[0] = ENUM_TSS_OP.SELECTARG1;
		AlphaOp[3] = ColorOp[3] = ENUM_TSS_OP.DISABLE;
		AlphaOp[2] = ColorOp[2] = ENUM_TSS_OP.DISABLE;
		AlphaOp[1] = ColorOp[1] = ENUM_TSS_OP.DISABLE;
	
		AlphaArg1[3] = ColorArg1[3] = ENUM_TSS_ARG.DIFFUSE;
		AlphaArg1[2] = ColorArg1[2] = ENUM_TSS_ARG.DIFFUSE;
		AlphaArg1[1] = ColorArg1[1] = ENUM_TSS_ARG.DIFFUSE;
		AlphaArg1[0] = ColorArg1[0] = ENUM_TSS_ARG.DIFFUSE;
		
		AlphaArg2[3] = ColorArg2[3] = ENUM_TSS_ARG.DIFFUSE;
		AlphaArg2[2] = ColorArg2[2] = ENUM_TSS_ARG.DIFFUSE;
		AlphaArg2[1] = ColorArg2[1] = ENUM_TSS_ARG.DIFFUSE;
		AlphaArg2[0] = ColorArg2[0] = ENUM_TSS_ARG.DIFFUSE;
		
		ScrBlend = ENUM_BLEND.SRCALPHA;
		DstBlend = ENUM_BLEND.INVSRCALPHA;
		
		ConstColor[0].Clear();
		ConstColor[1].Clear();
		ConstColor[2].Clear();
		ConstColor[3].Clear();
		
		Light = false;
		LightDirection.CopyFrom(-1, -1, -1);
		LightDirection.Normalize();
		LightColor.CopyFrom(1.0f, 1.0f, 0.9f, 1.0f);
		
		PointSprite = false;
		PointSprite_worldsize = false;
		PointSpriteSize = 1.0f;
		MinZ = 0.0f;
		MaxZ = 1.0f;
		// Uploaded with a null buffer, so GL allocates the 1x1 storage without defined contents.
		EmptyTexture = CreateTexture(ENUM_TEXTURE_FORMAT.RGBA, 1, 1);
		BindingTexture = new TEXTURE[MaxTextureUnits];
		pTexture = new TEXTURE[MaxTextureUnits];
		TextureSelectIndex = new int[MaxTextureUnits];
		TpUOffset = new float[MaxTextureUnits]; 
		TpVOffset = new float[MaxTextureUnits];
		TpUScale  = new float[MaxTextureUnits]; 
		TpVScale  = new float[MaxTextureUnits];
		// Replaces the four-entry array with one entry per texture unit; the entries are fresh
		// GLCOLOR objects and do not carry over earlier values.
		ConstColor = new GLCOLOR[MaxTextureUnits];
		for (int i = 0; i < MaxTextureUnits; ++i)
		{
			TextureSelectIndex[i] = 0;
			pTexture[i] = null;
			TpUOffset[i] =
			TpVOffset[i] = 0.0f;
			TpUScale[i] = TpVScale[i] = 1.0f;
			ConstColor[i] = new GLCOLOR();
		}
		IsInitDefaultValue = true;
	}
	
	/**
	 * Reuses the layout cached on a buffer only while it was built for the same program and FVF.
	 * Example: a buffer drawn with program 5 and later with program 7 has its program-5 layout
	 * released and gets the program-7 layout from VertexFVFInfoSet. A null input always goes to
	 * the set.
	 */
	protected CVertexFVFInfo AdjustVertexAttribPointer(int program, int FVF, CVertexFVFInfo pVertexFVFInfo)
	{
		if (pVertexFVFInfo != null) 
		{
			if (pVertexFVFInfo.program != program || pVertexFVFInfo.FVF != FVF)
			{
				pVertexFVFInfo.Release();
				pVertexFVFInfo = null;
			}
		}
	
		return pVertexFVFInfo == null ? VertexFVFInfoSet.GetVertexFVFInfo(program, FVF) : pVertexFVFInfo;
	}

	/**
	 * Needs a current GL context. It sizes the attribute flags, marks shaders initialized, applies
	 * defaults and resets all three matrices to identity. It then fits the viewport to the viewer
	 * and turns depth test and depth writes on, with range 0..1 and LESSEQUAL. Front faces are
	 * counter-clockwise and culling is off. Always returns true.
	 */
	public boolean Init(Context context)
	{
        int[] MaxVertexAttribs = new int[1];
		GLES30.glGetIntegerv(GLES30.GL_MAX_VERTEX_ATTRIBS, MaxVertexAttribs, 0);
		// Attribute locations index this array directly, so a location at or above
		// GL_MAX_VERTEX_ATTRIBS cannot be recorded.
		AttribEnableStatus = new boolean[MaxVertexAttribs[0]];

		String strSupportedExtension = Utility.getSupportedExtension();
		
		strSupportedExtension.contains("GL_OES_EGL_image_external_essl3");
		IsInitShader = true;
		InitDefaultValue();
		WorldMatrix.setIdentity();
		ViewMatrix.setIdentity();
		ProjectionMatrix.setIdentity();
		// Also records the viewport, which the lazily created frames later use for their size.
		SetViewport(new Rect(0, 0, Viewer.getWidth(), Viewer.getHeight()));
		EnableDepthTest(true);
		EnableDepthWritable(true);
		SetZRange(0, 1);
		SetDepthFunc(ENUM_COMPARE_FUN.LESSEQUAL);
		GLES30.glFrontFace(GLES30.GL_CCW);
		SetCullType(ENUM_CULL_TYPE.NONE);
		// Records the calling thread so GetDeviceThreadId can report which thread set up the
		// device.
		ThreadId = dorlavex.common.Utility.GetCurrentThreadId();
		return true;
	}

	/**
	 * Drops the references and GL names the device owns directly: current buffers, the cached FVF
	 * layout, the render target, the first four stage textures, the render-target framebuffer and
	 * renderbuffer, and the temporary texture. Program bookkeeping is cleared, so the next draw
	 * needs UseProgram again. Does nothing unless IsInit is true.
	 */
	public void DeInit()
	{
		if (!IsInit())
			return;
		if (pVertexBuffer != null)
		{
			pVertexBuffer.Release();
			pVertexBuffer = null;
		}
		if (pIndexBuffer != null)
		{
			pIndexBuffer.Release();
			pIndexBuffer = null;
		}
		
		if (pVertexFVFInfo != null)
		{
			pVertexFVFInfo.Release();
			pVertexFVFInfo = null;
		}

		if (pRenderTarget != null)
		{
			pRenderTarget.Release();
			pRenderTarget = null;
		}
		for (int i = 0; i < 4; ++i)
		{
			if (pTexture[i] != null)
			{
				pTexture[i].Release();
				pTexture[i] = null;
			}
		}
		// Names are deleted only when positive, since glGen* never hands out 0.
		if (FrameBuffer[0] > 0)
			GLES30.glDeleteFramebuffers(1, FrameBuffer, 0);
		if (DepthRenderBuffer[0] > 0)
			GLES30.glDeleteRenderbuffers(1, DepthRenderBuffer, 0);
		FrameBuffer[0] = DepthRenderBuffer[0] = 0;
		if (temp_TextureId[0] > 0)
		{
			GLES30.glDeleteTextures(1, temp_TextureId, 0);
			temp_TextureId[0] = -1;
		}
		UsingShaderProgram = 0;
		UsingShaderObject = null;
		ThreadId = 0;
	}
	
	/**
	 * True only after Init has set the shader flag and InitDefaultValue has completed.
	 */
	public boolean IsInit()
	{
		return IsInitShader && IsInitDefaultValue;
	}
	public VERTEXBUFFER CreateVertexBuffer(int Usage, int FVF, byte[] Data)
	{
		return CreateVertexBuffer(Usage, FVF, Data, ByteOrder.nativeOrder());
	}
	/**
	 * Generates a GL buffer and wraps it with one reference owned by the caller. With Data null
	 * the buffer is returned empty. If SetData rejects the bytes, the reference is released and
	 * null is returned, so callers must check for null.
	 */
	public VERTEXBUFFER CreateVertexBuffer(int Usage, int FVF, byte[] Data, ByteOrder DataByteOrder)
	{
		VERTEXBUFFER pRet = null;
        int[] VertexBufferId = {-1};
		GLES30.glGenBuffers(1, VertexBufferId, 0);
		if (VertexBufferId[0] > 0)
		{
			pRet = new VERTEXBUFFER(this, VertexBufferId[0], Usage, FVF);
			pRet.AddRef();
			if (Data != null && !pRet.SetData(Data, DataByteOrder))
			{
				pRet.Release();
				pRet = null;
			}
		}
		return pRet;
	}
	public INDEXBUFFER CreateIndexBuffer(int Usage, Object Data)
	{
		return CreateIndexBuffer(Usage, Data, ByteOrder.nativeOrder());
	}
	/**
	 * Accepts only byte[] or short[] data; anything else, including null, returns null before any
	 * GL call. A short[] is uploaded directly, while a byte[] goes through SetData with the given
	 * byte order. If SetData fails, the new buffer is released and null is returned.
	 */
	public INDEXBUFFER CreateIndexBuffer(int Usage, Object Data, ByteOrder DataByteOrder)
	{
		INDEXBUFFER pRet = null;
        if(!(Data instanceof byte[]) && !(Data instanceof short[])){
            return pRet;
        }
		Utility.glResetErrorCode();
        int[] IndexBufferId = {-1};
		GLES30.glGenBuffers(1, IndexBufferId, 0);
		if (IndexBufferId[0] > 0)
		{
			pRet = new INDEXBUFFER(this, IndexBufferId[0], Usage);
			pRet.AddRef();
			if (Data != null)
			{
				if(Data instanceof byte[]){
                    if (!pRet.SetData((byte[])Data, DataByteOrder))
                    {
                        pRet.Release();
                        pRet = null;
                    }
                }
                else{
                    if (!pRet.SetData((short[])Data))
                    {
                        pRet.Release();
                        pRet = null;
                    }
                }
			}
		}
		return pRet;
	}
	public TEXTURE CreateTexture(int Format, int Width, int Height)
	{
		return CreateTexture(Format, Width, Height, null);
	}
	/**
	 * Creates a 2D texture with clamped edges and linear filtering. Unpack alignment 1 lets rows
	 * of odd byte width be read without padding. It uploads buffer, or allocates storage without
	 * contents when buffer is null. The GL error check decides the outcome: on success the caller
	 * gets a TEXTURE with one reference; otherwise the GL name is deleted and null is returned.
	 */
	public TEXTURE CreateTexture(int Format, int Width, int Height, Buffer buffer)
	{
		TEXTURE pRet = null;
        Utility.glResetErrorCode();
        int[] TextureId = {-1};
		GLES30.glGenTextures(1, TextureId, 0);
		if (TextureId[0] > 0)
		{
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
			// The package format code is converted once and used as both the internal format and
			// the pixel format, with unsigned byte components.
			int format = Utility.TextureFormat_toGL(Format);
			GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
			GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, format, Width, Height, 0, format, GLES30.GL_UNSIGNED_BYTE, buffer);
			
			// Unbinds so later 2D texture calls on the active unit do not accidentally modify this
			// texture.
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
			if (Utility.glIsOk())
			{
				pRet = new TEXTURE(this, TextureId[0], Format, Width, Height);
				pRet.AddRef();
			}
			else 
			{
				GLES30.glDeleteTextures(1, TextureId, 0);
				TextureId[0] = -1;
			}
		}
		return pRet;
	}
	/**
	 * These four overloads wrap TEXTURE constructors taking a Bitmap, RawBitmap, byte array or
	 * string, and hand back one reference the caller must release; unlike the GL-level overloads
	 * they never return null.
	 */
	public TEXTURE CreateTexture(Bitmap image, int Format, boolean AdjustImageSize)
	{
		TEXTURE pRet = new TEXTURE(this, image, Format, AdjustImageSize);
		pRet.AddRef();
		return pRet;
	}
	public TEXTURE CreateTexture(RawBitmap image)
	{
		TEXTURE pRet = new TEXTURE(this, image);
		pRet.AddRef();
		return pRet;
	}
	public TEXTURE CreateTexture(byte[] Binary, int Format, boolean AdjustImageSize)
	{
		TEXTURE pRet = new TEXTURE(this, Binary, Format, AdjustImageSize);
		pRet.AddRef();
		return pRet;
	}
	public TEXTURE CreateTexture(String Url, int Format, boolean AdjustImageSize)
	{
		TEXTURE pRet = new TEXTURE(this, Url, Format, AdjustImageSize);
		pRet.AddRef();
		return pRet;
	}
	/**
	 * Creates an external OES texture and stores a new SurfaceTexture bound to it in Texture[0],
	 * using the array as an out parameter. A null or empty array returns null without touching GL.
	 * Width and height are recorded as 0 and the format as 1.
	 */
	public TEXTURE CreateSurfaceTexture(SurfaceTexture[] Texture)
	{
		if (Texture != null && Texture.length > 0)	
		{
			// create a texture object for the surface
			TEXTURE pRet = null;
            Utility.glResetErrorCode();
            int[] TextureId = {-1};
			GLES30.glGenTextures(1, TextureId, 0);
			if (TextureId[0] > 0)
			{
				GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, TextureId[0]);
				// Can't do mipmapping with an external texture
				GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
				GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
				// Clamp to edge is the only option
				GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
				GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
				if (Utility.glIsOk())
				{
					pRet = new TEXTURE(this, TextureId[0], 1, 0, 0);
					pRet.AddRef();
					Texture[0] = new SurfaceTexture(TextureId[0]);
				}
				else{
					GLES30.glDeleteTextures(1, TextureId, 0);
					TextureId[0] = -1;
				}
			}
			return pRet;
		}
		return null;
	}
	/**
	 * Wraps a FONT with one reference for the caller; the face name and height go straight to the
	 * FONT constructor.
	 */
	public FONT CreateFont(String FaceName, int TextHeight)
	{
		FONT pFont = new FONT(this, FaceName, TextHeight);
		pFont.AddRef();
		return pFont;
	}
	/**
	 * Builds a texture entirely from the options object. Wrap, filters, alignment, formats and
	 * data type go to GL as given, so they must already be GL enums. The buffer is rewound to
	 * position 0 first, because the Android binding reads from the buffer's current position.
	 * Unlike CreateTexture, it activates unit 0 and leaves the new texture bound there, and it
	 * generates mipmaps only when asked.
	 */
	public TEXTURE CreateTextureByOptions(TEXTURE.OPTIONS Options)
	{
		TEXTURE texture = null;
		Buffer Buffer1 = Options.GetBuffer();
		boolean NeedGenerateMipmap = Options.GetGenerateMipmap();
		int Width = Options.GetWidth();
		int Height = Options.GetHeight();
		int FormatOfColorComponents = Options.GetFormatOfColorComponents();
		int FormatOfPixel = Options.GetFormatOfPixel();
		int DataTypeOfPixel = Options.GetDataTypeOfPixel();
		int WrapS = Options.GetWrapS();
		int WrapT = Options.GetWrapT();
		int MagFilter = Options.GetMagFilter();
		int MinFilter = Options.GetMinFilter();
		int Alignment = Options.GetAlignment();
        Utility.glResetErrorCode();
        int[] TextureId = {-1};
		GLES30.glGenTextures(1, TextureId, 0);
		if (TextureId[0] > 0)
		{
			GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
			GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, Alignment);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, WrapS);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, WrapT);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, MagFilter);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, MinFilter);
			if (Buffer1 != null)
			{
				Buffer1.position(0);
				GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, FormatOfColorComponents, Width, Height, 0, FormatOfPixel, DataTypeOfPixel, Buffer1);
			}
			else
			{
				GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, FormatOfColorComponents, Width, Height, 0, FormatOfPixel, DataTypeOfPixel, null);
			}
			if (NeedGenerateMipmap == true)
				GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
			if (Utility.glIsOk())
			{
				// The recorded format is the GL internal format from the options, not a package
				// format code as in the other overloads.
				texture = new TEXTURE(this, TextureId[0], FormatOfColorComponents, Width, Height);
				texture.AddRef();
			}
			else{
				GLES30.glDeleteTextures(1, TextureId, 0);
				TextureId[0] = -1;
			}
		}
		return texture;
	}
	/**
	 * GL storage is always RGBA32F with linear filtering and no initial data, whatever Format
	 * says; Format is only recorded on the TEXTURE.
	 */
	public TEXTURE CreateFloatTexture(int Format, int Width, int Height)
	{
		TEXTURE pRet = null;
        Utility.glResetErrorCode();
        int[] TextureId = {-1};
		GLES30.glGenTextures(1, TextureId, 0);
		if (TextureId[0] > 0)
		{
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
            Utility.TextureFormat_toGL(Format); 
			GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32F,
                    Width, Height, 0, GLES30.GL_RGBA, GLES30.GL_FLOAT, null);

			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
			if (Utility.glIsOk())
			{
				pRet = new TEXTURE(this, TextureId[0], Format, Width, Height);
				pRet.AddRef();
			}
			else 
			{
				GLES30.glDeleteTextures(1, TextureId, 0);
				TextureId[0] = -1;
			}
		}
		return pRet;
	}
	
	/**
	 * Uploads Buffer, which must hold four floats per texel (Width * Height * 4 values, so 64 for
	 * a 4x4 texture); minification is nearest rather than linear.
	 */
	public TEXTURE CreateFloatTexture(int Format, int Width, int Height, float[] Buffer)
	{
		TEXTURE pRet = null;
        Utility.glResetErrorCode();
        int[] TextureId = {-1};
		GLES30.glGenTextures(1, TextureId, 0);
		if (TextureId[0] > 0)
		{
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
            Utility.TextureFormat_toGL(Format);
			GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32F,
					Width, Height, 0, GLES30.GL_RGBA, GLES30.GL_FLOAT, FloatBuffer.wrap(Buffer));
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
			if (Utility.glIsOk())
			{
				pRet = new TEXTURE(this, TextureId[0], Format, Width, Height);
				pRet.AddRef();
			}
			else 
			{
				GLES30.glDeleteTextures(1, TextureId, 0);
				TextureId[0] = -1;
			}
		}
		return pRet;
	}
	
	/**
	 * Creates the same RGBA32F texture with nearest minification and an initial upload as the
	 * four-argument overload.
	 */
	public TEXTURE CreateFloatTexture(int Format, int Width, int Height, float[] Buffer, boolean MultiSampler)
	{
		TEXTURE pRet = null;
        Utility.glResetErrorCode();
        int[] TextureId = {-1};
		GLES30.glGenTextures(1, TextureId, 0);
		if (TextureId[0] > 0)
		{
			
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
            Utility.TextureFormat_toGL(Format);
			GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32F,
                    Width, Height, 0, GLES30.GL_RGBA, GLES30.GL_FLOAT, FloatBuffer.wrap(Buffer));

			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
			if (Utility.glIsOk())
			{
				pRet = new TEXTURE(this, TextureId[0], Format, Width, Height);
				pRet.AddRef();
			}
			else 
			{
				GLES30.glDeleteTextures(1, TextureId, 0);
				TextureId[0] = -1;
			}
		}
		return pRet;
	}
	
	/**
	 * Allocates an RGBA32UI texture without data; integer textures need GL_RGBA_INTEGER with
	 * GL_UNSIGNED_INT as the pixel format and type.
	 */
	public TEXTURE CreateIntTexture(int Format, int Width, int Height)
	{
		TEXTURE pRet = null;
        Utility.glResetErrorCode();
        int[] TextureId = {-1};
		GLES30.glGenTextures(1, TextureId, 0);
		if (TextureId[0] > 0)
		{
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
            Utility.TextureFormat_toGL(Format);
			GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32UI, Width, Height, 0, GLES30.GL_RGBA_INTEGER, GLES30.GL_UNSIGNED_INT, null);

			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
			if (Utility.glIsOk())
			{
				pRet = new TEXTURE(this, TextureId[0], Format, Width, Height);
				pRet.AddRef();
			}
			else 
			{
				GLES30.glDeleteTextures(1, TextureId, 0);
				TextureId[0] = -1;
			}
		}
		return pRet;
	}
	
	/**
	 * Uploads Buffer as four unsigned 32-bit values per texel; the wrapping IntBuffer is rewound
	 * so GL reads from the first element.
	 */
	public TEXTURE CreateIntTexture(int Format, int Width, int Height, int[] Buffer)
	{
		TEXTURE pRet = null;
        Utility.glResetErrorCode();
        int[] TextureId = {-1};
		GLES30.glGenTextures(1, TextureId, 0);
		if (TextureId[0] > 0)
		{
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, TextureId[0]);
            Utility.TextureFormat_toGL(Format);
			GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
			GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
			IntBuffer intBuffer = IntBuffer.wrap(Buffer);
			intBuffer.position(0);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32UI, Width, Height, 0, GLES30.GL_RGBA_INTEGER, GLES30.GL_UNSIGNED_INT, intBuffer);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
			if (Utility.glIsOk())
			{
				pRet = new TEXTURE(this, TextureId[0], Format, Width, Height);
				pRet.AddRef();
			}
			else 
			{
				GLES30.glDeleteTextures(1, TextureId, 0);
				TextureId[0] = -1;
			}
		}
		return pRet;
	}
	
	/**
	 * Takes a reference on the new buffer after releasing the previously held one; passing null
	 * just drops the current buffer.
	 */
	public void SetStreamSource(VERTEXBUFFER pVertexBuffer)
	{
		if (this.pVertexBuffer != null)
			this.pVertexBuffer.Release();
		this.pVertexBuffer = pVertexBuffer;
		if (pVertexBuffer != null)
			pVertexBuffer.AddRef();
	}
	
	public void SetIndices(INDEXBUFFER pIndexBuffer)
	{
		if (this.pIndexBuffer != null)
			this.pIndexBuffer.Release();
		this.pIndexBuffer = pIndexBuffer;
		if (pIndexBuffer != null)
			pIndexBuffer.AddRef();
	}
	/**
	 * Binds the buffer to GL_ARRAY_BUFFER; a null buffer leaves the binding unchanged and raises
	 * an alert instead.
	 */
	public void BindVertexBuffer(VERTEXBUFFER VertexBuffer)
	{
		if (VertexBuffer != null)
			GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, VertexBuffer.VertexBufferId[0]);
		else
			dorlavex.common.Utility.alert("BindVertexBuffer", "VertexBuffer false");
	}
	/**
	 * Binds to GL_ELEMENT_ARRAY_BUFFER; null is ignored silently, leaving the previous index
	 * binding active.
	 */
	public void BindIndiceBuffer(INDEXBUFFER IndiceBuffer)
	{
		if (IndiceBuffer != null)
			GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, IndiceBuffer.IndexBufferId[0]);
	}
	/**
	 * Must run after a program is in use, because the layout is keyed on UsingShaderProgram. The
	 * refreshed layout is stored back on the buffer, so later draws with the same program and FVF
	 * skip the lookup.
	 */
	public void SetupVertexAttribPointerByFVF(VERTEXBUFFER VertexBuffer)
	{
		VertexBuffer.pVertexFVFInfo = AdjustVertexAttribPointer(UsingShaderProgram, VertexBuffer.FVF, VertexBuffer.pVertexFVFInfo);
		Utility.SetupVertexAttribPointer(0, VertexBuffer.pVertexFVFInfo.VertexAttribPointerInfo, VertexBuffer.pVertexFVFInfo.VertexStride, null);
	}
	/**
	 * Reads RGBA bytes from the bound read framebuffer; a 10x10 rect gives 400 bytes. The rect's
	 * left and top are passed as GL's x and y, which count from the bottom-left corner. Returns
	 * null when GL reports an error.
	 */
	public byte[] GetScreenData(Rect rect)
	{	
		byte[] Ret = new byte[rect.width() * rect.height() * 4];
        ByteBuffer Buffer = ByteBuffer.wrap(Ret);
        GLES30.glReadPixels(rect.left, rect.top, rect.width(), rect.height(), GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, Buffer);
		if (!Utility.glIsOk())
			Ret = null;
		return Ret;
	}
	/**
	 * Draws with 16-bit indices after the current shader refreshes its common uniforms.
	 * IndexOffset counts indices, so it is doubled into a byte offset: offset 10 starts 20 bytes
	 * into the bound index buffer.
	 */
	public boolean DrawElements(int Primitive, int IndexOffset, int IndexCount)
	{
		UsingShaderObject.UpdateCommonUniform(Primitive);
		GLES30.glDrawElements(Utility.Primitive_toGL(Primitive), IndexCount, GLES30.GL_UNSIGNED_SHORT, IndexOffset * 2);
		return true;
	}
	/**
	 * The byte offset is IndexOffset times the index size: 4 for GL_UNSIGNED_INT, 1 for
	 * GL_UNSIGNED_BYTE and 2 for anything else. For example, offset 10 with unsigned ints starts
	 * at byte 40.
	 */
	public boolean DrawElements(int Primitive, int IndexOffset, int IndexCount, int IndexType)
	{
		UsingShaderObject.UpdateCommonUniform(Primitive);
		GLES30.glDrawElements(Utility.Primitive_toGL(Primitive), IndexCount, IndexType, IndexOffset * (IndexType == GLES30.GL_UNSIGNED_INT ? 4 : IndexType == GLES30.GL_UNSIGNED_BYTE ? 1 : 2));
		return true;
	}
	/**
	 * VertexOffset is a vertex index, not a byte offset, as glDrawArrays expects.
	 */
	public boolean DrawArrays(int Primitive, int VertexOffset, int VertexCount)
	{
		UsingShaderObject.UpdateCommonUniform(Primitive);
		GLES30.glDrawArrays(Utility.Primitive_toGL(Primitive), VertexOffset, VertexCount);
		return true;
	}
	/**
	 * Instanced form of DrawElements, using the same index-size rule for the byte offset; the
	 * index range is drawn InstancedCount times.
	 */
	public boolean DrawElementsInstanced(int Primitive, int IndexOffset, int IndexCount, int InstancedCount, int IndexType)
	{
		UsingShaderObject.UpdateCommonUniform(Primitive);
		GLES30.glDrawElementsInstanced(Utility.Primitive_toGL(Primitive), IndexCount, IndexType, IndexOffset * (IndexType == GLES30.GL_UNSIGNED_INT ? 4 : IndexType == GLES30.GL_UNSIGNED_BYTE ? 1 : 2), InstancedCount);
		return true;
	}
	public boolean DrawArraysInstanced(int Primitive, int VertexOffset, int VertexCount, int InstancedCount)
	{
		UsingShaderObject.UpdateCommonUniform(Primitive);
		GLES30.glDrawArraysInstanced(Utility.Primitive_toGL(Primitive), VertexOffset, VertexCount, InstancedCount);
		return true;
	}
	/**
	 * Clears the depth frame with red 1.0 and depth 1, so GetZBufferValue returns 1 at a pixel
	 * nothing has been drawn to since the clear.
	 */
	public void ClearZBuffer()
	{
		if (BeginDrawZBuffer())
		{
			GLCOLOR Color = new GLCOLOR(1.0f, 0.0f, 0.0f, 1.0f);
			// clear color, depth and stencil
			Clear(7, Color, 1.0f, 0);
		}
		EndDrawZBuffer();
	}
	/**
	 * Creates the depth frame on first use at the current viewport size; a zero-width or
	 * zero-height viewport returns false before creation.
	 */
	public boolean BeginDrawZBuffer()
	{
		if (Viewport.width() == 0 || Viewport.height() == 0)
			return false;
		if (ZBufferFrame == null)
			ZBufferFrame = new FRAMEBUFFER(this, Viewport.width(), Viewport.height(), true);
		return ZBufferFrame.BeginDraw();
	}
	public void EndDrawZBuffer()
	{
		ZBufferFrame.EndDraw();
	}
	public void ClearOffScreenFrame()
	{
		if (BeginDrawOffScreenFrame())
		{
			Clear(7, new GLCOLOR(), 1.0f, 0);
		}
		EndDrawOffScreenFrame();
	}
    /**
     * Lazily creates the off-screen frame at viewport size and binds it; returns false when the
     * viewport is empty or BeginDraw fails.
     */
    public boolean BeginDrawOffScreenFrame()
	{
		boolean Ret = false;
		if (Viewport.width() == 0 || Viewport.height() == 0) return Ret;
        if (OffScreenFrame == null)
            OffScreenFrame = new FRAMEBUFFER(this, Viewport.width(), Viewport.height(), true, 1.0f, true);
        if (OffScreenFrame.BeginDraw() == true)
		{
			Ret = true;
		}
		return Ret;
    }
    public void EndDrawOffScreenFrame()
    {
        OffScreenFrame.EndDraw();
    }
    /**
     * Blits the off-screen frame's lower-left region, sized viewport times ResolutionFactor, onto
     * the whole default framebuffer with linear filtering. Example: a 1000x800 viewport at factor
     * 0.5 copies the 500x400 source rectangle and stretches it to 1000x800. Only the draw binding
     * is switched to framebuffer 0, so the read side stays as BeginDraw left it.
     */
    public void CopyOffScreenToDefaultScreenFrame()
	{
		final int Back_Frame_Buffer_Index = 0;
		if (OffScreenFrame== null)
			return;
		if(OffScreenFrame.BeginDraw())
		{
			Utility.glResetErrorCode();
			int width = (int) (Viewport.width() * ResolutionFactor);
		    int height = (int) (Viewport.height() * ResolutionFactor);

		    GLES30.glBindFramebuffer (GLES30.GL_DRAW_FRAMEBUFFER, Back_Frame_Buffer_Index);
		    GLES30.glBlitFramebuffer(0, 0, width, height,
		            				 0, 0, Viewport.width(), Viewport.height(),
		                             GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
			Utility.glIsOk();
			OffScreenFrame.EndDraw();
		}
    }

    /**
     * Reads one RGBA float pixel from the depth frame and returns its red component. The y
     * coordinate is flipped because screen points count down from the top while GL rows count up:
     * with a viewport height of 800, point y 10 reads row 789. Requires the depth frame to exist.
     */
    public float GetZBufferValue(GeoPoint point)
	{	
        ZBufferFrame.BeginDraw();
        Buffer pixels = FloatBuffer.allocate(4);
        pixels.position(0);
        GLES30.glReadPixels((int)(point.x), (int)(Viewport.height() - point.y - 1), 1, 1, GLES30.GL_RGBA, GLES30.GL_FLOAT, pixels);
        float Ret = ((FloatBuffer)pixels).get(0);
        ZBufferFrame.EndDraw();
        return Ret;
	}
	/**
	 * Returns the depth frame's bytes as GL wrote them: four 4-byte floats per pixel, rows from
	 * the bottom up. A 100x50 viewport gives 80000 bytes.
	 */
	public byte[] GetZBuffer()
	{	
		ZBufferFrame.BeginDraw();
		int FloatSize = 4;//4 byte
        ByteBuffer pixels = ByteBuffer.allocate(Viewport.width() * Viewport.height() * FloatSize * 4);
		GLES30.glReadPixels(0, 0, Viewport.width(), Viewport.height(), GLES30.GL_RGBA, GLES30.GL_FLOAT, pixels);
		ZBufferFrame.EndDraw();
		return  pixels.array();
	}
    /**
     * Stores the factor and passes it to Mag on each frame among depth, off-screen, select index
     * and contour line that already exists.
     */
    public void SetResolutionFactor(float Factor)
    {
        ResolutionFactor = Factor;
        if (ZBufferFrame != null)
            ZBufferFrame.Mag(Factor);
        if (OffScreenFrame != null)
            OffScreenFrame.Mag(Factor);
        if (SelectIndexFrame != null)
            SelectIndexFrame.Mag(Factor);
		if (ContourLineFrame != null)
			ContourLineFrame.Mag(Factor);
    }
    public float GetResolutionFactor(){ return ResolutionFactor; }

	/**
	 * Applies the viewport to GL and records it only if GL reports no error, so a rejected
	 * rectangle leaves the stored viewport, and the frame sizes derived from it, unchanged.
	 */
	public boolean SetViewport(Rect Viewport)
	{
		boolean Ret = false;
		Utility.glResetErrorCode();
		GLES30.glViewport(Viewport.left, Viewport.top, Viewport.width(), Viewport.height());
		if (Utility.glIsOk())
		{
			this.Viewport.set(Viewport);
			Ret = true;
		}
		return Ret;
	}
	/**
	 * Returns a copy, so callers cannot modify the stored viewport.
	 */
	public Rect GetViewport()
	{
		return new Rect(Viewport);
	}

	/**
	 * Measures text with a single reused Paint whose size and typeface are reset on each call; the
	 * result is the tight glyph bounding box from getTextBounds, not the advance width.
	 */
	public Size GetTextExtent(String Text, String FaceName, int TextHeight)
	{
		if (paint == null)
			paint = new Paint();
		paint.setTextSize(TextHeight);
		paint.setTypeface(Typeface.create(FaceName, Typeface.NORMAL));
		Rect rect = new Rect();
		paint.getTextBounds(Text, 0, Text.length(), rect);
		return new Size(rect.width(), rect.height());
	}
	/**
	 * Redirects drawing into a texture through a framebuffer with a 16-bit depth renderbuffer.
	 * Refuses when the target is null or another target is still set, so RestoreRenderTarget must
	 * come between two targets. An existing depth buffer is reallocated when its size differs from
	 * the target, and both names are generated on first use. Success means the framebuffer is
	 * complete; the device then keeps a reference to the target.
	 */
	public boolean SetRenderTarget(TEXTURE pRenderTarget)
	{
		boolean Ret = false;
		if (pRenderTarget == null || this.pRenderTarget != null)
			return Ret;
		Utility.glResetErrorCode();
		if (DepthRenderBuffer[0] > 0)
		{
			GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, DepthRenderBuffer[0]);
            int[] params = {-1};
            GLES30.glGetRenderbufferParameteriv(GLES30.GL_RENDERBUFFER, GLES30.GL_RENDERBUFFER_WIDTH, params, 0);
            int Width = params[0];
            GLES30.glGetRenderbufferParameteriv(GLES30.GL_RENDERBUFFER, GLES30.GL_RENDERBUFFER_HEIGHT, params, 0);
            int Height = params[0];
			if (Width != pRenderTarget.Width || Height != pRenderTarget.Height)
			{
				Utility.glResetErrorCode();
				GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT16, pRenderTarget.Width, pRenderTarget.Height);
				Utility.glIsOk();
			}
		}
		if (FrameBuffer[0] == -1 && DepthRenderBuffer[0] == -1)
		{
			GLES30.glGenFramebuffers(1, FrameBuffer, 0) ;
			GLES30.glGenRenderbuffers(1, DepthRenderBuffer, 0) ;
			if (FrameBuffer[0] > 0 && DepthRenderBuffer[0] > 0)
			{
				GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, DepthRenderBuffer[0]) ;
				GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT16, pRenderTarget.Width, pRenderTarget.Height);
				GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, FrameBuffer[0]) ;
				GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_RENDERBUFFER, DepthRenderBuffer[0]) ;
			}
		}
		if (FrameBuffer[0] > 0 && DepthRenderBuffer[0] > 0)
		{
			GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, FrameBuffer[0]) ;
			GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, pRenderTarget.TextureId[0], 0) ;
			Ret = GLES30.GL_FRAMEBUFFER_COMPLETE == GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
		} else {
			GLES30.glDeleteFramebuffers(1, FrameBuffer, 0);
			GLES30.glDeleteRenderbuffers(1, DepthRenderBuffer, 0);
			FrameBuffer[0] = DepthRenderBuffer[0] = -1;
		}
		
		if (Ret)
		{
			if (this.pRenderTarget != null)this.pRenderTarget.Release();
			this.pRenderTarget = pRenderTarget;
			if (pRenderTarget != null)pRenderTarget.AddRef();
		}
		return Ret;
	}
    /**
     * Returns {width, height} of the current render target if one is set, otherwise of the viewer.
     */
    public int[] GetFrameSize(){
        if (pRenderTarget != null)return new int[]{pRenderTarget.Width, pRenderTarget.Height};
        return new int[]{Viewer.getWidth(), Viewer.getHeight()};
    }
    /**
     * Reads width*height RGBA bytes from the bound read framebuffer, in GL coordinates with the
     * origin at the bottom-left; returns null when GL reports an error.
     */
    public byte[] ReadFrameBuffer(int x, int y, int width, int height)
	{
		byte[] Ret = new byte[width * height * 4];
		Utility.glResetErrorCode();
		GLES30.glReadPixels(x, y, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, ByteBuffer.wrap(Ret));
		if (!Utility.glIsOk())
			Ret = null;
		return Ret;
	}
	/**
	 * Detaches the texture, returns to the default framebuffer, regenerates the texture's mipmaps
	 * from what was drawn and drops the device's reference. Returns false without any GL work when
	 * no target is set.
	 */
	public boolean RestoreRenderTarget()
	{
		if (pRenderTarget == null)
			return false;
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, FrameBuffer[0]);
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
		pRenderTarget.GenerateMipmap();
		pRenderTarget.Release();
		pRenderTarget = null;
		return Utility.glIsOk();
	}
	/**
	 * Starts a frame by binding the off-screen frame and clearing colour to the default GLCOLOR,
	 * depth to 1 and stencil to 0; each successful BeginScene should be followed by EndScene and
	 * then Present.
	 */
	public boolean BeginScene()
	{
		if(BeginDrawOffScreenFrame())
		{
			Clear(7, new GLCOLOR(), 1.0f, 0);
			return true;
		}
		return false;
	}
	
	public void Flush(){
		GLES30.glFlush();
	}

	public void Finish(){
		GLES30.glFinish();
	}

	// Flags: 1 = color, 2 = depth, 4 = stencil
	public boolean Clear(int Flags, GLCOLOR Color, float Z, int Stencil)
	{
		// Builds the GL mask only from the requested parts, setting each clear value just before
		// use; a Flags value of 0 calls glClear with an empty mask.
		int flags = 0;
		if ((Flags & ENUM_CLS_FLAG.COLOR) != 0)
		{
			GLES30.glClearColor(Color.r, Color.g,
					Color.b, Color.a);
			flags |= GLES30.GL_COLOR_BUFFER_BIT;
		}
		
		if ((Flags & ENUM_CLS_FLAG.ZBUFFER) != 0)
		{
			GLES30.glClearDepthf(Z);
			flags |= GLES30.GL_DEPTH_BUFFER_BIT;
		}
		
		if ((Flags & ENUM_CLS_FLAG.STENCIL) != 0)
		{
			GLES30.glClearStencil(Stencil);
			flags |= GLES30.GL_STENCIL_BUFFER_BIT;
		}
		
		GLES30.glClear(flags);
		return Utility.glIsOk();
	}
	  
	/**
	 * Unbinds the off-screen frame through EndDraw; always returns true.
	 */
	public boolean EndScene()
	{		
		EndDrawOffScreenFrame();
		return true;
	}
	  
	/**
	 * Copies the finished off-screen frame to the screen; always returns true.
	 */
	public boolean Present()
	{
		CopyOffScreenToDefaultScreenFrame();
		return true;
	}
	
	public boolean ColorFill(TEXTURE pTexture, Rect pRect, GLCOLOR Color)
	{
		return false;
	}
	/**
	 * The matrix setters copy into the device's own matrices and the getters return fresh copies,
	 * so neither side shares a Matrix4 with the device.
	 */
	public void SetWorldMatrix(Matrix4 Matrix)
	{
		WorldMatrix.set(Matrix);
	}
	
	public Matrix4 GetWorldMatrix()
	{
		Matrix4 Ret = new Matrix4();
		Ret.set(WorldMatrix);
		return Ret;
	}
	public void SetViewMatrix(Matrix4 Matrix)
	{
		ViewMatrix.set(Matrix);
	}
	
	public Matrix4 GetViewMatrix()
	{
		Matrix4 Ret = new Matrix4();
		Ret.set(ViewMatrix);
		return Ret;
	}
	
	public void SetProjectionMatrix(Matrix4 Matrix)
	{
		ProjectionMatrix.set(Matrix);
	}
	
	public Matrix4 GetProjectionMatrix()
	{
		Matrix4 Ret = new Matrix4();
		Ret.set(ProjectionMatrix);
		return Ret;
	}
	/**
	 * Makes unit Sampler active, binds Texture to its 2D target and leaves that unit active
	 * afterwards. Null binds EmptyTexture, which only exists after InitDefaultValue. Valid units
	 * are 0 to MaxTextureUnits-1; any other value returns false without touching GL.
	 */
	public boolean BindTexture(int Sampler, TEXTURE Texture)
	{
		if (Sampler < 0 ||
			Sampler >= MaxTextureUnits)
			return false;
        Utility.glResetErrorCode();
        TEXTURE pBindingTexture = BindingTexture[Sampler] ;
		BindingTexture[Sampler] = Texture;
		GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + Sampler);
		if (BindingTexture[Sampler] == null)
		{
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, EmptyTexture.GetHandle());
		}
		else
		{
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, BindingTexture[Sampler].GetHandle());
		}
		return Utility.glIsOk();
	}
	/**
	 * Binds EmptyTexture to every unit; the last unit stays active afterwards.
	 */
	public void ClearBindTexture()
	{
		for (int i=0;i<MaxTextureUnits;i++)
			BindTexture(i,null);
	}
	/**
	 * Only stages 0..3 are accepted. The new texture gains a reference before the old one is
	 * released, so passing the texture that is already set keeps it alive.
	 */
	public boolean SetTexture(int Sampler, TEXTURE pTexture)
	{
		if (Sampler < 0 || Sampler >= 4)
			return false;
		TEXTURE pRef = this.pTexture[Sampler];
		this.pTexture[Sampler] = pTexture;
		if (pTexture != null)
			pTexture.AddRef();
		if (pRef != null)
			pRef.Release();
		return true;
	}
	/**
	 * Adds a reference before returning, so the caller must release any non-null result.
	 */
	public TEXTURE GetTexture(int Sampler)
	{
		if (Sampler < 0 || Sampler	>= 4)
			return null;
		if (pTexture[Sampler] != null)
			pTexture[Sampler].AddRef();
		return pTexture[Sampler];
	}
	/**
	 * Like BindTexture, but for GL_TEXTURE_EXTERNAL_OES; null unbinds with name 0 instead of
	 * binding EmptyTexture.
	 */
	public boolean BindTexture_External_OES(int Sampler, TEXTURE Texture)
	{
		if (Sampler < 0 ||
			Sampler >= MaxTextureUnits)
			return false;
        Utility.glResetErrorCode();
        TEXTURE pBindingTexture = BindingTexture[Sampler] ;
		BindingTexture[Sampler] = Texture;
		GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + Sampler);
		if (BindingTexture[Sampler] == null)
		{
			GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		}
		else
		{
			GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, BindingTexture[Sampler].GetHandle());
		}
		return Utility.glIsOk();
	}
    public void SetLightType(int LightType)
	{
		this.LightType = LightType;
	}
	public void EnableDrawAtmoGround(boolean IsDrawAtmoGround)
	{
		this.IsDrawAtmoGround = IsDrawAtmoGround;
	}
	public void EnableScissorTest(boolean Enable)
	{
		if (Enable)GLES30.glEnable(GLES30.GL_SCISSOR_TEST);
		else	  GLES30.glDisable(GLES30.GL_SCISSOR_TEST);
	}
	/**
	 * Left and Bottom follow GL window coordinates, counted from the lower-left corner.
	 */
	public boolean SetScissor(int Left, int Bottom, int Width, int Height)
	{
		GLES30.glScissor(Left, Bottom, Width, Height);
		return true;
	}
	/**
	 * The values are stored only when GL reports no error after glDepthRangef.
	 */
	public boolean SetZRange(float MinZ, float MaxZ)
	{
		boolean Ret = false;
		GLES30.glDepthRangef(MinZ, MaxZ);
		if (Utility.glIsOk())
		{
			this.MinZ = MinZ;
			this.MaxZ = MaxZ;
			Ret = true;
		}
		return Ret;
	}
	/**
	 * Returns {MinZ, MaxZ} as last accepted by SetZRange.
	 */
	public float[] GetZRange()
	{
		return new float[]{MinZ, MaxZ};
	}
	public void SetZScale(float ZScale){
		this.ZScale = ZScale;
	}
	public float GetZScale(){
		return this.ZScale;
	}
	public boolean IsEnableDrawHeightMap() { return bDrawHeightMap ; }
	public void EnableDepthTest(boolean Enable)
	{
		if(Enable)	GLES30.glEnable(GLES30.GL_DEPTH_TEST);
		else		GLES30.glDisable(GLES30.GL_DEPTH_TEST);
	}
	
	/**
	 * Queries GL directly rather than a stored flag, so it also reflects changes made outside this
	 * class.
	 */
	public boolean IsEnableDepthTest()
	{
		return GLES30.glIsEnabled(GLES30.GL_DEPTH_TEST);
	}
	
	public void EnableDepthWritable(boolean Enable)
	{
        GLES30.glDepthMask(Enable);
	}
    public  void EnableColorWritable(boolean R , boolean G , boolean B , boolean A )
    {
        GLES30.glColorMask(R, G,
                B, A);
    }
    /**
     * Reads GL_DEPTH_WRITEMASK from GL; a nonzero value means depth writes are on.
     */
    public boolean IsEnableDepthWritable(){
	    int[] param = {-1};
		GLES30.glGetIntegerv(GLES30.GL_DEPTH_WRITEMASK, param, 0);
		return param[0] != 0;
	}
	public void SetDepthFunc(int Fun)
	{
		GLES30.glDepthFunc(Utility.CompareFun_toGL(Fun));
	}
	/**
	 * Converts the GL depth function back to the package compare enum, the reverse of
	 * SetDepthFunc.
	 */
	public int GetDepthFunc(){
		int[] param = {-1};
		GLES30.glGetIntegerv(GLES30.GL_DEPTH_FUNC, param, 0);
		return Utility.CompareFun_fromGL(param[0]);
	}
	/**
	 * Only records the flag; no GL state changes.
	 */
	public void EnableLight(boolean Enable)
	{
		Light = Enable;
	}
	public boolean IsEnableLight()
	{
		return Light;	
	}
	public void EnableLightEnh(boolean Enable){
        this.LightEnh = Enable ;
	}
	/**
	 * Copies both values into the device's own objects; the direction is not normalized here.
	 */
	public void SetLightprototype(Geo3DPoint LightDirection, GLCOLOR LightColor)
	{
		this.LightDirection.CopyFrom(LightDirection);
		this.LightColor.CopyFrom(LightColor);
	}
	/**
	 * Returns copies as {Geo3DPoint direction, GLCOLOR colour}.
	 */
	public Object[] GetLightprototype()
	{
		return new Object[]{new Geo3DPoint(this.LightDirection), new GLCOLOR(this.LightColor)};
	}
	/**
	 * Keeps the stored flag and GL_BLEND in step; IsEnableAlphaBlend reports the stored flag.
	 */
	public void EnableAlphaBlend(boolean Enable)
	{
		AlphaBlend = Enable;
		if (Enable)
			GLES30.glEnable(GLES30.GL_BLEND);
		else
			GLES30.glDisable(GLES30.GL_BLEND);
	}
	public boolean IsEnableAlphaBlend()
	{
		return AlphaBlend;	
	}
	/**
	 * Converts both factors for GL and stores the package values, which GetAlphaBlend returns as
	 * {source, destination}.
	 */
	public void SetAlphaBlend(int ScrBlend, int DstBlend)
	{
		GLES30.glBlendFunc(Utility.Blend_toGL(ScrBlend), Utility.Blend_toGL(DstBlend));
		this.ScrBlend = ScrBlend;
		this.DstBlend = DstBlend;
	}
	
	/**
	 * modeRGB and modeAlpha go to GL unchanged, so they must be GL equation enums, unlike the
	 * converted factors in SetAlphaBlend.
	 */
	public void SetAlphaBlendEquation(int modeRGB, int modeAlpha)
	{
		GLES30.glBlendEquationSeparate(modeRGB, modeAlpha);
	}
	
	public int[] GetAlphaBlend()
	{
		return new int[]{ScrBlend, DstBlend};
	}
	
	/**
	 * Records the flag only; no GL state changes, and AlphaFunc and AlphaRef are likewise only
	 * stored.
	 */
	public void EnableAlphaTest(boolean Enable)
	{
		if(Enable)
			AlphaTest = true;
		else
			AlphaTest = false;
	}
	
	public boolean IsEnableAlphaTest()
	{
		return AlphaTest;
	}
	/**
	 * Ref is given on a 0..255 scale and stored as a clamped fraction: 128 becomes about 0.502,
	 * 300 becomes 1.0 and -5 becomes 0.0.
	 */
	public void SetAlphaFunc(int Fun, int Ref)
	{
		AlphaFunc = Fun;
		AlphaRef = Ref/255.0f ;
		if(AlphaRef > 1.0f)
		{
			AlphaRef = 1.0f ;
		}
		else if(AlphaRef < 0.0f)
		{
			AlphaRef = 0.0f ;
		}
	}
	
	/**
	 * Scales the stored fraction back to 0..255 by truncation, so a clamped input such as 300
	 * comes back as 255.
	 */
	public int[] GetAlphaFunc()
	{
		int Fun = AlphaFunc ;
		int Ref = ((int)(AlphaRef * 255.0f)) ;
		return new int[]{Fun, Ref};
	}
	
	/**
	 * Fixes front faces to counter-clockwise first, so CCW culls front faces and CW culls back
	 * faces, while NONE disables culling. An unknown value changes nothing beyond the front-face
	 * setting. Returns whether GL reported an error.
	 */
	public boolean SetCullType(int CullType)
	{
		Utility.glResetErrorCode();
		GLES30.glFrontFace(GLES30.GL_CCW);
		switch (CullType) 
		{
		case ENUM_CULL_TYPE.CCW://cull front
			GLES30.glEnable(GLES30.GL_CULL_FACE);
			GLES30.glCullFace(GLES30.GL_FRONT);
			break;
		case ENUM_CULL_TYPE.CW://cull back
			GLES30.glEnable(GLES30.GL_CULL_FACE);
			GLES30.glCullFace(GLES30.GL_BACK);
			break;
		case ENUM_CULL_TYPE.NONE://cull none
			GLES30.glDisable(GLES30.GL_CULL_FACE);
			break;
		}
		return Utility.glIsOk();
	}
	
	/**
	 * Rebuilds the cull type from GL. Front culling with a counter-clockwise front face gives CCW,
	 * back culling gives CW, and both are swapped if the front face is clockwise. Returns 0 when
	 * culling is disabled or the queries raised an error.
	 */
	public int GetCullType()
	{
		int	Ret = 0 ;
		if(GLES30.glIsEnabled(GLES30.GL_CULL_FACE))
		{
            int[] parm = {-1};
			GLES30.glGetIntegerv(GLES30.GL_FRONT_FACE, parm, 0);
            int FrontFace = parm[0] ;
			GLES30.glGetIntegerv(GLES30.GL_CULL_FACE_MODE, parm, 0);
            int CullFace = parm[0] ;
			if(Utility.glIsOk())
			{
				if(CullFace  ==  GLES30.GL_FRONT)
				{
					if(FrontFace  ==  GLES30.GL_CW)
					{
						Ret = ENUM_CULL_TYPE.CW ;
					}
					else if(FrontFace  ==  GLES30.GL_CCW)
					{
						Ret = ENUM_CULL_TYPE.CCW ;
					}
				}
				else
				{
					if(FrontFace  ==  GLES30.GL_CW)
					{
						Ret = ENUM_CULL_TYPE.CCW ;
					}
					else if(FrontFace  ==  GLES30.GL_CCW)
					{
						Ret = ENUM_CULL_TYPE.CW ;
					}
				}
			}
		}
		return Ret ;
	}
	/**
	 * The stage setters and getters below share one rule: only stages 0..3 are valid, and for
	 * other indices setters return false while getters return DISABLE or NONE. Values are only
	 * stored, for toGLSL and shaders to use.
	 */
	public  boolean SetColorOp(int Sampler, int Op)
	{
		if (Sampler < 0 || Sampler >= 4)
			return false;
		ColorOp[Sampler] = Op;
		return true;
	}
	public int GetColorOp(int Sampler)
	{
		if (Sampler < 0 || Sampler >= 4)
			return ENUM_TSS_OP.DISABLE;
		return ColorOp[Sampler];
	}
	public boolean SetColorArg1 (int Sampler, int Arg)
	{
		if (Sampler < 0 || Sampler >= 4)return false;
		ColorArg1[Sampler] = Arg;
		return true;
	}
	public int GetColorArg1(int Sampler)
	{
		if (Sampler < 0 || Sampler >= 4)
			return ENUM_TSS_ARG.NONE;
		return ColorArg1[Sampler];
	}
	
	public boolean SetColorArg2 (int Sampler, int Arg)
	{
		if (Sampler < 0 || Sampler >= 4)
			return false;
		ColorArg2[Sampler] = Arg;
		return true;
	}
	
	public int GetColorArg2(int Sampler)
	{
		if (Sampler < 0 || Sampler >= 4)
			return ENUM_TSS_ARG.NONE;
		return ColorArg2[Sampler];
	}
	
	/**
	 * Copies into the existing GLCOLOR for that stage, so the caller's object is not retained.
	 */
	public boolean SetConstColor(int Sampler, GLCOLOR Color)
	{
		if (Sampler < 0 || Sampler >= 4)return false;
		ConstColor[Sampler].CopyFrom(Color);
		return true;
	}
	
	public boolean SetAlphaOp(int Sampler, int Op)
	{
		if (Sampler < 0 || Sampler >= 4)
			return false;
		AlphaOp[Sampler] = Op;
		return true;
	}
	
	public int GetAlphaOp(int Sampler)
	{
		if (Sampler < 0 || Sampler >= 4)
			return ENUM_TSS_OP.DISABLE;
		return AlphaOp[Sampler];
	}
	
	public boolean SetAlphaArg1 (int Sampler, int Arg)
	{
		if (Sampler < 0 || Sampler >= 4)
			return false;
		AlphaArg1[Sampler] = Arg;
		return true;
	}
	
	public int GetAlphaArg1(int Sampler)
	{
		if (Sampler < 0 || Sampler >= 4)
			return ENUM_TSS_ARG.NONE;
		return AlphaArg1[Sampler];
	}
	
	public boolean SetAlphaArg2 (int Sampler, int Arg)
	{
		if (Sampler < 0 || Sampler >= 4)
			return false;
		AlphaArg2[Sampler] = Arg;
		return true;
	}
	
	public int GetAlphaArg2(int Sampler)
	{
		if (Sampler < 0 || Sampler >= 4)
			return ENUM_TSS_ARG.NONE;
		return AlphaArg2[Sampler];
	}
	public void SetHighlight(int Op)
	{
		HighlightOp = Op;
	}
	public void SetHighlightCondition(int Condition)
	{
		HighlightCondition = Condition;
	}
	public void SetEarthRadius(double radius)
	{
		this.EarthRadius = radius;
	}
	public void SetEarthNormal(Geo3DPoint normal)
	{
		this.EarthNormal.CopyFrom(normal);
	}
	/**
	 * Copies all six vectors, so later changes to the arguments do not reach the device.
	 */
	public void SetCameraState(Geo3DPoint mapPos, Geo3DPoint mapView, Geo3DPoint mapUp, Geo3DPoint pos, Geo3DPoint view, Geo3DPoint up){
		this.CameraPos.CopyFrom(pos);
		this.CameraView.CopyFrom(view);
		this.CameraUp.CopyFrom(up);

		this.CameraMapPos.CopyFrom(mapPos);
		this.CameraMapView.CopyFrom(mapView);
		this.CameraMapUp.CopyFrom(mapUp);
	}
    public void SetVertexOffset(Geo3DPoint vertexOffset)
	{
		this.VertexOffset.CopyFrom(vertexOffset);
	}
	public void SetSelectOp(int Op)
	{
		this.SelectOp = Op;
	}
	/**
	 * Accepts any unit from 0 to MaxTextureUnits-1 and needs the array allocated by
	 * InitDefaultValue.
	 */
	public boolean SetTextureSelectIndex(int Index, int TextureSlot)
	{
		if (TextureSlot < 0 || TextureSlot >= MaxTextureUnits)
			return false;
		TextureSelectIndex[TextureSlot] = Index;
		return true;
	}
	public void SetSelectIndex(int EntityId, int SwiftNumber, int LayerType)
	{
		SelectIndex[0] = EntityId;
		SelectIndex[1] = SwiftNumber;
		SelectIndex[2] = LayerType;
	}
	/**
	 * Binds the integer picking frame, creating it on first use at viewport size with an unsigned
	 * int colour buffer, and sets DrawSelectIndexMode while it is bound.
	 */
	public boolean BeginDrawSelectIndex()
	{
		boolean Ret = false;
		if (Viewport.width() == 0 || Viewport.height() == 0)
			return Ret;
		if (SelectIndexFrame == null)
			SelectIndexFrame = new FRAMEBUFFER(this, Viewport.width(), Viewport.height(), true, 1.0f, ENUM_FRAMEBUFFER_TYPE.UNSIGNED_INT);
		if (SelectIndexFrame.BeginDraw())
		{
			Ret = true;
			DrawSelectIndexMode = true;
		}
		return Ret;
	}
	public void EndDrawSelectIndex()
	{
		SelectIndexFrame.EndDraw();
		DrawSelectIndexMode = false;
	}
	/**
	 * Clears with red, green and blue at 0, the pattern GetSelectIndex treats as nothing picked;
	 * EndDrawSelectIndex runs only after a successful BeginDrawSelectIndex.
	 */
	public void ClearSelectIndex()
	{
		if (BeginDrawSelectIndex())
		{
			Clear(7, new GLCOLOR(0.0f, 0.0f, 0.0f, 1.0f), 1.0f, 0);
			EndDrawSelectIndex();
		}
	}
	/**
	 * Maps a screen position into the picking frame, whose size may differ from the viewport: with
	 * a 1000-wide viewport and a 500-wide frame, x 300 reads column 150. The row is flipped to
	 * GL's bottom-up order. A blue value of -1 (all bits set), or red, green and blue all zero,
	 * means nothing was picked and returns null. Otherwise the three channels become the status. A
	 * y of exactly 0 is rejected up front.
	 */
	public SelectStatus GetSelectIndex(GeoPoint pos)
	{
		if (pos.y == 0)return null;
		if (SelectIndexFrame == null)
			return null;
		if (SelectIndexFrame.BeginDraw())
		{
			int mapX = (int) (pos.x / Viewport.width() * SelectIndexFrame.Width);
			int mapY = (int) (pos.y / Viewport.height() * SelectIndexFrame.Height);
			IntBuffer pixels = IntBuffer.allocate(4);
		    GLES30.glReadPixels(mapX, SelectIndexFrame.Height - mapY, 1, 1, GLES30.GL_RGBA_INTEGER, GLES30.GL_UNSIGNED_INT, pixels);
		    SelectIndexFrame.EndDraw();
		    if (pixels.get(2) == -1)
		    	return null;
		    if (pixels.get(0) == 0 && pixels.get(1) == 0 && pixels.get(2) == 0)
		    	return null;
		    SelectStatus status = new SelectStatus();
		    status.SelectId = pixels.get(0);
		    status.LayerSN = pixels.get(1);
		    status.LayerType = pixels.get(2);
		    return status;
		}
		return null;
	}
	/**
	 * Decoded picking result taken from the red, green and blue channels of one select-index
	 * pixel.
	 */
	public static class SelectStatus
	{
		public int SelectId;
		public int LayerSN;
		public int LayerType;
	}
	/**
	 * Requires SelectLayerFrame, which only BeginDrawSelectLayer creates; clears it to all zero,
	 * including alpha.
	 */
	public void ClearSelectLayer()
	{
		SelectLayerFrame.BeginDraw();
		Clear(7, new GLCOLOR(0.0f, 0.0f, 0.0f, 0.0f), 1.0f, 0);
		SelectLayerFrame.EndDraw();
	}
	/**
	 * Same lazy creation and binding as BeginDrawSelectIndex, but for the layer frame, and sets
	 * DrawSelectLayerMode instead.
	 */
	public boolean BeginDrawSelectLayer()
	{
		boolean Ret = false;
		if (Viewport.width() == 0 || Viewport.height() == 0)
			return Ret;
		if (SelectLayerFrame == null)
			SelectLayerFrame = new FRAMEBUFFER(this, Viewport.width(), Viewport.height(), true, 1.0f, ENUM_FRAMEBUFFER_TYPE.UNSIGNED_INT);
		if (SelectLayerFrame.BeginDraw())
		{
			Ret = true;
			DrawSelectLayerMode = true;
		}
		return Ret;
	}
	public void EndDrawSelectLayer()
	{
		SelectLayerFrame.EndDraw();
		DrawSelectLayerMode = false;
	}
	
	public void EnableStencilTest(boolean Enable)
	{
		if (Enable)
			GLES30.glEnable(GLES30.GL_STENCIL_TEST);
		else
			GLES30.glDisable(GLES30.GL_STENCIL_TEST);
	}
	
	public boolean IsEnableStencilTest()
	{
		return GLES30.glIsEnabled(GLES30.GL_STENCIL_TEST);
	}
	
	/**
	 * Sets the test for both faces; the _CCW and _CW variants below set front faces and back faces
	 * separately.
	 */
	public void SetStencilFun(int CompareFun, int Ref, int Mask)
	{
		GLES30.glStencilFunc(Utility.CompareFun_toGL(CompareFun), Ref, Mask);
	}
	
	public void SetStencilFun_CCW(int CompareFun, int Ref, int Mask)
	{
		GLES30.glStencilFuncSeparate(GLES30.GL_FRONT, Utility.CompareFun_toGL(CompareFun), Ref, Mask);
	}
	
	public void SetStencilFun_CW(int CompareFun, int Ref, int Mask)
	{
		GLES30.glStencilFuncSeparate(GLES30.GL_BACK, Utility.CompareFun_toGL(CompareFun), Ref, Mask);
	}
	
	/**
	 * Returns {function, reference, value mask} for front faces; the function is the raw GL enum,
	 * not converted back the way GetStencilOp_CCW converts its results.
	 */
	public int[] GetStencilFun_CCW()
	{
        int[] parm = {-1};
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_FUNC, parm, 0);
        int fun = parm[0];
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_REF, parm, 0);
		int ref = parm[0];
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_VALUE_MASK, parm, 0);
		int mask = parm[0];
		return new int[]{fun, ref, mask};
	}
	
	/**
	 * Back-face counterpart of GetStencilFun_CCW, also returning the raw GL function value.
	 */
	public int[] GetStencilFun_CW()
	{
        int[] parm = {-1};
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_BACK_FUNC, parm, 0);
        int fun = parm[0];
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_BACK_REF, parm, 0);
		int ref = parm[0];
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_BACK_VALUE_MASK, parm, 0);
		int mask = parm[0];
		return new int[]{fun, ref, mask};
	}
	
	/**
	 * The arguments are package stencil op values, each converted for GL, in the order stencil
	 * fail, depth fail, depth pass.
	 */
	public void SetStencilOp(int StencilFail, int ZFail, int ZPass)
	{
		GLES30.glStencilOp(Utility.StencilOp_toGL(StencilFail), Utility.StencilOp_toGL(ZFail), Utility.StencilOp_toGL(ZPass));
	}
	
	public void SetStencilOp_CCW(int StencilFail, int ZFail, int ZPass)
	{
		GLES30.glStencilOpSeparate(GLES30.GL_FRONT, Utility.StencilOp_toGL(StencilFail), Utility.StencilOp_toGL(ZFail), Utility.StencilOp_toGL(ZPass));
	}
	
	public void SetStencilOp_CW(int StencilFail, int ZFail, int ZPass)
	{
		GLES30.glStencilOpSeparate(GLES30.GL_BACK, Utility.StencilOp_toGL(StencilFail), Utility.StencilOp_toGL(ZFail), Utility.StencilOp_toGL(ZPass));
	}
	
	/**
	 * Returns {stencil fail, depth fail, depth pass} for front faces, converted back to package
	 * values.
	 */
	public int[] GetStencilOp_CCW()
	{
        int[] parm = {-1};
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_FAIL, parm, 0);
        int fail = parm[0];
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_PASS_DEPTH_FAIL, parm, 0);
		int PassDepthFail = parm[0];
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_PASS_DEPTH_PASS, parm, 0);
		int PassDepthPass = parm[0];
		return new int[]{Utility.StencilOp_fromGL(fail), Utility.StencilOp_fromGL(PassDepthFail),
                         Utility.StencilOp_fromGL(PassDepthPass)};
	}
	
	/**
	 * Back-face counterpart of GetStencilOp_CCW, with the same order and conversion.
	 */
	public int[] GetStencilOp_CW()
	{
        int[] parm = {-1};
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_BACK_FAIL, parm, 0);
        int fail = parm[0];
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_BACK_PASS_DEPTH_FAIL, parm, 0);
		int PassDepthFail = parm[0];
		GLES30.glGetIntegerv(GLES30.GL_STENCIL_BACK_PASS_DEPTH_PASS, parm, 0);
		int PassDepthPass = parm[0];
		return new int[]{Utility.StencilOp_fromGL(fail), Utility.StencilOp_fromGL(PassDepthFail),
                         Utility.StencilOp_fromGL(PassDepthPass)};
	}
	
	public void EnableWorldSize(boolean Enable)
	{
		WorldSize = Enable;
	}
	public boolean IsEnableWorldSize()
	{
		return WorldSize;
	}
	
	public void EnablePointSprite(boolean Enable)
	{
		PointSprite = Enable;
	}
	public boolean IsEnablePointSprite()
	{
		return PointSprite;
	}
	
	public void EnablePointSpriteWorldSize(boolean Enable)
	{
		PointSprite_worldsize = Enable;
	}
	public boolean IsEnablePointSpriteWorldSize()
	{
		return PointSprite_worldsize;
	}
	/**
	 * Zero or negative sizes are ignored, keeping the previous size.
	 */
	public void SetPointSpriteSize(float Size)
	{
		if(Size > 0)
			PointSpriteSize = Size;
	}
	public float    GetPointSpriteSize()
	{
		return PointSpriteSize;
	}
	/**
	 * Encodes an index as base-255 digits in red, green and blue, each scaled into 0..1. Example:
	 * 70000 gives red 130, then (70000-130)/255 = 274, green 274 mod 255 = 19, then (274-19)/255 =
	 * 1 for blue, so the colour is (130, 19, 1)/255. Blue keeps the remaining quotient without a
	 * modulo, so it exceeds 1.0 once index reaches 16646400.
	 */
	public GLCOLOR ColorCodingByIndex(int index)
	{
		GLCOLOR Ret = new GLCOLOR() ;
		Ret.r=(float) (index % 255);
		index=(int) (index-Ret.r)/255;
		Ret.g=(float) (index % 255);
		index=(int) (index-Ret.g)/255;
		Ret.b=(float) (index);
		Ret.r=(float) (Ret.r/255.0);
		Ret.g=(float) (Ret.g/255.0);
		Ret.b=(float) (Ret.b/255.0);
		return Ret ;
	}
	public void SetLineWidth(float Width)
	{
		LineWidth = Width;
	}
	
	public float GetLineWidth()
	{
		return LineWidth;
	}
	
	/**
	 * Appends non-null objects without removing older ones, so WriteIndex grows with every call;
	 * null resets WriteIndex to 0 but leaves SelectBuffer unchanged.
	 */
	public void SetSelectObject(Object Obj)
	{
		if (Obj != null)
		{
			SelectBuffer.add(Obj);
			WriteIndex = SelectBuffer.size();
		}
		else
		{
			WriteIndex = 0;
		}
	}
	
	public int GetDeviceThreadId(){
		return ThreadId;
	}
	  
	/**
	 * Records the program as current only when glUseProgram succeeded; otherwise returns false and
	 * leaves UsingShaderProgram and UsingShaderObject as they were.
	 */
	protected boolean UseProgram(CShaderProgram pShader)
	{
		Utility.glResetErrorCode();
		GLES30.glUseProgram(pShader.Program);
		if (Utility.glIsOk())
		{
			UsingShaderProgram = pShader.Program;
			UsingShaderObject = pShader;
			return true;
		}
		return false;
	}
	/**
	 * Unbinds any program and clears the bookkeeping, so CShaderProgram.UseProgram binds again
	 * next time, even for the same shader.
	 */
	protected void UnuseProgram()
	{
		GLES30.glUseProgram(0);
		UsingShaderProgram=0;
		UsingShaderObject = null;
	}

	/**
	 * Negative locations, which glGetAttribLocation returns for attributes a program lacks, are
	 * skipped; other locations are enabled and recorded for DisableAllVertexAttrib.
	 */
	protected void EnableVertexAttrib(int Location)
	{
		if(Location < 0)
			return;
		GLES30.glEnableVertexAttribArray(Location);
		AttribEnableStatus[Location] = true;
	}
	
	protected void DisableVertexAttrib(int Location)
	{
		if(Location < 0)
			return;
		GLES30.glDisableVertexAttribArray(Location);
		AttribEnableStatus[Location] = false;
	}
	
	/**
	 * Disables only locations recorded as enabled, avoiding GL calls for the rest.
	 */
	protected void DisableAllVertexAttrib()
	{
		for (int i = 0; i < AttribEnableStatus.length; i++)
		{
			if(AttribEnableStatus[i])
				DisableVertexAttrib(i);
		}
	}

	/**
	 * Stores the UV offset and scale for one texture unit; units outside 0..MaxTextureUnits-1
	 * return false.
	 */
	public boolean SetTerrainTexture(int TextureSlot, float uOffset, float vOffset, float uScale, float vScale)
	{
        if (TextureSlot < 0 || TextureSlot >= MaxTextureUnits)
		    return false;
		TpUOffset[TextureSlot] = uOffset;
		TpVOffset[TextureSlot] = vOffset;
		TpUScale [TextureSlot] = uScale;
		TpVScale [TextureSlot] = vScale;
		return true;
	}
	public void SetTerrainTextureNum(int TextureNum){
		this.TerrainTextureNum = TextureNum;
	}
	public void EnableZBufferWithFloatTexture(boolean Enable){
		this.IsZbufferWithFloatTexture = Enable;
	}
	/**
	 * Direct access to the lazily created frames; each is null until its Begin method first runs
	 * with a non-empty viewport.
	 */
	public FRAMEBUFFER    GetOffScreenFrame()    { return OffScreenFrame; }
	public FRAMEBUFFER    GetZBufferFrame()      { return ZBufferFrame; }
	public FRAMEBUFFER    GetContourLineFrame()  { return ContourLineFrame; }
	public FRAMEBUFFER    GetSelectIndexFrame()  { return SelectIndexFrame; }
	
    /**
     * Stores the matrix object itself, so later changes made by the caller are seen by the device.
     */
    public void SetSurfaceTextureTransform(Matrix4 Matrix)
	{
		this.SurfaceTextureTransform = Matrix;
	}
	/**
	 * Base for a shader program owned by a device. Init loads vertex and fragment source from
	 * resource ids and lets subclasses adjust source and pre-link state through the two preprocess
	 * hooks. It then compiles and links, collects uniform and attribute locations and calls
	 * OnInitSuccess. UseProgram goes through the device so its current-program bookkeeping stays
	 * correct, and the device calls UpdateCommonUniform before each draw.
	 */
	public static abstract class CShaderProgram
	{
		protected String Name = "Shader";
		protected int Program = 0;
		public UNIFORMS Uniforms = null;
		/**
		 * Maps attribute name to location, filled in Init from the linked program's active
		 * attributes.
		 */
		public final Map<String , Integer> AttribLocations = new HashMap<>() ;
		/** The resource number of fragment shader file */
		public int FragShaderResource = 0;
		/** The resource number of vertex shader file */
		public int VertShaderResource;
		
		/**
		 * Single-element source arrays set by Init; ShaderSourcePreprocess may rewrite element 0
		 * before compiling.
		 */
		public String[] VertShaderSrc = null;
		public String[] FragShaderSrc = null;
		private String Context = null ;
		/// <summary>the device that owns this shader</summary>
		protected DEVICE Device;
		
		public CShaderProgram(DEVICE Device)
		{
			this.Device = Device;
		}

		/**
		 * Enables the location through the device so its tracking stays in step, then points it at
		 * byte Offset of the bound array buffer.
		 */
		public void VertexAttribPointer(int Location, int Size, int Type, boolean Normalized, int Stride, int Offset)
		{
			Device.EnableVertexAttrib(Location);
            GLES30.glVertexAttribPointer(Location, Size, Type, Normalized, Stride, Offset);
		}
		
		/**
		 * Integer variant: values reach the shader as integers without float conversion.
		 */
		public void VertexAttribIPointer(int Location, int Size, int Type, int Stride, int Offset)
		{
			Device.EnableVertexAttrib(Location);
			GLES30.glVertexAttribIPointer(Location, Size, Type, Stride, Offset);
		}

		/**
		 * A divisor of 0 advances the attribute per vertex; N advances it once every N instances.
		 */
		public void VertexAttribDivisor(int Location, int Divisor)
		{
			GLES30.glVertexAttribDivisor(Location, Divisor);
		}

		public void DisableVertexAttrib(int Location)
		{
			Device.DisableVertexAttrib(Location);
		}
		
		/**
		 * Sets the constant value a location supplies while its array is disabled; lengths outside
		 * 1..4 are ignored.
		 */
		public void SetVertexAttrib(int Location, float... Values)
		{
			if(Values.length == 4)
				GLES30.glVertexAttrib4f(Location, Values[0], Values[1], Values[2], Values[3]);
			else if(Values.length == 3)
				GLES30.glVertexAttrib3f(Location, Values[0], Values[1], Values[2]);
			else if(Values.length == 2)
				GLES30.glVertexAttrib2f(Location, Values[0], Values[1]);
			else if(Values.length == 1)
				GLES30.glVertexAttrib1f(Location, Values[0]);
		}
		/**
		 * Disables every location this program knows, through the device's tracking.
		 */
		public void DisableAllVertexAttrib()
        {
			for(String Key : AttribLocations.keySet())
            {
				Device.DisableVertexAttrib(AttribLocations.get(Key));
			}
		}
		/**
		 * Resets divisors to 0 for all known attributes, returning them to per-vertex stepping
		 * after instanced draws.
		 */
		public void ResetAllVertexAttribDivisor()
		{
			for(String Key : AttribLocations.keySet())
			{
				VertexAttribDivisor(AttribLocations.get(Key), 0);
			}
		}
		/**
		 * GL reports an array uniform once, named with a [0] suffix and its element count. The
		 * suffix is stripped for the map key, and one UNIFORM is created per element. Example:
		 * bones[0] of size 12 gives key bones with entries bones[0] to bones[11]; a non-array
		 * uniform keeps its plain name and one entry.
		 */
		protected UNIFORMS GetUniformsFromProgram()
		{
			Map<String , UNIFORM[]> Uniforms = new HashMap<>() ;
            int[] count = new int[2] ;
			
			GLES30.glGetProgramiv(Program , GLES30.GL_ACTIVE_UNIFORMS , count , 0) ;
			for(int i=0 ; i<count[0] ; i++)
			{
				int[] size = new int[1] ;
				int[] type = new int[1] ;
				String Name = GLES30.glGetActiveUniform(Program , i , size , 0 , type , 0).replace("[0]", "") ;
				UNIFORM[] uniformSet = new UNIFORM[size[0]];
				Uniforms.put(Name, uniformSet);
				for(int j=0 ; j<size[0] ; j++)
				{
					String uniformName = Name;
					if(size[0] > 1)
					{
						uniformName += "[" + j + "]";
					}
					Uniforms.get(Name)[j] = new UNIFORM(Program, uniformName, type[0]);
				}
			}
			
			return new UNIFORMS(Uniforms);
		}
		/**
		 * Hook run before compiling; the default leaves the sources unchanged.
		 */
		protected void ShaderSourcePreprocess(String[] VertShader, String[] FragShader)
        {
		}
		/**
		 * Hook run after both shaders are attached and before linking, the point where attribute
		 * locations can still be bound; the default does nothing.
		 */
		public void ShaderLinkProgramPreprocess(int Program)
		{
		}
		/**
		 * Deletes any previous program first, so calling Init again rebuilds from the resources.
		 * Returns false when compiling or linking failed, leaving Program at 0.
		 */
		public boolean Init(Context context)
		{
			DeInit();

			VertShaderSrc = new String[1] ;
			FragShaderSrc = new String[1] ;
			VertShaderSrc[0] = Utility.GetStringFromResource(context, VertShaderResource) ;
			FragShaderSrc[0] = Utility.GetStringFromResource(context, FragShaderResource) ;
			if((Program=(InitShaderProgram()))>0)
			{
				Uniforms = GetUniformsFromProgram();
				int[] AttribCount = new int[1];
				GLES30.glGetProgramiv(Program , GLES30.GL_ACTIVE_ATTRIBUTES , AttribCount , 0) ;
				for(int i=0 ; i<AttribCount[0] ; i++)
				{
					int[] size = new int[1] ;
					int[] type = new int[1] ;
					String Name = GLES30.glGetActiveAttrib(Program , i , size , 0 , type , 0) ;
	 				int Location = GLES30.glGetAttribLocation(Program , Name);
					AttribLocations.put(Name , Location) ;
				}
				OnInitSuccess();
				return true;
			}
			return false;
		}
		/**
		 * Returns the shader name, or 0 after alerting the info log and deleting the shader when
		 * compilation fails.
		 */
		protected int CompilerVertexShader(String VertShaderString)
		{
			int VertexShader = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER);
			if (VertexShader > 0)
			{
				GLES30.glShaderSource(VertexShader, VertShaderString);
				GLES30.glCompileShader(VertexShader);
				int[] Status = {-1};
				GLES30.glGetShaderiv(VertexShader, GLES30.GL_COMPILE_STATUS, Status, 0);
				if(Status[0] == 0)
				{
					dorlavex.common.Utility.alert("Vertex Shader", GLES30.glGetShaderInfoLog(VertexShader));
					GLES30.glDeleteShader(VertexShader);
					VertexShader = 0;
				}
			}
			return VertexShader;
		}
		/**
		 * Fragment counterpart of CompilerVertexShader, with the same 0-on-failure rule.
		 */
		protected int CompilerFragmentShader(String FragShaderString)
		{
			int FragmentShader = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER);
			if (FragmentShader > 0)
			{
				GLES30.glShaderSource(FragmentShader, FragShaderString);
				GLES30.glCompileShader(FragmentShader);
				int[] Status = {-1};
				GLES30.glGetShaderiv(FragmentShader, GLES30.GL_COMPILE_STATUS, Status, 0);
				if(Status[0] == 0)
				{
					dorlavex.common.Utility.alert("Fragment Shader", GLES30.glGetShaderInfoLog(FragmentShader));
					GLES30.glDeleteShader(FragmentShader);
					FragmentShader = 0;
				}
			}
			return FragmentShader;
		}
		/**
		 * Returns a linked program name, or 0. The shaders are deleted whether or not linking
		 * succeeded; GL keeps attached shaders alive until the program itself is deleted. A link
		 * failure is written to the console log, and the program is deleted.
		 */
		public int InitShaderProgram()
		{
			int VertexShader = 0;
			int ShaderProgram = 0;
			
			ShaderSourcePreprocess(VertShaderSrc, FragShaderSrc);
			if ((VertexShader = CompilerVertexShader(VertShaderSrc[0])) > 0)
			{
				int FragmentShader = 0;

				if ((FragmentShader = CompilerFragmentShader(FragShaderSrc[0])) > 0)
				{
					ShaderProgram = GLES30.glCreateProgram();
					if (ShaderProgram > 0)
					{
						GLES30.glAttachShader(ShaderProgram, VertexShader);
						GLES30.glAttachShader(ShaderProgram, FragmentShader);

						ShaderLinkProgramPreprocess(ShaderProgram);

						// Link program
						GLES30.glLinkProgram(ShaderProgram);
						int[] linkStatus = {-1};
						GLES30.glGetProgramiv(ShaderProgram, GLES30.GL_LINK_STATUS, linkStatus, 0);
						if (linkStatus[0] != GLES30.GL_TRUE)
						{
							// if shader link failed
							String DebugInfo = GLES30.glGetProgramInfoLog(ShaderProgram);
                            dorlavex.common.Utility.WriteLogToConsole("SHADER LINK INFO ",DebugInfo);                            
							GLES30.glDeleteProgram(ShaderProgram);
							ShaderProgram = 0;
						}
					}
					else
					{
						dorlavex.common.Utility.alert("Create program", "Shader:create program failure");
					}
					GLES30.glDeleteShader(FragmentShader);
				}
				GLES30.glDeleteShader(VertexShader);
			}
			return ShaderProgram;
		}
		
		/**
		 * Hook called after a successful Init has filled Uniforms and AttribLocations.
		 */
		protected void OnInitSuccess()
		{
		}
	    /**
	     * Deletes the program and resets Program to 0, which makes IsInit false.
	     */
	    public void DeInit()
		{
			   if(Program > 0)
			   {
			      GLES30.glDeleteProgram(Program);
			      Program = 0;
			   }
		}
		/**
		 * Skips the GL call when this object is already the device's current shader.
		 */
		public void UseProgram()
		{
			if (this != Device.UsingShaderObject)
			{
				Device.UseProgram(this);
			}
		}
		public boolean IsInit()
		{
			return Program > 0;
		}
		/**
		 * Default hooks for subclasses; the base versions return true or do nothing.
		 */
		public boolean AutomaticUse(int PrimiviteType) {
			return true;
		}
		public boolean UpdateCommonUniform(int PrimiviteType)
		{
			return true;
		}
		public void AdjustFVF(int PrimiviteType, int FVF)
		{
		}
		public void ResetStatus() {}
        /**
         * Name-keyed uniform table with typed setters. Every setter resolves the location by name
         * and calls the matching glUniform function, which acts on the program currently in use,
         * so the owning program must be made current first.
         */
        public class UNIFORMS
        {
            Map<String, UNIFORM[]> Uniforms;

            UNIFORMS(Map<String, UNIFORM[]> uniforms)
            {
                Uniforms = uniforms;
            }

            public boolean ContainsUniform(String Uniform)
            {
                return Uniforms.containsKey(Uniform);
            }

            /**
             * Returns the location of element 0, or -1 for an unknown name; GL ignores uniform
             * calls at location -1, so setting a missing uniform has no effect.
             */
            public int GetUniformLocation(String uniformName)
            {
                int location = -1;
                if (Uniforms.containsKey(uniformName))
                    location = Uniforms.get(uniformName)[0].Location;
                return location;
            }

            /**
             * index must be within the array size GL reported, otherwise the array access throws.
             */
            public int GetUniformLocation(String uniformName, int index)
            {
                int location = -1;
                if (Uniforms.containsKey(uniformName))
                    location = Uniforms.get(uniformName)[index].Location;
                return location;
            }

            /**
             * A format of "RGB" sends a vec3 without alpha; any other value sends a vec4.
             */
            public void SetUniformForArray(String uniformName, int indexOfUniformArray, GLCOLOR color, String format)
            {
                if ("RGB".equals(format))
                    SetUniformForArray(uniformName, indexOfUniformArray, color.r, color.g, color.b);
                else
                    SetUniformForArray(uniformName, indexOfUniformArray, color.r, color.g, color.b, color.a);
            }

            public void SetUniform(String uniformName, GLCOLOR color, String format)
            {
                if ("RGB".equals(format))
                    SetUniform(uniformName, new float[]{color.r, color.g, color.b});
                else
                    SetUniform(uniformName, new float[]{color.r, color.g, color.b, color.a});
            }

            /**
             * Flattens the colours into one float array and sends them in a single call: two RGB
             * colours give [r0,g0,b0,r1,g1,b1], sent as two vec3 values.
             */
            public void SetUniform(String uniformName, GLCOLOR[] colors, String format)
            {
                float[] values;
                int dimension;
                if ("RGB".equals(format))
                {
                    dimension = 3;
                    values = new float[colors.length * 3];
                    for (int i = 0; i < colors.length; i++)
                    {
                        values[i * 3] = colors[i].r;
                        values[i * 3 + 1] = colors[i].g;
                        values[i * 3 + 2] = colors[i].b;
                    }
                }
                else
                {
                    dimension = 4;
                    values = new float[colors.length * 4];
                    for (int i = 0; i < colors.length; i++)
                    {
                        values[i * 4] = colors[i].r;
                        values[i * 4 + 1] = colors[i].g;
                        values[i * 4 + 2] = colors[i].b;
                        values[i * 4 + 3] = colors[i].a;
                    }
                }
                SetUniform(uniformName, dimension, colors.length, values, 0);
            }

            public void SetUniform(String uniformName, Geo3DPoint vector)
            {
                SetUniform(uniformName, new float[]{(float) vector.x, (float) vector.y, (float) vector.z});
            }

            /**
             * Booleans are sent as int 1 or 0.
             */
            public void SetUniform(String uniformName, boolean value)
            {
                SetUniform(uniformName, new int[]{value ? 1 : 0});
            }

            public void SetUniformForArray(String uniformName, int indexOfUniformArray, Geo3DPoint vector)
            {
                SetUniformForArray(uniformName,indexOfUniformArray,(float) vector.x, (float) vector.y, (float) vector.z);
            }

            /**
             * The boolean is passed as the transpose flag of glUniformMatrix4fv, and offset
             * selects where in matrix.elements the 16 values start.
             */
            public void SetUniform(String uniformName, boolean normalize, Matrix4 matrix, int offset)
            {
                GLES30.glUniformMatrix4fv(GetUniformLocation(uniformName), 1, normalize, matrix.elements, offset);
            }

            public void SetUniformForArray(String uniformName, int indexOfUniformArray, boolean normalize, Matrix4 matrix, int offset)
            {
                int position;
                if (indexOfUniformArray < 0)
                    position = GetUniformLocation(uniformName);
                else
                    position = GetUniformLocation(uniformName, indexOfUniformArray);
                GLES30.glUniformMatrix4fv(position, 1, normalize, matrix.elements, offset);
            }

            /**
             * In the ForArray variants, a negative array index means element 0 through the plain
             * name lookup.
             */
            public void SetUniform(String uniformName, int... value)
            {
                SetUniformForArray(uniformName, -1, value);
            }

            /**
             * The argument count picks glUniform1i to glUniform4i; zero values, or more than four,
             * set nothing.
             */
            public void SetUniformForArray(String uniformName, int indexOfUniformArray, int... value)
            {
                if (value == null)
                    return;
                int position;
                if (indexOfUniformArray < 0)
                    position = GetUniformLocation(uniformName);
                else
                    position = GetUniformLocation(uniformName, indexOfUniformArray);
                switch (value.length)
                {
                    case 1:
                        GLES30.glUniform1i(position, value[0]);
                        break;

                    case 2:
                        GLES30.glUniform2i(position, value[0], value[1]);
                        break;

                    case 3:
                        GLES30.glUniform3i(position, value[0], value[1], value[2]);
                        break;

                    case 4:
                        GLES30.glUniform4i(position, value[0], value[1], value[2], value[3]);
                        break;
                }
            }

            public void SetUniform(String uniformName, float... value)
            {
                SetUniformForArray(uniformName, -1, value);
            }

            /**
             * Narrows each double to float before sending.
             */
            public void SetUniform(String uniformName,double... value)
            {
                float[] _value = new float[value.length];
                for (int i = 0; i < value.length; i++)
                {
                    _value[i] = (float) value[i];
                }
                SetUniform(uniformName, _value);
            }
            public void SetUniform(String uniformName, boolean... value)
            {
                SetUniformForArray(uniformName, -1, value);
            }

            public void SetUniformForArray(String uniformName, int indexOfUniformArray, boolean... value)
            {
                if (value == null)
                    return;
                int position;
                if (indexOfUniformArray < 0)
                    position = GetUniformLocation(uniformName);
                else
                    position = GetUniformLocation(uniformName, indexOfUniformArray);
                switch (value.length)
                {
                    case 1:
                        GLES30.glUniform1i(position, value[0] ? 1 : 0);
                        break;

                    case 2:
                        GLES30.glUniform2i(position, value[0] ? 1 : 0, value[1] ? 1 : 0);
                        break;

                    case 3:
                        GLES30.glUniform3i(position, value[0] ? 1 : 0, value[1] ? 1 : 0, value[2] ? 1 : 0);
                        break;

                    case 4:
                        GLES30.glUniform4i(position, value[0] ? 1 : 0, value[1] ? 1 : 0, value[2] ? 1 : 0, value[3] ? 1 : 0);
                        break;
                }

            }
            public void SetUniformForArray(String uniformName,int indexOfUniformArray, float... value)
            {
                if (value == null)
                    return;
                int position;
                if (indexOfUniformArray < 0)
                    position = GetUniformLocation(uniformName);
                else
                    position = GetUniformLocation(uniformName, indexOfUniformArray);
                switch (value.length)
                {
                    case 1:
                        GLES30.glUniform1f(position, value[0]);
                        break;

                    case 2:
                        GLES30.glUniform2f(position, value[0], value[1]);
                        break;

                    case 3:
                        GLES30.glUniform3f(position, value[0], value[1], value[2]);
                        break;

                    case 4:
                        GLES30.glUniform4f(position, value[0], value[1] , value[2] , value[3]);
                        break;
                }
            }

            /**
             * Vector-array form: dimensionVector picks 1 to 4 components, and countofVector
             * vectors are read from vector starting at offset; any other dimension sets nothing.
             */
            public void SetUniform(String uniformName, int dimensionVector, int countofVector, int[] vector, int offset)
            {
                SetUniformForArray(uniformName, -1, dimensionVector, countofVector, vector, offset);
            }

            public void SetUniformForArray(String uniformName, int indexOfUniformArray, int dimensionVector, int countofVector, int[] vector, int offset)
            {
                int position;
                if (indexOfUniformArray < 0)
                    position = GetUniformLocation(uniformName);
                else
                    position = GetUniformLocation(uniformName, indexOfUniformArray);
                switch (dimensionVector)
                {
                    case 1:
                        GLES30.glUniform1iv(position, countofVector, vector, offset);
                        break;

                    case 2:
                        GLES30.glUniform2iv(position, countofVector, vector, offset);
                        break;

                    case 3:
                        GLES30.glUniform3iv(position, countofVector, vector, offset);
                        break;

                    case 4:
                        GLES30.glUniform4iv(position, countofVector, vector, offset);
                        break;
                }
            }

            public void SetUniform(String uniformName, int dimensionOfVector, int countofVector, float[] vector, int offset)
            {
                SetUniformForArray(uniformName, -1, dimensionOfVector, countofVector, vector, offset);
            }

            /**
             * Float counterpart of the int vector-array form above, with the same dimension and
             * count rules.
             */
            public void SetUniformForArray(String uniformName, int indexOfUniformArray, int dimensionOfVector, int countofVector, float[] vector, int offset)
            {
                int position;
                if (indexOfUniformArray < 0)
                    position = GetUniformLocation(uniformName);
                else
                    position = GetUniformLocation(uniformName, indexOfUniformArray);
                switch (dimensionOfVector)
                {
                    case 1:
                        GLES30.glUniform1fv(position, countofVector, vector, offset);
                        break;

                    case 2:
                        GLES30.glUniform2fv(position, countofVector, vector, offset);
                        break;

                    case 3:
                        GLES30.glUniform3fv(position, countofVector, vector, offset);
                        break;

                    case 4:
                        GLES30.glUniform4fv(position, countofVector, vector, offset);
                        break;
                }
            }
        }
	}


}
