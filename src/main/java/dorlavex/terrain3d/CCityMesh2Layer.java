/*
 * Draws a terrain layer made of city mesh tiles and lets the user pick and highlight entities in
 * it. Import reads the layer header, Loaded creates the draw and select shader programs, and Draw
 * or DrawSelectFrame then set layer-wide uniforms and hand the actual drawing to each node in
 * CurrentDrawNodes. Loaded must run before either draw pass, because both passes call into the
 * shader objects it creates. The public setters only change fields and call
 * TerrainEngine.UpdateScreen, so their effect appears on the next frame. Selection state is kept
 * both here in EntitySelectedIds and per node through SetEntitySelected.
 */
package dorlavex.terrain3d;

import android.opengl.GLES30;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import dorlavex.common.CMemFile;
import dorlavex.geometry3d.Geo3DAABox;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.DEVICE;
import dorlavex.gles.ENUM_BLEND;
import dorlavex.gles.ENUM_COMPARE_FUN;
import dorlavex.gles.ENUM_CULL_TYPE;
import dorlavex.gles.ENUM_SELECT_OUTPUT;
import dorlavex.gles.ENUM_TSS_ARG;
import dorlavex.gles.ENUM_TSS_OP;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;

/**
 * Implements SelectableLayer so that the select pass can write per-entity indices and
 * OnEntitySelected can toggle highlighting.
 */
class CCityMesh2Layer   extends CLayer implements SelectableLayer {

    int MaxLevel = 0;
    Geo3DAABox AABox = new Geo3DAABox();
    CCityMesh2Shader CityMesh2Shader = null;
    CCityMesh2SelectShader CityMesh2SelectShader = null;
    int CullType = 0;

    /**
     * Selected entity ids, toggled by OnEntitySelected; an id is added only when indexOf finds it
     * missing, so each id appears at most once.
     */
    final ArrayList<Integer> EntitySelectedIds = new ArrayList<Integer>();
    /**
     * Filled by Import from the header id list when its count is positive; both arrays stay empty
     * otherwise.
     */
    int[] EntityHideIds = new int[0];
    int[] EntityHideIndex = new int[0];
    boolean IsEnableHide = false;

    int[] EntityColoredIds = new int[0];
    GLCOLOR[] EntityColors = new GLCOLOR[0];

    boolean InvisibleDraw = false;

    double  FloorScale = 1.0;
    /**
     * SetDrawMode writes this field for category 1 and DrawMode_noModel for category 0;
     * SetLayerDrawUniforms uploads both as shader ints.
     */
    int DrawMode_Model = 3;
    int DrawMode_noModel = 2;
    boolean FloorModeUseHeightValue = false;
    TEXTURE FloorModeTexture = null;

    /**
     * OverlayLayerName is set by SetOverlayName, and GetOverlayLayer resolves it lazily into
     * OverlayLayerHandle.
     */
    String OverlayLayerName = null;
    CTerrainLayer.Overlay OverlayLayerHandle = null;
    boolean HasMaskLayer = false;
    String MaskLayerName = null;

    boolean  IsDrawShadowBuffer = false;
    boolean  IsSupportOffset = true;

    boolean  AlphaTest = false;
    /**
     * AlphaRef is kept in the 0..1 range; SetAlphaFunc converts it from a 0..255 input.
     */
    int  AlphaFunc = 7;
    float  AlphaRef = 0.5f;
    /**
     * When ZScaleMode is on, ZScale is used only for oblique views; Draw uses a fixed 0.8 for
     * near-vertical views and 1.0 when the mode is off.
     */
    boolean    ZScaleMode = false;
    float    ZScale= 0.5f;
    /**
     * Set by Import from the data version: 56 for version 5 and below, 64 otherwise.
     */
    int    VertexSize=0;

    CCityMesh2Layer(CTerrainEngine   TerrainEngine) {
        super(TerrainEngine);
        // VersionCheck accepts only server database versions up to this value.
        this.ClientDatabaseVersion = 7;
    }

