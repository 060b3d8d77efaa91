/*
 * Layer for reality-mesh trees: it accepts server data up to database version 5 with a matching
 * layer version and reads nothing from the layer header. Loaded creates the shader, and Draw
 * builds its GL program on first use. Each Draw sets the feature uniforms once, lets every current
 * draw node draw itself with that program, then resets the uniforms. The nested shader fixes four
 * vertex attribute slots before linking. It re-uploads the world-view-projection only when one of
 * the device matrices has changed since its last upload.
 */
package dorlavex.terrain3d;

import android.opengl.GLES30;

import java.util.List;

import dorlavex.common.CMemFile;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.gles.DEVICE;
import dorlavex.gles.Matrix4;
import dorlavex.gles.TEXTURE;

/**
 * Layer for Acute3D (reality mesh) trees. The header carries only the base fields; every node
 * brings its own meshes and textures.
 */
class CAcute3DLayer extends CLayer {

    /**
     * Created in Loaded and dereferenced by Draw, so Draw needs Loaded to have run first.
     */
    CAcute3DShader Acute3DShader = null;

    CAcute3DLayer(CTerrainEngine TerrainEngine) {
        super(TerrainEngine);
        // The nodes read fields added up to version 5, and older data is still accepted.
        this.ClientDatabaseVersion = 5;
    }

    @Override
    protected LAYER_TYPE GetType() {
        return LAYER_TYPE.TYPE_ACUTE3D;
    }

    @Override
    boolean VersionCheck(int ServerDatabaseVersion, int ServerLayerVersion) {
        // The client reads data up to version 5, so server database 4 or 5 passes and 6 fails; any
        // difference in layer version fails.
        return ServerDatabaseVersion <= ClientDatabaseVersion && ServerLayerVersion == ClientLayerVersion;
    }

    @Override
    protected void Import(CMemFile MemFile) {
    }

    @Override
    protected void Loaded() {
        Acute3DShader = new CAcute3DShader(TerrainEngine.Device, TerrainEngine);
    }

    @Override
    protected CNode NewNode() {
        return new CAcute3DNode(this);
    }

    @Override
    protected void InitDraw(DEVICE Device) {
    }

    @Override
    void CurrentDrawNodeUpdated(Geo3DFrustum frustum) {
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
    protected void Draw(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, float Brightness, Object BatchAllocator) {
        // Init is tried again on each Draw until it succeeds, and the layer draws nothing until
        // then.
        if (!Acute3DShader.IsInit()) {
            if (!Acute3DShader.Init(TerrainEngine.TerrainView.getContext())) {
                return;
            }
        }

        // Clearing texture bindings before and after keeps stale textures from other layers away
        // from the nodes, and keeps this layer's textures out of later draws.
        Device.ClearBindTexture();

        Acute3DShader.UseProgram();
        // Set once per layer draw and shared by every node drawn below, then undone by
        // ResetFeatureUniforms.
        SetFeatureUniforms(Acute3DShader, Frustum, null);

        for (int i = 0; i < CurrentDrawNodes.size(); i++) {
            CurrentDrawNodes.get(i).Draw(Device, WorldMatrix, Frustum, Brightness, BatchAllocator);
        }

        ResetFeatureUniforms(Acute3DShader);
        Device.ClearBindTexture();
    }

    /**
     * Nothing names a terrain overlay for this layer, so its nodes draw and merge none.
     */
    CTerrainLayer.Overlay GetOverlayLayer() {
        return null;
    }

    static class CAcute3DShader extends CTerrainEngine.CEngineShaderProgram {

        /**
         * Copies of the device matrices as last uploaded, compared on each call so unchanged
         * frames skip the upload.
         */
        Matrix4 WorldMatrix = new Matrix4();
        Matrix4 ViewMatrix = new Matrix4();
        Matrix4 ProjectionMatrix = new Matrix4();

        CAcute3DShader(DEVICE Device, CTerrainEngine TerrainEngine) {
            super(Device, TerrainEngine);
            Name = "Acute3DShader";
            VertShaderResource = R.raw.acute3d_vert;
            FragShaderResource = R.raw.acute3d_frag;
            OutputType = "OUTPUT_GENERAL";
        }

        @Override
        public void ShaderLinkProgramPreprocess(int ProgramID) {
            // Fixed locations 0 to 3 must match the vertex layout the nodes bind, and they take
            // effect only if bound before the program links.
            GLES30.glBindAttribLocation(ProgramID, 0, "Input_p");
            GLES30.glBindAttribLocation(ProgramID, 1, "Input_color");
            GLES30.glBindAttribLocation(ProgramID, 2, "Input_tp1");
            GLES30.glBindAttribLocation(ProgramID, 3, "Input_bidx");
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {
            // Before Init there is no program to receive uniforms, so the call reports success
            // without uploading.
            if (!IsInit()) { return true; }
            if (this.WorldMatrix.IsNotEqual(Device.WorldMatrix) || this.ViewMatrix.IsNotEqual(Device.ViewMatrix) || this.ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {
                Matrix4 WorldViewProj = new Matrix4();
                WorldViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
                Uniforms.SetUniform("matWorld", false, Device.WorldMatrix, 0);

                // The copies are updated only after the upload, so the next call compares against
                // what the program actually holds.
                this.WorldMatrix.set(Device.WorldMatrix);
                this.ViewMatrix.set(Device.ViewMatrix);
                this.ProjectionMatrix.set(Device.ProjectionMatrix);
            }
            return true;
        }

        /**
         * Slot 0 is the mesh texture (BaseSampler), slot 1 the merged overlay (OverlaySampler).
         */
        void EnableTexture(int TextureIndex, TEXTURE Texture) {
            Device.BindTexture(TextureIndex, Texture);
            // Any index other than 0 is written to OverlaySampler; for example, index 1 binds unit
            // 1 and sets OverlaySampler to 1.
            Uniforms.SetUniform(TextureIndex == 0 ? "BaseSampler" : "OverlaySampler", new int[]{TextureIndex});
        }
    }
}
