package dorlavex.terrain3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorlavex.common.CMemFile;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DPoint;

/**
 * The merged engine without a GPU: a terrain header read as CLayer.LoadCallback reads it, the
 * coordinate and camera maths on it, the shader sources as CEngineShaderProgram prepares them, and
 * an Acute3D layer and node read through CMemFile.
 */
@RunWith(RobolectricTestRunner.class)
public class CTerrainEngineTest {
    static final double RADIUS = 6378137.0;

    /** LAYER header base: type, status, database and layer version, EPSG, radius, bounds, root. */
    static CMemFile layerHeader(int Type, int Ver, int LayerVer) {
        CMemFile f = new CMemFile(ByteOrder.nativeOrder());
        f.WriteInt16((short) Type);
        f.WriteInt16((short) 0);
        f.WriteInt16((short) Ver);
        f.WriteInt16((short) LayerVer);
        f.WriteInt32(4326);
        f.WriteFloat64(RADIUS);
        for (double d : new double[]{120.0, 25.0, 121.0, 24.0}) f.WriteFloat64(d);
        for (int i = 0; i < 3; i++) f.WriteInt32(0);
        return f;
    }

    @Test
    public void sphericalTerrainConvertsCoordinatesAndKeepsTheCamera() {
        CTerrainEngine e = new CTerrainView(RuntimeEnvironment.getApplication()).TerrainEngine;
        CMemFile f = layerHeader(1, 4, 4);
        f.WriteInt32(0); f.WriteInt32(18);                  // levels
        f.WriteFloat64(1.0); f.WriteFloat64(0.1);           // resolutions
        for (int i = 0; i < 3; i++) f.WriteFloat64(0);      // WMTS top left
        f.WriteInt16((short) 0); f.WriteInt16((short) 0);   // not WMTS, no image
        f.WriteInt32(4326); f.WriteInt32(0); f.WriteInt32(0);
        f.WriteByte((byte) 0); f.WriteByte((byte) 0);
        e.TerrainLayer.LoadCallback(f.GetData());
        e.Init();
        assertTrue(e.IsSpherical());

        Geo3DPoint map = new Geo3DPoint(120.646675, 24.161707, 200);
        Geo3DPoint p = new Geo3DPoint(map);
        assertTrue(e.MapToWorldMap(p));
        assertEquals(120.646675 + 180, p.x / (2 * Math.PI * RADIUS / 360), 1e-9);
        e.WorldMapToWorldXYZ(p, p);
        assertEquals(RADIUS + 200, p.GetLength(), 1e-6);
        e.WorldXYZToWorldMap(p, p);
        e.WorldMapToMap(p, p);
        assertEquals(0, p.Distance(map), 1e-6);

        // A camera set in map coordinates reads back the same; one set under the ground is lifted
        // above it by the minimum height.
        Geo3DPoint pos = new Geo3DPoint(), v = new Geo3DPoint(), up = new Geo3DPoint();
        e.SetCameraInfo(map, new Geo3DPoint(0, 0, -1), new Geo3DPoint(0, 1, 0), true);
        e.GetCameraInfo(pos, v, up, true);
        assertEquals(0, pos.Distance(map), 1e-6);
        assertEquals(RADIUS + 200, e._Pos.GetLength(), 1e-6);
        e.SetCameraInfo(new Geo3DPoint(120.6, 24.1, -50), v, up, true);
        e.GetCameraInfo(pos, v, up, true);
        assertEquals(e.MinHeightAboveGround + 0.01, pos.z, 1e-6);

        // The window projection and its inverse agree; window y runs downward.
        CCoordinateProjector projector = new CCoordinateProjector();
        projector.SetParam(new Size(800, 600), 45, new Geo3DPoint(), new Geo3DPoint(0, 1, 0), new Geo3DPoint(0, 0, 1), 1, 10000);
        Geo3DPoint above = new Geo3DPoint(10, 500, 40), window = new Geo3DPoint(), back = new Geo3DPoint();
        projector.Project(window, above);
        assertTrue(window.x > 400 && window.y < 300);
        projector.UnProject(back, window);
        assertEquals(0, back.Distance(above), 1e-2);
        e.TerrainLayer.Unload();
    }