    @Override
    protected LAYER_TYPE GetType() {
        return LAYER_TYPE.TYPE_CITYMESH2;
    }

    @Override
    protected void Import(CMemFile   MemFile) {
        MaxLevel = MemFile.ReadInt32();
        AABox.m_Min.x = MemFile.ReadFloat64();
        AABox.m_Min.y = MemFile.ReadFloat64();
        AABox.m_Min.z = MemFile.ReadFloat64();
        AABox.m_Max.x = MemFile.ReadFloat64();
        AABox.m_Max.y = MemFile.ReadFloat64();
        AABox.m_Max.z = MemFile.ReadFloat64();

        if (Ver >= 2) {
            int  EntityCount = MemFile.ReadInt32();
            if (EntityCount>0) {
                EntityHideIndex = new int[] { 0 };
                int[] Tmp = new int[EntityCount];
                for (int i = 0; i < EntityCount; i++)
                { Tmp[i] = MemFile.ReadInt32(); }
                EntityHideIds = Tmp;
            }
        }

        if (Ver >= 4) {
            HasMaskLayer = (MemFile.ReadInt16() == 1);
        }

        if (Ver<= 5) {
            VertexSize = 56;
        }
        else {
            VertexSize = 64;
        }
    }

    @Override
    protected void Loaded() {
        // Only constructs the programs; compiling them needs the view's context, so Draw and
        // DrawSelectFrame call Init lazily on first use.
        CityMesh2Shader= new CCityMesh2Shader(TerrainEngine.Device, TerrainEngine);
        CityMesh2SelectShader= new CCityMesh2SelectShader(TerrainEngine.Device, TerrainEngine);
    }

    @Override
    protected void Unloaded()
    {
        // The overlay is removed by MaskLayerName, and only when the header flagged a mask layer.
        if (HasMaskLayer) {
            TerrainEngine.TerrainLayer.RemoveOverlay(MaskLayerName);
        }
    }


    @Override
    protected CNode NewNode() {
        return new CCityMesh2Node(this);
    }

    void  ResetLight(DEVICE   Device)
    {
        if (this.UseLight) {
            this.CityMesh2Shader.Uniforms.SetUniform("UseLight", this.UseLight);
        }
        else {
            this.CityMesh2Shader.Uniforms.SetUniform("UseLight", Device.IsEnableLight());
        }
        if (this.LightColor != null) {
            this.CityMesh2Shader.Uniforms.SetUniform("LightColor", new float[] {this.LightColor.r,this.LightColor.g,this.LightColor.b});
        }
        else {
            GLCOLOR Color = (GLCOLOR)Device.GetLightprototype()[1];
            this.CityMesh2Shader.Uniforms.SetUniform("LightColor", new float[] {Color.r,Color.g,Color.b});
        }

        Geo3DPoint  Dir = (Geo3DPoint)Device.GetLightprototype()[0];
        this.CityMesh2Shader.Uniforms.SetUniform("LightDirection", Dir.x,Dir.y,Dir.z);
        this.CityMesh2Shader.Uniforms.SetUniform("LightAmbientColor", new float[] { this.LightAmbientColor.r, this.LightAmbientColor.g, this.LightAmbientColor.b });
        this.CityMesh2Shader.Uniforms.SetUniform("Exposure", new double[] { this.Exposure });
        this.CityMesh2Shader.Uniforms.SetUniform("Gamma", new double[] { this.Gamma });

    }

    @Override
    protected void InitDraw(DEVICE Device) {
    }

    @Override
    void CurrentDrawNodeUpdated(Geo3DFrustum   frustum) {
    }

    @Override
    protected void ProcessThreadMsg(int MsgId, Object Parameter, Object Handle) {
    }

    @Override
    protected void PrepareNodeUpdate(List<String> NeedRemoveNodeKey, List<CNode> NewDrawNodes) {
    }

