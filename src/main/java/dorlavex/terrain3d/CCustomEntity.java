/*
 * Base for drawable entities held by a custom layer. Construction asks the layer for a serial
 * number, files the entity under its type and, when the parameter struct has a name, under that
 * name; ReleaseEntity undoes those registrations before the subclass's own Release. Subclasses
 * supply type, parameters, bounding sphere and drawing, while the base keeps the show, click and
 * tooltip state the layer reads when building its selection frame. Goto uses the bounding sphere
 * to place the terrain camera above the entity.
 */
package dorlavex.terrain3d;

import java.util.ArrayList;

import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DSphere;
import dorlavex.gles.DEVICE;
import dorlavex.gles.Matrix4;
import dorlavex.serialize.VarStruct;

abstract class CCustomEntity {
    static class CCustomAttr {

    }
    interface Clickable {
        void OnClick(GeoPoint Pos2D, Object Attr, int SN, String Name);
    }

    protected CCustomLayer Layer;
    protected CTerrainEngine TerrainEngine;

    protected CCustomEntity Root = null;
    protected CCustomEntity Parent = null;
    protected ArrayList<CCustomEntity> Children = new ArrayList<>();

    String Name = null;
    int SN;

    protected boolean Show = true;

    protected Clickable OnClick = null;
    String Tooltip = null;

    GeoBoundary Boundary = new GeoBoundary();
    /**
     * Filled by the subclass's ResetBoundingSphere; Goto does nothing while it stays null.
     */
    Geo3DPoint BoundingSphereCenter = null;
    double BoundingSphereRadius = 0;
    Geo3DSphere BoundingSphere = null;

    CCustomEntity(CCustomLayer _Layer, CTerrainEngine _TerrainEngine, VarStruct Parameter, CCustomEntity _Root, CCustomEntity _Parent) {
        Layer = _Layer;
        TerrainEngine = _TerrainEngine;

        Root = dorlavex.common.Utility.Default(_Root, this);
        Parent = dorlavex.common.Utility.Default(_Parent, (CCustomEntity) null);

        Children.clear();
        Name = null;
        SN = 0;
        Show = true;
        OnClick = null;
        Tooltip = null;
        Boundary = new GeoBoundary();

        BoundingSphereCenter = null;
        BoundingSphereRadius = 0;
        BoundingSphere = null;

        Boundary.SetNegativeInfinity();

        // Init runs inside the base constructor, before subclass field initializers, so the
        // GetType that RegisterType calls must not depend on subclass fields.
        Init(Parameter);
    }

    CCustomEntity(CCustomLayer Layer, CTerrainEngine TerrainEngine, VarStruct Parameter) {
        this(Layer, TerrainEngine, Parameter, null, null);
    }

    private void Init(VarStruct Parameter) {
        // The serial number is allocated first because RegisterType files the entity under SN.
        SN = AllocateSN();
        RegisterType();

        if (Parameter != null) {
            if (Parameter.ContainsKey("name"))
                this.Name = RegisterName( Parameter.get("name").GetString());
            if (Parameter.ContainsKey("tooltip"))
                SetTooltip(Parameter.get("tooltip").GetString());
        }
    }

    abstract void UpdateParameter(VarStruct Parameter);
    abstract VarStruct CloneParameter();
    VarStruct GetParameter() {
        return CloneParameter();
    }
    String RegisterName(String Name) {
        return Layer.RegisterEntityName(this, Name);
    }

    void ReleaseName() {
        Layer.ReleaseEntityName(Name);
        Name = null;
    }

    void RegisterType() {
        Layer.RegisterEntityType(GetType(), SN, this);
    }

    void ReleaseType() {
        Layer.ReleaseEntityType(GetType(), SN);
    }

    int AllocateSN() {
        return Layer.AllocateEntitySN(this);
    }

    void ReleaseSN() {
        Layer.ReleaseEntitySN(SN);
    }

    abstract int GetType();
    abstract void InitParameter();
    abstract void Release();
    String GetTooltip() {
        return Tooltip;
    }
    Object GetAttr() {
        return null;
    }
    String GetName() {
        return Name;
    }
    int GetSN() {
        return SN;
    }

    abstract void ResetBoundingSphere();

    /**
     * Drops the serial, name and type entries from the layer, then calls the subclass's Release.
     */
    void ReleaseEntity() {
        ReleaseSN();
        ReleaseName();
        ReleaseType();
        Release();
    }

    boolean IsShow() {
        return Show;
    }

    boolean NeedOutputSelectFrame() {
        return OnClick != null || Tooltip != null;
    }
    void SetOnClick(Clickable Event) {
        OnClick = Event;
    }
    void SetTooltip(String Tooltip) {
        this.Tooltip = Tooltip;
    }

    void SetShowFlag(boolean Show) {
        this.Show = Show;
    }

    boolean SetName(String Name) {
        if (Name == null) {
            ReleaseName();
            return true;
        }

        // Reference comparison; an equal string held in another object is found below as this
        // entity's own entry and also returns false.
        if (Name == this.Name)
            return false;

        // the name is already taken by another entity
        CCustomEntity ret = Layer.GetEntityByName(Name);
        if (ret != null)
            return false;

        // The old name is freed only after the check passes, so a refused rename keeps the current
        // one.
        ReleaseName();
        this.Name = RegisterName(Name);
        return true;
    }

    abstract void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum);

    void Goto(float Distance) {
        ResetBoundingSphere();
        if (BoundingSphereCenter == null) return;
        Geo3DPoint CameraPosition = new Geo3DPoint(BoundingSphereCenter);
        TerrainEngine.WorldXYZToWorldMap(CameraPosition);
        TerrainEngine.WorldMapToMap(CameraPosition);
        // half of the camera field of view, in radians
        double SSEDenominator = 2.0 * Math.tan(0.39269908169872425);
        final double SSE = 0.4;
        // Distance that fits the sphere: the radius over SSE times the denominator, so doubling
        // the radius doubles it; it is added to the caller's Distance above the sphere center.
        double DistanceToSphere = BoundingSphereRadius / (SSE * SSEDenominator);
        CameraPosition.z = CameraPosition.z + Distance + DistanceToSphere;
        // The camera looks straight down, with +y as up.
        Geo3DPoint CameraDir = new Geo3DPoint(0.0, 0.0, -1.0);
        Geo3DPoint CameraUp = new Geo3DPoint(0.0, 1.0, 0.0);
        TerrainEngine.TerrainView.Goto(CameraPosition, CameraDir, CameraUp);
    }

    /**
     * Per-entity hook that CCustomLayer forwards terrain node updates to; empty by default.
     */
    public void OnTerrainLayerDrawNodeUpdate(CLayerInterface Layer, String cmd, int cellID, CNode cell) {

    }
}
