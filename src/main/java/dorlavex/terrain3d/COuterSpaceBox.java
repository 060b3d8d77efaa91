/*
 * Draws a textured cube as a distant backdrop behind the terrain. Init decodes an image resource
 * into a RawBitmap. Each Draw then lazily turns it into a texture and a 36-vertex buffer on the
 * given device, and renders the cube scaled to sit between the near and far planes. The GPU
 * objects are cached in fields, and DeInit releases them but keeps the image, so the next Draw
 * rebuilds them.
 */
package dorlavex.terrain3d;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import dorlavex.common.RawBitmap;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BLEND;
import dorlavex.gles.ENUM_BUF_USAGE;
import dorlavex.gles.ENUM_CULL_TYPE;
import dorlavex.gles.ENUM_PRIMITIVE;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

class COuterSpaceBox
{
	CTerrainEngine TerrainEngine = null;
	/**
	 * Only source for pTexture; DeInit keeps it, so the texture can be recreated.
	 */
	RawBitmap pImg = null;
	/**
	 * Created on the first Draw that has an image; null means the next Draw rebuilds it.
	 */
	TEXTURE pTexture = null;
	VERTEXBUFFER pVertexBuffer = null;
	CTerrainEngine.CDefaultDrawShader Shader = null;
	
	/**
	 * Static, so turning it off hides the box for every instance at once.
	 */
	public static boolean Show = true;

	COuterSpaceBox(CTerrainEngine TerrainEngine)
	{
		this.TerrainEngine = TerrainEngine;
	}
	
	/**
	 * Must run before Draw can show anything, since Draw returns false while pImg and pTexture are
	 * both null; an existing texture is not replaced by a new image until DeInit.
	 */
	void Init(String IP, long Port)
	{		
		this.pImg = GetBase64Image();
	}
	
	/**
	 * Decodes the space_box drawable into an RGB RawBitmap, returning null when the resource is
	 * missing or cannot be decoded, which leaves the box undrawn.
	 */
	private RawBitmap GetBase64Image()
	{
		try
		{
			Bitmap bitmap = BitmapFactory.decodeResource(this.TerrainEngine.TerrainView.getContext().getResources(), R.drawable.space_box);
			if( bitmap != null )
			{
				RawBitmap Rtn = new RawBitmap(bitmap, RawBitmap.TYPE.RGB);
				// The Android bitmap is recycled right after the RawBitmap is built from it.
				bitmap.recycle();
				return Rtn;
			}
		}
		catch(Resources.NotFoundException e){}
		return null;
	}
	
	void DeInit()
	{
		if( this.pTexture != null )
		{
			this.pTexture.Release();
			this.pTexture = null;
		}
		if( this.pVertexBuffer != null )
		{
			this.pVertexBuffer.Release();
			this.pVertexBuffer = null;
		}
	}
	
