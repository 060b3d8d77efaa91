/*
 * Holds an ordered list of custom entities and the registries they use: serial number, name and
 * type lookups that each entity fills on construction and clears on release. The Add methods pack
 * their arguments into a VarStruct, build the matching entity and append it, so list order is draw
 * order and selection index. Draw renders visible entities with the layer's depth-test setting.
 * DrawSelectFrame writes index and layer passes for entities that are clickable or have a tooltip,
 * and ClickEntity and GetTooltip resolve a key through the serial map.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;
import java.util.HashMap;

import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DPolyline;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_LAYERTYPE;
import dorlavex.gles.ENUM_SELECT_OP;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.serialize.VarArray;
import dorlavex.serialize.VarStruct;

class CCustomLayer implements CLayerInterface{
    /**
     * Static counter shared by all layers, so each layer gets a different SwiftNumber for its
     * selection output, starting from 1.
     */
    static int SN = 1;
    String Name;
    float Opacity = 1f;
    boolean Show = true;
    boolean AfterTerrainDraw = false;
    boolean DepthTest = true;

    /**
     * Per-layer serial counter starting at 0; it only grows, so released numbers are not handed
     * out again.
     */
    private int EntitySN = 0;
    private final HashMap<Integer, CCustomEntity> EntitySNMap = new HashMap<>();
    private final HashMap<String, CCustomEntity> EntityNameMap = new HashMap<>();
    /**
     * Maps an entity type to a map of serial number to entity.
     */
    private final HashMap< Integer, HashMap> EntityTypeMap = new HashMap<Integer, HashMap>();
    final ArrayList<CCustomEntity> Entities = new ArrayList<>();
    private GLCOLOR TempColor = new GLCOLOR();
    final GeoBoundary Boundary = new GeoBoundary();
    int SwiftNumber;
    CTerrainEngine TerrainEngine;

    CCustomLayer(CTerrainEngine _TerrainEngine, String _Name) {
        SwiftNumber = SN++;
        TerrainEngine = _TerrainEngine;
        Name = _Name;
    }

    ArrayList<CCustomEntity> GetEntities() {
        return Entities;
    }

    void OnTerrainLayerDrawNodeUpdate(CLayerInterface Layer, String cmd, int cellID, CNode cell) {
        for (int i = 0; i < Entities.size(); i++) {
            Entities.get(i).OnTerrainLayerDrawNodeUpdate(Layer, cmd, cellID, cell);
        }
    }

    /**
     * Returns the shared TempColor, so the next call overwrites the result and it must be used
     * first; alpha 0.8 with Opacity 0.5 gives 0.4.
     */
    GLCOLOR AdjustOpacity(GLCOLOR Src) {
        TempColor.r = Src.r;
        TempColor.g = Src.g;
        TempColor.b = Src.b;
        TempColor.a = Src.a * Opacity;
        return TempColor;
    }

    CCustomEntity GetEntityByName(String Name) {
        CCustomEntity Entity = EntityNameMap.get(Name);
        return Entity;
    }

    CCustomEntity GetEntityBySN(int SN) {
        CCustomEntity Entity = EntitySNMap.get(SN);
        return Entity;
    }

    void RegisterEntityType(int Type, int SN, CCustomEntity Entity) {
        if (!EntityTypeMap.containsKey(Type))
            EntityTypeMap.put(Type, new HashMap<Integer, CCustomEntity>());

        EntityTypeMap.get(Type).put(SN, Entity);
    }

    void ReleaseEntityType(int Type, int SN) {
        // An unknown type gets an empty map so the remove below never meets null.
        if (!EntityTypeMap.containsKey(Type))
            EntityTypeMap.put(Type, new HashMap<Integer, CCustomEntity>());

        EntityTypeMap.get(Type).remove(SN);
    }

    String RegisterEntityName(CCustomEntity Entity, String Name) {
        // On a duplicate the name is refused and null returned; the existing owner keeps it.
        boolean Exist = EntityNameMap.containsKey(Name);
        if (!Exist) {
            EntityNameMap.put(Name, Entity);
            return Name;
        }
        return null;
    }

    void ReleaseEntityName(String Name) {
        EntityNameMap.remove(Name);
    }

    int AllocateEntitySN(CCustomEntity Entity) {
        int SN = EntitySN++;
        EntitySNMap.put(SN, Entity);
        return SN;
    }

    void ReleaseEntitySN(int SN) {
        EntitySNMap.remove(SN);
    }

    void SetAfterTerrainDraw(boolean AfterTerrain) {
        AfterTerrainDraw = AfterTerrain;
    }

    void SetDepthTest(boolean DepthTest) {
        this.DepthTest = DepthTest;
    }

    void SetOpacity(float Opacity) {
        // Clamped to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        this.Opacity = Math.min(Math.max(Opacity, 0.0f), 1.0f);
    }

    @Override
    public void EnableShow(boolean Enable) {
        Show = Enable;
    }

    @Override
    public boolean IsShow() {
        return Show;
    }

    @Override
    public String GetName() {
        return Name;
    }

    String GetTooltip(int key) {
        CCustomEntity Entity = EntitySNMap.get(key);
        if (Entity != null)
            return EntitySNMap.get(key).GetTooltip();
        return null;
    }

    @Override
    public String GetUrl() {
        return "";
    }

    @Override
    public GeoBoundary GetBoundary() {
        return new GeoBoundary(Boundary);
    }

    void ClickEntity(int key, GeoPoint mousePos) {
        CCustomEntity Entity = EntitySNMap.get(key);
        if (Entity!= null && Entity.OnClick != null) {
            Entity.OnClick.OnClick(mousePos, Entity.GetAttr(), Entity.GetSN(), Entity.GetName());
        }
    }

    @Override
    public String GetIP() {
        return null;
    }

    @Override
    public int GetPort() {
        return 0;
    }

    /**
     * Fixed at 0 and SetAlpha ignores its value; this layer's transparency is held in Opacity.
     */
    @Override
    public float GetAlpha() {
        return 0;
    }

    @Override
    public void SetAlpha(float alpha) {

    }

    void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        if (!Show)
            return;
        int cnt = Entities.size();
        // Iterates over a snapshot, so an entity added to or removed from the list while drawing
        // does not disturb this loop.
        CCustomEntity[] drawEntityies = Entities.toArray(new CCustomEntity[]{});
        for (int i = 0; i < cnt; i++) {
            if (drawEntityies[i].IsShow()) {
                // Set per entity; the call after the loop turns depth testing back on, so drawing
                // after this layer does not inherit a disabled setting.
                Device.EnableDepthTest(DepthTest);
                drawEntityies[i].Draw(Device, WorldMatrix, Frustum);
            }
        }

        Device.EnableDepthTest(true);
    }

    void DrawSelectFrame(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum) {
        if (!Show)
            return;
        // With blending off, the selection values are not mixed with what is already drawn; it is
        // not turned back on here.
        Device.SetSelectOp(ENUM_SELECT_OP.UNIFORM);
        Device.EnableAlphaBlend(false);
        for (int i = 0; i < Entities.size(); i++) {
            if (Entities.get(i).IsShow())
                if (Entities.get(i).OnClick != null || Entities.get(i).Tooltip != null) {
                    // The index written is the entity's position in Entities, paired with this
                    // layer's SwiftNumber; each entity is then drawn twice, once for the index
                    // pass and once for the layer pass.
                    Device.SetSelectIndex(i, SwiftNumber, ENUM_LAYERTYPE.CUSTOM_LAYER);
                    Device.BeginDrawSelectIndex();
                    Entities.get(i).Draw(Device, WorldMatrix, Frustum);
                    Device.EndDrawSelectIndex();
                    Device.BeginDrawSelectLayer();
                    Entities.get(i).Draw(Device, WorldMatrix, Frustum);
                    Device.EndDrawSelectLayer();
                }
        }
    }

    int GetEntityCount() {
        return Entities.size();
    }

    int GetEntityCount(int Type) {
        // Unknown types get an empty map, so the count is 0 rather than a null dereference.
        if (EntityTypeMap.get(Type) == null)
            EntityTypeMap.put(Type, new HashMap<Integer, CCustomEntity>());

        return EntityTypeMap.get(Type).size();
    }

    boolean RemoveEntity(int entity) {
        boolean ret = false;
        if (entity >= 0 && entity < Entities.size()) {
            // Release comes first so the entity's serial, name and type entries leave the
            // registries before the list drops it.
            Entities.get(entity).ReleaseEntity();
            Entities.remove(entity);
            ret = true;
        }

        // The screen is refreshed even when the index was out of range and nothing was removed.
        TerrainEngine.UpdateScreen();
        return ret;
    }

    boolean RemoveEntity(CCustomEntity entity) {
        boolean ret = false;
        for (int i = 0; i < Entities.size(); i++) {
            // Only the first match is removed.
            if (Entities.get(i).equals(entity)) {
                Entities.get(i).ReleaseEntity();
                Entities.remove(i);
                ret = true;
                break;
            }
        }

        TerrainEngine.UpdateScreen();
        return ret;
    }

    void RemoveAllEntity() {
        int cnt = Entities.size();
        // Releases every entity but, unlike RemoveEntity, does not refresh the screen.
        for (int i=0; i < cnt; i++) {
            Entities.get(i).ReleaseEntity();
        }
        Entities.clear();
    }

    void DeInit() {
        RemoveAllEntity();
    }

    void UnionBoundary(GeoBoundary Boundary) {
        // Called right after the add, so a size of 1 means the first entity: its box replaces the
        // starting Boundary instead of being unioned with it.
        if (Entities.size() == 1)
            this.Boundary.CopyFrom(Boundary);
        else
            this.Boundary.Union(Boundary);
    }
    CCustomPoint AddPointEntity(Geo3DPoint Point, String Color, float Alpha, int Size, boolean AbsHeight, String PointTexture, int Epsg, VarStruct Label) {
        VarStruct Parameter = new VarStruct();

        // Here geo, color and size are one-element arrays, while the polyline and polygon methods
        // set them as plain values.
        VarArray Pos = Parameter.get("geo").CreateArray(1);
        Pos.get(0).Set(Point);
        VarArray ColorArray = Parameter.get("color").CreateArray(1);
        ColorArray.get(0).Set(Color);
        VarArray SizeArray = Parameter.get("size").CreateArray(1);
        SizeArray.get(0).Set(Size);
        Parameter.get("opacity").Set(Alpha);
        Parameter.get("absHeight").Set(AbsHeight);
        if (PointTexture != null)
            Parameter.get("symbol").Set(PointTexture);
        Parameter.get("epsg").Set(Epsg);
        // Label offset is fixed at 0,0 and point offset at 100,100 for every point added this way.
        VarStruct LabelOffset = Parameter.get("labelOffset").CreateStruct();
        LabelOffset.get("x").Set(0);
        LabelOffset.get("y").Set(0);
        VarStruct PointOffset = Parameter.get("pointOffset").CreateStruct();
        PointOffset.get("x").Set(100);
        PointOffset.get("y").Set(100);
        Parameter.get("label").Set(Label);
        // The base constructor registers serial and type here, and a name only when the parameters
        // hold one, which these Add methods never set.
        CCustomPoint entity = new CCustomPoint(this, TerrainEngine, Parameter);
        Entities.add(entity);
        // The box covers a single point, e.g. (10,20) gives 10,20 to 10,20.
        UnionBoundary(new GeoBoundary(Point.x, Point.y, Point.x, Point.y));
        return entity;
    }

    CCustomPolyline AddPolylineEntity(Geo3DPolyline Polyline, String Color, float Alpha, int Size, int Epsg) {
        VarStruct Parameter = new VarStruct();

        Parameter.get("geo").Set(Polyline);
        Parameter.get("color").Set(Color);
        Parameter.get("size").Set(Size);
        Parameter.get("opacity").Set(Alpha);
        Parameter.get("epsg").Set(Epsg);
        CCustomPolyline entity = new CCustomPolyline(this, TerrainEngine, Parameter);
        Entities.add(entity);
        return entity;
    }

    CCustomSurfacePolyline AddSurfacePolylineEntity (GeoPolyline Polyline, String Color, float Alpha, int Size, int Epsg) {
        VarStruct Parameter = new VarStruct();
        Parameter.get("geo").Set(Polyline);
        Parameter.get("color").Set(Color);
        Parameter.get("size").Set(Size);
        Parameter.get("opacity").Set(Alpha);
        Parameter.get("epsg").Set(Epsg);
        CCustomSurfacePolyline entity = new CCustomSurfacePolyline(this, TerrainEngine, Parameter);
        Entities.add(entity);
        return entity;
    }

    CCustomSurfacePolygonSet AddSurfacePolygonSetEntity(GeoPolygonSet PolygonSet, String Color, float Alpha, int Epsg) {
        VarStruct Parameter = new VarStruct();
        Parameter.get("geo").Set(PolygonSet);
        Parameter.get("color").Set(Color);
        Parameter.get("opacity").Set(Alpha);
        Parameter.get("epsg").Set(Epsg);
        CCustomSurfacePolygonSet entity = new CCustomSurfacePolygonSet(this, TerrainEngine, Parameter);
        Entities.add(entity);
        return entity;
    }
}
