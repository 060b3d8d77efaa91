package dorlavex.terrain3d;

import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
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
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

/**
 * Sky and atmosphere of a spherical terrain, drawn before the terrain. Seen from the camera it is a
 * band of directions around the earth's limb, in the sky colour at the limb and fading outward.
 * Near the ground (CAlphaInfo.Sky) the band reaches the zenith; high above, only the halo of
 * AtmophereRatio times the radius stays (CAlphaInfo.Atmosphere). Flat terrain never calls Init,
 * and Draw then does nothing.
 */
class CAtmosphere
{
	CTerrainEngine TerrainEngine = null;
	boolean IsInit = false;
	GLCOLOR SkyColor = new GLCOLOR(0.53f, 0.75f, 1.0f, 1.0f);

	// 環繞地平線的分段數
	static final int Segments = 64;

	CAtmosphere(CTerrainEngine TerrainEngine)
	{
		this.TerrainEngine = TerrainEngine;
	}

	void Init()
	{
		IsInit = true;
	}

	void DeInit()
	{
		IsInit = false;
	}

	/**
	 * The band is rebuilt every frame, since it follows the camera. Its vertices lie between the near
	 * and far planes, relative to the camera like every other draw, and it writes no depth, so the
	 * terrain drawn afterwards covers it.
	 */
	void Draw(DEVICE Device, Matrix4 World, Geo3DFrustum Frustum, int cx, int cy)
	{
		if(!IsInit) return;

		double Radius = TerrainEngine.Radius;
		// 相機往地心的方向
		Geo3DPoint Down = Frustum.Pos.Mul(-1.0);
		double Dist = Down.GetLength();
		// Below the surface the earth has no limb to draw around.
		if(Dist <= Radius) return;
		Down.Normalize();

		CTerrainEngine.CAlphaInfo AlphaInfo = TerrainEngine.new CAlphaInfo();
		TerrainEngine.CalcAlphaInfo(AlphaInfo);
		float InnerAlpha = Math.max(AlphaInfo.Sky, AlphaInfo.Atmosphere);
		if(InnerAlpha <= 0) return;

		// Angles are measured from Down. The limb is where the view ray grazes the earth, the outer
		// edge where it grazes the atmosphere shell, or the zenith when the camera is inside it.
		double AtmosphereRadius = Radius * (1.0 + TerrainEngine.AtmophereRatio);
		double LimbArg = Math.asin(Radius / Dist);
		double OuterArg = Dist > AtmosphereRadius ? Math.asin(AtmosphereRadius / Dist) : Math.PI;
		OuterArg += (Math.PI - OuterArg) * AlphaInfo.Sky;
		float OuterAlpha = AlphaInfo.Sky;

		Geo3DPoint Side = Down.CrossProduct(new Geo3DPoint(0, 0, 1));
		if(Side.GetLength() < 0.000001)
			Side = Down.CrossProduct(new Geo3DPoint(1, 0, 0));
		Side.Normalize();
		Geo3DPoint Side2 = Down.CrossProduct(Side);

		double Distance = TerrainEngine.Near + (TerrainEngine.Far - TerrainEngine.Near) / 5;

		CVertexArray VertexArray = new CVertexArray();
		VertexArray.Init((Segments + 1) * 2, 0x11);
		VERTEX vertex = new VERTEX();
		vertex.r = (int)(SkyColor.r * 255);
		vertex.g = (int)(SkyColor.g * 255);
		vertex.b = (int)(SkyColor.b * 255);
		for(int i = 0; i <= Segments; i++)
		{
			double Arg = Math.PI * 2 * i / Segments;
			Geo3DPoint Around = Side.Mul(Math.cos(Arg)).Plus(Side2.Mul(Math.sin(Arg)));
			Geo3DPoint Inner = Down.Mul(Math.cos(LimbArg)).Plus(Around.Mul(Math.sin(LimbArg))).Mul(Distance);
			Geo3DPoint Outer = Down.Mul(Math.cos(OuterArg)).Plus(Around.Mul(Math.sin(OuterArg))).Mul(Distance);
			vertex.a = (int)(InnerAlpha * 255);
			VertexArray.Set(i * 2, vertex.SetX(Inner.x).SetY(Inner.y).SetZ(Inner.z));
			vertex.a = (int)(OuterAlpha * 255);
			VertexArray.Set(i * 2 + 1, vertex.SetX(Outer.x).SetY(Outer.y).SetZ(Outer.z));
		}
		VERTEXBUFFER VertexBuffer = Device.CreateVertexBuffer(ENUM_BUF_USAGE.STATIC_DRAW, 0x11, VertexArray.Detach());
		if(VertexBuffer == null) return;

		boolean Light = Device.IsEnableLight();
		Device.SetWorldMatrix(World);
		Device.EnableLight(false);
		Device.SetCullType(ENUM_CULL_TYPE.NONE);
		Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
		Device.SetColorArg1(0, ENUM_TSS_ARG.DIFFUSE);
		Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
		Device.SetAlphaArg1(0, ENUM_TSS_ARG.DIFFUSE);
		Device.SetColorOp(1, ENUM_TSS_OP.DISABLE);
		Device.SetAlphaOp(1, ENUM_TSS_OP.DISABLE);
		Device.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);
		Device.EnableAlphaBlend(true);
		Device.EnableDepthWritable(false);

		TerrainEngine.DefaultShader.UseProgram();
		Device.BindVertexBuffer(VertexBuffer);
		Device.SetupVertexAttribPointerByFVF(VertexBuffer);
		Device.DrawArrays(ENUM_PRIMITIVE.TRIANGLE_STRIP, 0, (Segments + 1) * 2);

		Device.EnableDepthWritable(true);
		Device.EnableLight(Light);
		VertexBuffer.Release();
	}
}