	/**
	 * Returns true only when the cube was submitted; each early exit returns false.
	 */
	boolean Draw(DEVICE Device, Geo3DFrustum Frustum, double Far, double Near, float Alpha)
	{
		if( !Show ) return false;
		if( Alpha == 0 ) return false;
		
		// Resolved on first Draw, so the engine's DefaultShader only has to exist by then.
		if( this.Shader == null ) this.Shader = this.TerrainEngine.DefaultShader;
		
		if( this.pImg == null && this.pTexture == null ) return false;
					
		if( this.pImg != null && this.pTexture == null )
		{
			this.pTexture = Device.CreateTexture(this.pImg);
			// GL_REPEAT lets the 0..TextureScale coordinates tile the image ten
			// times across each face.
			this.pTexture.SetAddress(GLES20.GL_REPEAT,GLES20.GL_REPEAT);
		}
		if( this.pVertexBuffer == null )
		{
			// Unit cube around the origin, 12 triangles with a repeating texture
			float TextureScale = 10.0f;
			CVertexArray VertexArray = new CVertexArray();
			// The same 81 is passed to CreateVertexBuffer below.
			VertexArray.Init(36, 81);
			VERTEX vertex = new VERTEX();

			// Opaque white everywhere; the color stage takes only the texture, so this does not
			// tint the image.
			vertex.a = vertex.b = vertex.g = vertex.r = 255;
			// Six faces of six vertices: 0-5 lie on y=+0.5, 6-11 on x=+0.5, 12-17 on x=-0.5, 18-23
			// on y=-0.5, 24-29 on z=-0.5, 30-35 on z=+0.5.
			vertex.x = -0.5f; vertex.y = 0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(0, vertex);
			vertex.x = -0.5f; vertex.y = 0.5f; vertex.z = -0.5f; vertex.u1 = 0.0f; vertex.v1 = TextureScale; VertexArray.Set(1, vertex);
			vertex.x = 0.5f; vertex.y = 0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(2, vertex);
			vertex.x = -0.5f; vertex.y = 0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(3, vertex);
			vertex.x = 0.5f; vertex.y = 0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(4, vertex);
			vertex.x = 0.5f; vertex.y = 0.5f; vertex.z = 0.5f; vertex.u1 = TextureScale; vertex.v1 = 0.0f; VertexArray.Set(5, vertex);
			vertex.x = 0.5f; vertex.y = 0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(6, vertex);
			vertex.x = 0.5f; vertex.y = 0.5f; vertex.z = -0.5f; vertex.u1 = 0.0f; vertex.v1 = TextureScale; VertexArray.Set(7, vertex);
			vertex.x = 0.5f; vertex.y = -0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(8, vertex);
			vertex.x = 0.5f; vertex.y = 0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(9, vertex);
			vertex.x = 0.5f; vertex.y = -0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(10, vertex);
			vertex.x = 0.5f; vertex.y = -0.5f; vertex.z = 0.5f; vertex.u1 = TextureScale; vertex.v1 = 0.0f; VertexArray.Set(11, vertex);
			vertex.x = -0.5f; vertex.y = -0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(12, vertex);
			vertex.x = -0.5f; vertex.y = -0.5f; vertex.z = -0.5f; vertex.u1 = 0.0f; vertex.v1 = TextureScale; VertexArray.Set(13, vertex);
			vertex.x = -0.5f; vertex.y = 0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(14, vertex);
			vertex.x = -0.5f; vertex.y = -0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(15, vertex);
			vertex.x = -0.5f; vertex.y = 0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(16, vertex);
			vertex.x = -0.5f; vertex.y = 0.5f; vertex.z = 0.5f; vertex.u1 = TextureScale; vertex.v1 = 0.0f; VertexArray.Set(17, vertex);
			vertex.x = 0.5f; vertex.y = -0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(18, vertex);
			vertex.x = 0.5f; vertex.y = -0.5f; vertex.z = -0.5f; vertex.u1 = 0.0f; vertex.v1 = TextureScale; VertexArray.Set(19, vertex);
			vertex.x = -0.5f; vertex.y = -0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(20, vertex);
			vertex.x = 0.5f; vertex.y = -0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(21, vertex);
			vertex.x = -0.5f; vertex.y = -0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(22, vertex);
			vertex.x = -0.5f; vertex.y = -0.5f; vertex.z = 0.5f; vertex.u1 = TextureScale; vertex.v1 = 0.0f; VertexArray.Set(23, vertex);
			vertex.x = -0.5f; vertex.y = 0.5f; vertex.z = -0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(24, vertex);
			vertex.x = -0.5f; vertex.y = -0.5f; vertex.z = -0.5f; vertex.u1 = 0.0f; vertex.v1 = TextureScale; VertexArray.Set(25, vertex);
			vertex.x = 0.5f; vertex.y = -0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(26, vertex);
			vertex.x = -0.5f; vertex.y = 0.5f; vertex.z = -0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(27, vertex);
			vertex.x = 0.5f; vertex.y = -0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(28, vertex);
			vertex.x = 0.5f; vertex.y = 0.5f; vertex.z = -0.5f; vertex.u1 = TextureScale; vertex.v1 = 0.0f; VertexArray.Set(29, vertex);
			vertex.x = -0.5f; vertex.y = -0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(30, vertex);
			vertex.x = -0.5f; vertex.y = 0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = TextureScale; VertexArray.Set(31, vertex);
			vertex.x = 0.5f; vertex.y = 0.5f; vertex.z = 0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(32, vertex);
			vertex.x = -0.5f; vertex.y = -0.5f; vertex.z = 0.5f; vertex.u1 = 0.0f; vertex.v1 = 0.0f; VertexArray.Set(33, vertex);
			vertex.x = 0.5f; vertex.y = 0.5f; vertex.z = 0.5f; vertex.u1 = TextureScale; vertex.v1 = TextureScale; VertexArray.Set(34, vertex);
			vertex.x = 0.5f; vertex.y = -0.5f; vertex.z = 0.5f; vertex.u1 = TextureScale; vertex.v1 = 0.0f; VertexArray.Set(35, vertex);
			byte[] vf = VertexArray.Detach();
			this.pVertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 81, vf);			
		}
		// If either creation failed the frame is skipped, and the next Draw retries whatever is
		// still null.
		if( this.pTexture == null || this.pVertexBuffer == null ) return false;