    @Test
    public void shaderSourcesTakeOutputTypeAndEveryFeature() {
        Context context = RuntimeEnvironment.getApplication();
        CTerrainEngine e = new CTerrainView(context).TerrainEngine;
        CTerrainEngine.CEngineShaderProgram shader = new CCityMesh2Layer.CCityMesh2Shader(null, e);
        shader.ShaderFeature_sliceSrc = new String[]{dorlavex.common.Utility.GetStringFromResource(context, R.raw.shaderfeature_slice)};
        shader.ShaderFeature_shadowSrc = new String[]{dorlavex.common.Utility.GetStringFromResource(context, R.raw.shaderfeature_shadow)};
        shader.ShaderFeature_lightSrc = new String[]{dorlavex.common.Utility.GetStringFromResource(context, R.raw.shaderfeature_light)};
        shader.ShaderFeature_entityHighlightSrc = new String[]{dorlavex.common.Utility.GetStringFromResource(context, R.raw.shaderfeature_entityhighlight)};
        String[] vert = {dorlavex.common.Utility.GetStringFromResource(context, R.raw.city2_vert)};
        String[] frag = {dorlavex.common.Utility.GetStringFromResource(context, R.raw.city2_frag)};

        // The order InitShaderProgram uses before compiling.
        assertTrue(shader.AttachShaderOutputType(vert, frag));
        shader.AttachShaderFeature(vert, frag, shader.ShaderParameter);

        assertTrue(vert[0].startsWith("#version 300 es") && vert[0].contains("#define OUTPUT_GENERAL"));
        assertFalse(frag[0].contains("_OUTPUT_TYPE_") || frag[0].contains("#define include") || frag[0].contains("#define INSERTSHADOWFUNC"));
        assertTrue(shader.ShaderFeatures.Slice && shader.ShaderFeatures.Light && shader.ShaderFeatures.EntityHighLight);
        assertEquals(3, shader.ShaderFeatures.Shadow);
        // The shadow maps sit in BaseSampler from slot 2, so the snippet declares no ShadowMap.
        assertTrue(frag[0].contains("#define NO_SHADOWMAP_UNIFORM") && frag[0].contains("_getPCF(BaseSampler[4]"));
    }

    @Test
    public void acute3DLayerAndNodeReadThroughCMemFile() {
        CTerrainEngine e = new CTerrainView(RuntimeEnvironment.getApplication()).TerrainEngine;
        CAcute3DLayer layer = new CAcute3DLayer(e);
        boolean[] opened = {true};
        layer.LoadCompletedCallback = (l, ok) -> opened[0] = ok;
        layer.LoadCallback(layerHeader(2, 6, 0).GetData());
        assertFalse("a newer database version is refused", opened[0]);

        CMemFile header = new CMemFile(ByteOrder.nativeOrder(), layerHeader(2, 5, 0).GetData());
        assertTrue(layer.ImportBase(header));
        layer.Import(header);
        assertTrue(header.IsEOF());

        CMemFile f = new CMemFile(ByteOrder.nativeOrder());
        f.WriteInt32(3); f.WriteInt32(7); f.WriteInt32(-1);      // level, row, no column
        for (int i = 0; i < 3 + 24; i++) f.WriteFloat64(i);     // offset, box corners
        f.WriteInt32(1); f.WriteInt32(8);                       // one child, id 8
        f.WriteInt32(1);                                        // child resolution info
        for (double d : new double[]{64, 30, 1, 2, 3}) f.WriteFloat64(d);
        f.WriteInt16((short) 2); f.WriteInt32(101); f.WriteInt32(102);  // entity ids (version 5)
        for (double d : new double[]{120.1, 24.2, 120.2, 24.1}) f.WriteFloat64(d);
        f.WriteInt32(0x52);                                     // FVF
        f.WriteInt32(1); f.WriteInt32(4); f.WriteByte(new byte[4]);  // one vertex buffer
        f.WriteInt32(2); f.WriteByte(new byte[2]);                    // its index bytes
        f.WriteInt32(1); for (int i : new int[]{0, 0, 3, -1}) f.WriteInt32(i);  // one sub mesh
        f.WriteInt32(0);                                        // no texture
        CAcute3DNode node = (CAcute3DNode) layer.NewNode();
        CMemFile in = new CMemFile(ByteOrder.nativeOrder(), f.GetData());
        node.ImportHeaderBase(in);
        node.ImportHeader(in);

        assertTrue(in.IsEOF());
        assertEquals("7", node.Id);
        assertEquals("8", node.ChildrenNodeInfo[0].Id + "");
        assertEquals(30, node.ChildrenNodeInfo[0].Radius, 0);
        assertEquals(102, node.EntityIds[1]);
        assertEquals(120.2, node.Boundary.east, 0);
        assertEquals(3, node.SubMeshIndexCount[0]);
    }