    @Override
    protected void NodeUpdated(List<String> NeedRemoveNodeKey, List<CNode> NewDrawNodes) {
    }

    @Override
    protected void Draw(DEVICE Device,  Matrix4  WorldMatrix, Geo3DFrustum Frustum, float Brightness, Object BatchAllocator ) {
        if (InvisibleDraw){
            return;
        }

        if (!CityMesh2Shader.IsInit()) {
            CityMesh2Shader.Init(TerrainEngine.TerrainView.getContext());
        }

        Device.ClearBindTexture();

        if (GetOverlayLayer() != null) {
            MergeOverlay(Device);
        }

        CityMesh2Shader.UseProgram();
        CityMesh2Shader.Uniforms.SetUniform("AlphaTest", new int[] { this.AlphaTest ? 1 : 0 });
        CityMesh2Shader.Uniforms.SetUniform("AlphaFunc", new int[] { this.AlphaFunc });
        CityMesh2Shader.Uniforms.SetUniform("AlphaRef", new float[] { this.AlphaRef });
        if (ZScaleMode)
        {
            Geo3DPoint  BaseV = new Geo3DPoint(0.0, 0.0, -1.0);
            Geo3DPoint V = TerrainEngine.V;
            if (Utility.GetIncludedAngle(BaseV, V) < 20)
            {
                CityMesh2Shader.Uniforms.SetUniform("ZScale", new float[] { 0.8f });
            }
            else {
                CityMesh2Shader.Uniforms.SetUniform("ZScale", new float[] { this.ZScale });
            }
        }
        else {
            CityMesh2Shader.Uniforms.SetUniform("ZScale", new float[] { 1.0f });
        }
        SetFeatureUniforms(CityMesh2Shader, Frustum, null);

        if (CurrentDrawNodes.size() > 0) {
            Device.SetCullType(CullType);
            SetLayerDrawUniforms(Device);

            for (int i = 0; i < CurrentDrawNodes.size(); i++) {
                CurrentDrawNodes.get(i).Draw(Device, WorldMatrix, Frustum, Brightness, BatchAllocator);
            }

            Device.SetCullType(ENUM_CULL_TYPE.NONE);
        }

        ResetFeatureUniforms(CityMesh2Shader);
        Device.ClearBindTexture();
    }

    @Override
    protected void DrawSelectFrame(DEVICE Device,  Matrix4 WorldMatrix, Geo3DFrustum Frustum) {

        Device.ClearBindTexture();

        if (!CityMesh2SelectShader.IsInit()) {
            if (!CityMesh2SelectShader.Init(TerrainEngine.TerrainView.getContext())) {
                return;
            }
        }

        CityMesh2SelectShader.UseProgram();
        // The layer serial number is what the shader writes in LAYER output mode, so picking can
        // tell which layer was hit.
        CityMesh2SelectShader.SetLayerSN(this.SwiftNumber);

        if (ZScaleMode)
        {
            Geo3DPoint   BaseV = new Geo3DPoint(0.0, 0.0, -1.0);
            Geo3DPoint   V = TerrainEngine.V;
            if (Utility.GetIncludedAngle(BaseV, V) < 20)
            {
                CityMesh2SelectShader.Uniforms.SetUniform("ZScale", new float[] { 0.8f });
            }
            else {
                CityMesh2SelectShader.Uniforms.SetUniform("ZScale", new float[] { this.ZScale });
            }
        }
        else {
            CityMesh2SelectShader.Uniforms.SetUniform("ZScale", new float[] {  1.0f });
        }

        Device.EnableAlphaBlend(false);
        SetFeatureUniforms(CityMesh2SelectShader, Frustum, null);

        if (CurrentDrawNodes.size() > 0) {

            for (int i = 0; i < CurrentDrawNodes.size(); i++) {
                Device.BeginDrawSelectIndex();
                CurrentDrawNodes.get(i).DrawSelectFrame(Device, WorldMatrix, Frustum);
                Device.EndDrawSelectIndex();
            }
        }

        ResetFeatureUniforms(CityMesh2SelectShader);
        Device.ClearBindTexture();
    }