		// One fifth of the way from Near to Far: Near=1, Far=1001 gives Half=201, so corners lie
		// at about 1.732*201 ≈ 348, inside the range.
		double Half = Near + (Far-Near)/5;
		// Distance to the cube's corners must stay between the near and far planes
		double DestSize = 1.7320508075688772 * Half;
		// An out-of-range size only raises an alert; the cube is still drawn.
		if( DestSize < Near || DestSize > Far )
		{
			dorlavex.common.Utility.alert("Error", "CSkyBox.prototype.Draw err1");
		}
		// The unit cube's half-extent is 0.5, so scaling by Half/0.5 puts each face Half away from
		// its center; with Half=201 the factor is 402.
		double rate = Half / 0.5;		
		
		boolean rtn = false;
		Matrix4 wm = Device.GetWorldMatrix();
		do
		{
			Matrix4 sm = new Matrix4();
			sm.setScale((float)rate, (float)rate, (float)rate);
			// The scale is applied on top of the current world matrix, which wm keeps for
			// restoring after the draw call.
			Matrix4 newmat = new Matrix4(wm);
			newmat.multiply(sm);
			Device.SetWorldMatrix(newmat);

			Device.BindTexture(0, this.pTexture);
			// No culling, so faces show from inside the cube whatever their winding.
			Device.SetCullType(ENUM_CULL_TYPE.NONE);
			
			// Color comes from the texture alone and alpha from the constant color, so Alpha sets
			// the opacity of the whole box, blended over what is already drawn.
			Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
			Device.SetColorArg1(0, ENUM_TSS_ARG.TEXTURE);
			Device.SetConstColor(0, new GLCOLOR(1.0f, 1.0f, 1.0f, Alpha));
			Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
			Device.SetAlphaArg1(0, ENUM_TSS_ARG.TFACTOR);
			Device.SetStreamSource(this.pVertexBuffer);
			Device.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);
			Device.EnableAlphaBlend(true);
			// With depth test and writes off the box neither hides behind nor blocks later
			// geometry; these states, blending and lighting stay as set here after Draw returns.
			Device.EnableDepthTest(false);
			Device.EnableDepthWritable(false);
			Device.EnableLight(false);
			
			Device.BindVertexBuffer(pVertexBuffer);
			this.Shader.UseProgram();
			// Each vertex is 24 bytes: position as three floats at 0, color as four normalized
			// bytes at 12, texture coordinates as two floats at 16.
			this.Shader.VertexAttribPointer(this.Shader.AttribLocations.get("Input_p"), 3, GLES20.GL_FLOAT, false, 24, 0);
			this.Shader.VertexAttribPointer(this.Shader.AttribLocations.get("Input_color"), 4, GLES20.GL_UNSIGNED_BYTE, true, 24, 12);
			this.Shader.VertexAttribPointer(this.Shader.AttribLocations.get("Input_tp1"), 2, GLES20.GL_FLOAT, false, 24, 16);
			Device.DrawArrays(ENUM_PRIMITIVE.TRIANGLES, 0, 36);
			Device.SetWorldMatrix(wm);
			
			// Only the alpha stage is reset here; the world matrix was restored just above.
			Device.SetAlphaOp(0, ENUM_TSS_OP.DISABLE);
			rtn = true;
		}
		while( false );
		
		return rtn;
	}
}