	@Test
	public void terrainHeightIsTheHighestDemSampleAroundThePoint() {
		CTerrainEngine e = new CTerrainView(RuntimeEnvironment.getApplication()).TerrainEngine;
		CTerrainNode node = (CTerrainNode) e.TerrainLayer.NewNode();
		node.Level = 15; node.Row = 14000; node.Col = 27360;
		// 35 x 35 heights, rows from south to north as the 3D data server sends them: 10 m a row
		CMemFile f = new CMemFile(ByteOrder.nativeOrder());
		for (int r = 0; r < 35; r++) for (int j = 0; j < 35; j++) f.WriteFloat32(10f * r);
		for (double d : new double[]{0, 32, 32, 0}) f.WriteFloat64(d);     // west, north, east, south
		node.ImportHeader(new CMemFile(ByteOrder.nativeOrder(), f.GetData()));
		assertEquals(30f, node.GetHeight(new dorlavex.geometry.GeoPoint(16, 1)), 0);
		assertEquals(330f, node.GetHeight(new dorlavex.geometry.GeoPoint(16, 31)), 0);
	}

    @Test
    public void aPinchWithLevelFingersZoomsAlsoWhenOneFingerDipsBelowTheOther() {
        CTerrainView view = new CTerrainView(RuntimeEnvironment.getApplication());
        dorlavex.gles.GLThreadForTest.frame(view);
        CTerrainEngine e = view.TerrainEngine;
        e.SetDevice(view.GetDevice());      // as Init does; with no GPU it stays uninitialised
        CMoveFun_MultiTouchPanel pinch = new CMoveFun_MultiTouchPanel("");
        pinch.Play(null);
        pinch.Begin(new android.graphics.Point[]{new android.graphics.Point(100, 500), new android.graphics.Point(300, 500)});
        // the fingers spread by 20 pixels; the left one dips a pixel, crossing the angle's ±π seam
        pinch.Continue(new android.graphics.Point[]{new android.graphics.Point(90, 499), new android.graphics.Point(310, 501)});
        Geo3DPoint pos = new Geo3DPoint(0, 0, 1000), v = new Geo3DPoint(0, 0, -1), up = new Geo3DPoint(0, 1, 0);
        pinch.MoveFun_Moving(e, 16, pos, v, up);
        assertTrue("the camera moves toward the ground", pos.z < 1000);
    }

    @Test
    public void cameraTurnsEaseTowardTheirGoalInsteadOfSnapping() {
        CTerrainEngine e = new CTerrainView(RuntimeEnvironment.getApplication()).TerrainEngine;
        Geo3DPoint pos = new Geo3DPoint(1000, 1000, 500), v = new Geo3DPoint(0, 1, 0), up = new Geo3DPoint(0, 0, 1);
        // a flight that turns from north to east at 45 degrees a second is half way after a second
        CMoveFun_Position flight = new CMoveFun_Position(e, "", new Geo3DPoint(pos), new Geo3DPoint(1, 0, 0), new Geo3DPoint(up), 45.0, 2.0, 0.3);
        flight.Play(null);
        flight.MoveFun_Moving(e, 0, pos, v, up);
        flight.MoveFun_Moving(e, 1000, pos, v, up);
        assertEquals(Math.sqrt(0.5), v.x, 1e-6);
        // letting go of a drag rights a rolled camera at 30 degrees a second: 3 of its 30 in 100 ms
        CMoveFun_Mouse drag = new CMoveFun_Mouse("", 0.7, 0L);
        drag.Play(null);
        drag.LButtonDown(new android.graphics.Point(10, 10));
        drag.LButtonUp(new android.graphics.Point(10, 10));
        v = new Geo3DPoint(0, 1, 0);
        up = new Geo3DPoint(0.5, 0, Math.sqrt(0.75));
        drag.MoveFun_Moving(e, 100, pos, v, up);
        assertEquals(Math.sin(Math.toRadians(27)), up.x, 1e-6);
    }
}