    /**
     * Must be called after CityMesh2Shader.UseProgram; Draw calls it only when there are nodes to
     * draw.
     */
    void SetLayerDrawUniforms(DEVICE Device) {
        CityMesh2Shader.Uniforms.SetUniform("FloorScale", new double[] { FloorScale });
        CityMesh2Shader.Uniforms.SetUniform("DrawModeForModel", new int[]{  DrawMode_Model  });
        CityMesh2Shader.Uniforms.SetUniform("DrawModeForNoModel", new int[]{ DrawMode_noModel  });
    }

    @Override
    protected void DrawBoundingVolume(DEVICE Device, Matrix4  WorldMatrix, Geo3DFrustum Frustum, boolean ShowID) {
        if (CurrentDrawNodes.size() > 0) {
            Device.SetAlphaOp(0, ENUM_TSS_OP.SELECTARG1);
            Device.SetAlphaArg1(0, ENUM_TSS_ARG.TFACTOR);
            Device.SetColorOp(1, ENUM_TSS_OP.DISABLE);
            Device.SetColorOp(2, ENUM_TSS_OP.DISABLE);
            Device.SetColorOp(3, ENUM_TSS_OP.DISABLE);
            Device.SetColorArg1(0, ENUM_TSS_ARG.TFACTOR);
            Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);

            Device.SetDepthFunc(ENUM_COMPARE_FUN.LESS);
            Device.SetConstColor(0, new GLCOLOR(0.0f, 1.0f, 0.0f, 1.0f));
            for (int i = 0; i < CurrentDrawNodes.size(); i++) {
                CurrentDrawNodes.get(i).DrawBoundingVolume(Device, WorldMatrix, Frustum, ShowID);
            }

            Device.SetDepthFunc(ENUM_COMPARE_FUN.GREATER);
            Device.SetConstColor(0, new GLCOLOR(1.0f, 0.0f, 0.0f, 0.2f));
            for (int i = 0; i < CurrentDrawNodes.size(); i++) {
                CurrentDrawNodes.get(i).DrawBoundingVolume(Device, WorldMatrix, Frustum, false);
            }

            Device.SetDepthFunc(ENUM_COMPARE_FUN.LESSEQUAL);
        }
    }

    @Override
    boolean VersionCheck(int ServerDatabaseVersion, int ServerLayerVersion)
    {
        if (ServerDatabaseVersion <= ClientDatabaseVersion)
        {
            if (ServerLayerVersion == this.ClientLayerVersion)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Category 0 sets the no-model mode and 1 sets the model mode; other ids change nothing but
     * still trigger a redraw. The mode is stored and the screen refreshed even when Ver is below
     * 7; in that case false only reports that the data may not support it.
     */
    boolean  SetDrawMode(int FeatureCatID, int DrawMode) {
        switch (FeatureCatID) {
            case 0:
                this.DrawMode_noModel = DrawMode;
                break;

            case 1:
                this.DrawMode_Model = DrawMode;
                break;

            default:
                break;
        }
        this.TerrainEngine.UpdateScreen();
        if (Ver < 7) {
            Log.e("EnableFloorMode", "Old version Data! Could produce Exceptional Result!");
            return false;
        }
        return true;
    }

    void  SetFloorModeScale(double Scale) {
        this.FloorScale= Scale;
        this.TerrainEngine.UpdateScreen();
    }

    /**
     * Sets fixed-function state for the overlay: no culling, colour taken from the texture, alpha
     * modulated with it, source-alpha blending enabled and depth LESS. It then has each current
     * node, cast to CCityMesh2Node, merge its overlay. Only the depth function is restored (to
     * LESSEQUAL); blending stays enabled and culling stays NONE when Draw continues.
     */
    void MergeOverlay(DEVICE Device) {
        if (InvisibleDraw){return;}

        Device.ClearBindTexture();
        Device.SetCullType(ENUM_CULL_TYPE.NONE);
        Device.SetColorOp(0, ENUM_TSS_OP.SELECTARG1);
        Device.SetColorOp(1, ENUM_TSS_OP.DISABLE);
        Device.SetColorOp(2, ENUM_TSS_OP.DISABLE);
        Device.SetColorOp(3, ENUM_TSS_OP.DISABLE);
        Device.SetColorArg1(0, ENUM_TSS_ARG.TEXTURE);
        Device.SetDepthFunc(ENUM_COMPARE_FUN.LESS);
        Device.SetAlphaOp(0, ENUM_TSS_OP.MODULATE);
        Device.SetAlphaArg1(0, ENUM_TSS_ARG.TEXTURE);
        Device.SetAlphaBlend(ENUM_BLEND.SRCALPHA, ENUM_BLEND.INVSRCALPHA);
        Device.EnableAlphaBlend(true);

        for (int i = 0; i < this.CurrentDrawNodes.size(); i++) {
            ((CCityMesh2Node)this.CurrentDrawNodes.get(i)).MergeOverlay(Device);
        }
        Device.SetDepthFunc(ENUM_COMPARE_FUN.LESSEQUAL);
    }

    /**
     * Resolves the named overlay lazily and caches it. A cached handle found released is dropped,
     * so that call returns null and the next call looks the overlay up again. A null name always
     * gives null.
     */
    CTerrainLayer.Overlay  GetOverlayLayer() {
        CTerrainLayer.Overlay   Ret = null;
        if (OverlayLayerName != null) {
            if (OverlayLayerHandle == null) {
                OverlayLayerHandle = TerrainEngine.TerrainLayer.GetOverlay(OverlayLayerName);
            }
            else {
                if (OverlayLayerHandle.IsReleased) {
                    OverlayLayerHandle = null;
                }
            }
            Ret = OverlayLayerHandle;
        }
        return Ret;
    }

    /**
     * The cached handle is cleared first. Before Ver 3 the call returns false and leaves the name
     * unchanged. Otherwise the name is kept only if the overlay exists now; an unknown name clears
     * it, which turns the overlay off. On both of these paths, every node's overlay frame is
     * released so it is rebuilt against the new overlay.
     */
    public boolean SetOverlayName(String LayerName) {
        boolean  Ret = false;
        OverlayLayerHandle = null;
        if (Ver < 3) {
            return Ret;
        }
        CTerrainLayer.Overlay  Layer = TerrainEngine.TerrainLayer.GetOverlay(LayerName);
        if (Layer != null) {
            OverlayLayerName = LayerName;
            OverlayLayerHandle = null;
            Ret = true;
        }
        else {
            OverlayLayerName = null;
        }

        ReleaseOverlayFrame();
        return Ret;
    }

    void ReleaseOverlayFrame() {
        // Walks all DrawNodes, not just CurrentDrawNodes, so nodes off screen also drop their
        // overlay frame.
        for (CNode Node : this.DrawNodes.values()) {
            if (Node instanceof CCityMesh2Node) {
                ((CCityMesh2Node)Node).ReleaseOverlayFrame();
            }
        }
    }

    @Override
    public String GetTooltip(AsyncCallback CallBackObject)
    { return null; }

    @Override
    public void OnEntitySelected(int SelectId) {
        CCityMesh2Node[] Nodes = this.DrawNodes.values().toArray(new CCityMesh2Node[0]);
        if (SelectId != -1) {
            int  FindId = this.EntitySelectedIds.indexOf(SelectId);
            if (FindId < 0) {
                this.EntitySelectedIds.add(SelectId);
                for (int i = 0; i < Nodes.length; i++) {
                    int EntitySN = Nodes[i].EntityIds.indexOf(SelectId);
                    if (EntitySN > -1) {
                        Nodes[i].SetEntitySelected(EntitySN, true);
                    }
                }
            }
            else {
                // FindId is an int, so this removes by position, which is exactly the position
                // indexOf returned.
                this.EntitySelectedIds.remove(FindId);
                for (int i = 0; i < Nodes.length; i++) {
                    int EntitySN = Nodes[i].EntityIds.indexOf(SelectId);
                    if (EntitySN > -1) {
                        Nodes[i].SetEntitySelected(EntitySN, false);
                    }
                }
            }
        }
        else {
            if (this.EntitySelectedIds.size() == 0) {
                return;
            }
            this.EntitySelectedIds.clear();
            for (int i = 0; i < Nodes.length; i++) {
                Nodes[i].ResetEntitySelected();
            }
        }

        this.TerrainEngine.UpdateScreen();
    }

    public void EnableAlphaTest(boolean  Enable) {
        this.AlphaTest = Enable;
        this.TerrainEngine.UpdateScreen();
    }

    /**
     * Ref is given on a 0..255 scale, then normalised and clamped. For example, 128 becomes about
     * 0.502, 300 clamps to 1.0 and -5 clamps to 0.0.
     */
    public void SetAlphaFunc(int  Func, float Ref)
    {
        this.AlphaFunc = Func;
        this.AlphaRef = Ref / 255.0f;
        if (this.AlphaRef>1.0f) {
            this.AlphaRef = 1.0f;
        }
        else if (this.AlphaRef<0.0f) {
            this.AlphaRef = 0.0f;
        }
        this.TerrainEngine.UpdateScreen();
    }

    public void EnableZScaleMode(boolean Enable) {
        this.ZScaleMode = Enable;
        this.TerrainEngine.UpdateScreen();
    }

    /**
     * Uses the same vertex and fragment resources as CCityMesh2SelectShader, but with
     * OUTPUT_GENERAL. The shadow settings give the name BaseSampler, location 2 and at most 3
     * shadow maps.
     */
    static class CCityMesh2Shader extends CTerrainEngine.CEngineShaderProgram
    {

        Matrix4 WorldMatrix = new Matrix4();
        Matrix4 ViewMatrix = new Matrix4();
        Matrix4 ProjectionMatrix = new Matrix4();

        CCityMesh2Shader(DEVICE Device, CTerrainEngine TerrainEngine) {
            super(Device, TerrainEngine);
            Name = "CityMesh2Shader";
            VertShaderResource= R.raw.city2_vert ;
            FragShaderResource = R.raw.city2_frag ;
            OutputType = "OUTPUT_GENERAL";

            ShaderParameter.ShadowUniformName = "BaseSampler";
            ShaderParameter.ShadowUniformLocation=2;
            ShaderParameter.ShadowMapMaxCount=3;
        }

        @Override
        public void ShaderLinkProgramPreprocess(int ProgramID) {
            GLES30.glBindAttribLocation(ProgramID, 0, "Input_p");//vertex position
            GLES30.glBindAttribLocation(ProgramID, 1, "Input_normal");//normal
            GLES30.glBindAttribLocation(ProgramID, 2, "Input_color");//color
            GLES30.glBindAttribLocation(ProgramID, 3, "Input_tp");//texture coordinate
            GLES30.glBindAttribLocation(ProgramID, 4, "Input_texBoundary");//texture coordinate min,texture coordinate max
            GLES30.glBindAttribLocation(ProgramID, 5, "Input_texIdx");//texture index

            GLES30.glBindAttribLocation(ProgramID, 6, "Input_meshIdx");//entity index
            GLES30.glBindAttribLocation(ProgramID, 7, "Input_floor");
        }
        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {
            if (!IsInit()) { return true; }
            boolean Ret = true;
            if (this.WorldMatrix.IsNotEqual(Device.WorldMatrix) || this.ViewMatrix.IsNotEqual(Device.ViewMatrix) || this.ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {
                Matrix4 WorldViewProj = new Matrix4();
                Matrix4 ViewProj = new Matrix4();
                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false,WorldViewProj,0);
                Uniforms.SetUniform("matWorld", false,Device.WorldMatrix,0);

                this.WorldMatrix.set(Device.WorldMatrix);
                this.ViewMatrix.set(Device.ViewMatrix);
                this.ProjectionMatrix.set(Device.ProjectionMatrix);
            }
            return Ret;
        }

        /**
         * Indices above 4 are rejected with a log message, so slots 0 to 4 can be used. The
         * texture is bound to the unit equal to its index, the sampler uniform points at that same
         * unit, and TextureSize receives width and height as floats.
         */
        public void EnableTexture(int TextureIndex, TEXTURE Texture, int Width, int Height) {

            if (TextureIndex>4){
                Log.e("ModelSet.EnableTexture", "Texture index over limit.");
                return;
            }
            Device.BindTexture(TextureIndex, Texture);
            Uniforms.SetUniformForArray("EnableTexture",  TextureIndex,new int[]{1}  );
            Uniforms.SetUniformForArray("TextureSize", TextureIndex, new float[] { Width , Height } );
            Uniforms.SetUniformForArray("BaseSampler",  TextureIndex,new int[]{TextureIndex});
        }
        /**
         * Only clears the enable flag for the slot; the bound texture is left in place.
         */
        void DisableTexture(int TextureIndex) {
            Uniforms.SetUniformForArray("EnableTexture",  TextureIndex,new int[]{0});
        }
    }


    /**
     * Binds only position and entity index, at slots 0 and 1, since the select pass needs nothing
     * else.
     */
    static class CCityMesh2SelectShader extends CTerrainEngine.CEngineShaderProgram {
        Matrix4 WorldMatrix = new Matrix4();
        Matrix4 ViewMatrix = new Matrix4();
        Matrix4 ProjectionMatrix = new Matrix4();
        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 ViewProj = new Matrix4();

        int LayerSN=-1;

        CCityMesh2SelectShader(DEVICE Device, CTerrainEngine TerrainEngine) {
            super(Device, TerrainEngine);
            Name = "CityMesh2SelectShader";
            VertShaderResource = R.raw.city2_vert;
            FragShaderResource = R.raw.city2_frag;
            OutputType = "OUTPUT_SELECT";
        }
        void SetLayerSN(int SN) {
            LayerSN= SN;
        }

        @Override
        public void ShaderLinkProgramPreprocess(int ProgramID) {

            GLES30.glBindAttribLocation(ProgramID, 0, "Input_p");//vertex
            GLES30.glBindAttribLocation(ProgramID, 1, "Input_meshIdx");//entity index
        }
        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {
            if (!IsInit()) { return true; }
            if (Device.DrawSelectIndexMode){
                Uniforms.SetUniform("SelectOutput", new int[]{ ENUM_SELECT_OUTPUT.INDEX });
            }
            else {
                Uniforms.SetUniform("SelectOutput", new int[]{ ENUM_SELECT_OUTPUT.LAYER });
            }
            if (this.WorldMatrix.IsNotEqual(Device.WorldMatrix) || this.ViewMatrix.IsNotEqual(Device.ViewMatrix) || this.ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix))
            {
                this.ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                this.WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);

                this.WorldMatrix.set(Device.WorldMatrix);
                this.ViewMatrix.set(Device.ViewMatrix);
                this.ProjectionMatrix.set(Device.ProjectionMatrix);
                Uniforms.SetUniform("matWorld", false, this.WorldMatrix,0);
                Uniforms.SetUniform("matWorldViewProj", false,this.WorldViewProj,0);
            }

            Uniforms.SetUniform("LayerSN", new int[] {LayerSN});
            return true;
        }
    }

}
