package dorlavex.terrain3d;

import java.util.ArrayList;
import java.util.List;

import dorlavex.geometry.GeoPoint;
import dorlavex.geometry3d.Geo3DPoint;

/**
 * Looks into the engine's layers for tests, and stands for the GPU's select buffer in a click.
 */
public final class TerrainForTest {
    private TerrainForTest() {
    }

    /** The entity ids of a pipeline layer's drawn nodes, as they were imported. */
    public static List<Integer> entityIds(ov.Layer layer) {
        List<Integer> ids = new ArrayList<>();
        for (CNode node : ((CLayer) layer.mLayer).DrawNodes.values())
            ids.addAll(((CPipelineNode) node).EntityIds);
        return ids;
    }

    /** What the engine does when the select buffer shows this entity under a tap (ProcessMouseClick). */
    public static void click(ov.Layer layer, int entityId) {
        ((SelectableLayer) layer.mLayer).OnEntitySelected(entityId);
        ((CLayer) layer.mLayer).ClickEntity(entityId, new GeoPoint(100, 100));
    }

    /** The points of a custom layer's entities. */
    public static List<Geo3DPoint> points(ov.Layer layer) {
        List<Geo3DPoint> points = new ArrayList<>();
        for (CCustomEntity entity : ((CCustomLayer) layer.mLayer).Entities)
            points.addAll(((CCustomPoint) entity).GetAttr().GetPoint());
        return points;
    }

    /** The last GPS fix that the built-in AR helper took, at its ground height. */
    public static Geo3DPoint arFix(ov.TerrainView view) {
        return ((ov.ARHelper_BuildIn) view.getARHelper()).Pos;
    }

    public static boolean isTrialServer(ov.TerrainView view) {
        return view.TerrainEngine.TerrainLayer.IsTrialVersionServer;
    }
}
