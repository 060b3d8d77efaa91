package dorlavex.terrain3d;
import android.graphics.Rect;
import android.opengl.GLES30;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;

class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider {

    DEVICE Device = null;

    /**
     * Draws a quad at BillboardPosition using its own cached copies of the device state, so
     * unchanged uniforms are not re-sent.
     */
    static class CBillboardShader extends DEVICE.CShaderProgram {
        Matrix4 WorldMatrix = new Matrix4();
        Matrix4 ViewMatrix = new Matrix4();
        Matrix4 ProjectionMatrix = new Matrix4();
        Rect Viewport = new Rect();

        Geo3DPoint BillboardPosition = new Geo3DPoint();
        float BillboardWidth = 0;
        float BillboardHeight = 0;
        float BillboardOffsetX = 0;
        float BillboardOffsetY = 0;
        boolean AlphaTest = false;
        int AlphaFunc = 8;
        float AlphaRef = 0;
        float ZScale = 1;
        float Alpha = 1;
        float[] BaseColor = new float[] {1,1,1,1};
        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 ViewProj = new Matrix4();

        CBillboardShader(DEVICE Device) {
            super(Device);

            VertShaderResource = R.raw.billboard_vert;
            FragShaderResource = R.raw.billboard_frag;
        }

        @Override
        protected void OnInitSuccess() {
            super.OnInitSuccess();

            // The program must be in use before its uniforms can be set.
            UseProgram();
            Uniforms.SetUniform("BaseSampler", new int[] {0});
            Uniforms.SetUniform("BaseColor", 1.0, 1.0, 1.0, 1.0);
        }

        @Override
        public boolean AutomaticUse(int PrimiviteType) {
            // Returning true before init lets the draw continue rather than report a failure while
            // the program is not ready.
            if(!IsInit())
                return true;

            // Cached matrices hold what was last uploaded; the products are rebuilt only when one
            // of the three differs from the device. The caches are refreshed after the upload so
            // the next call compares against the uploaded state.
            if(WorldMatrix.IsNotEqual(Device.WorldMatrix)
                    || ViewMatrix.IsNotEqual(Device.ViewMatrix)
                    || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {

                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            // Size, offset and position are uploaded on every call without a cache, since they can
            // change from one billboard to the next without the device state changing.
            Uniforms.SetUniform("BillboardSize", new float[]{BillboardWidth, BillboardHeight});
            Uniforms.SetUniform("BillboardOffset", new float[]{BillboardOffsetX, BillboardOffsetY});
            // Geo3DPoint coordinates are narrowed to float, which keeps 24 bits of mantissa. Near
            // 6,400,000 the spacing between floats is 0.5, so large coordinates lose sub-unit
            // precision. The w component is 1 because this is a position.
            Uniforms.SetUniform("BillboardPosition", new float[]{(float)BillboardPosition.x, (float)BillboardPosition.y, (float)BillboardPosition.z, 1});

            if(!Viewport.equals(Device.Viewport)) {
                // Width and height come from the Rect. For example, Rect(0,0,1920,1080) gives 1920
                // and 1080.
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});
                // Rect.set copies the coordinates, so a later change to Device.Viewport is still
                // detected.
                Viewport.set(Device.Viewport);
            }

            // Each scalar is uploaded only when it differs from the cached copy, and the cache is
            // updated first so the upload and the cache agree.
            if(AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("AlphaTest", AlphaTest);
            }

            if(AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("AlphaFunc", new int[]{AlphaFunc});
            }

            if(AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("AlphaRef", new float[]{AlphaRef});
            }

            if(ZScale != Device.ZScale) {
                ZScale = Device.ZScale;
                Uniforms.SetUniform("ZScale", new float[]{ZScale});
            }
            return true;
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {
            if(!IsInit())
                return true;

            if(WorldMatrix.IsNotEqual(Device.WorldMatrix)
                    || ViewMatrix.IsNotEqual(Device.ViewMatrix)
                    || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {

                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            Uniforms.SetUniform("BillboardSize", new float[]{BillboardWidth, BillboardHeight});
            Uniforms.SetUniform("BillboardOffset", new float[]{BillboardOffsetX, BillboardOffsetY});
            Uniforms.SetUniform("BillboardPosition", new float[]{(float)BillboardPosition.x, (float)BillboardPosition.y, (float)BillboardPosition.z, 1});

            if(!Viewport.equals(Device.Viewport)) {
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});
                Viewport.set(Device.Viewport);
            }

            if(AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("AlphaTest", AlphaTest);
            }

            if(AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("AlphaFunc", new int[]{AlphaFunc});
            }

            if(AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("AlphaRef", new float[]{AlphaRef});
            }

            if(ZScale != Device.ZScale) {
                ZScale = Device.ZScale;
                Uniforms.SetUniform("ZScale", new float[]{ZScale});
            }

            // Only the alpha channel is tracked. RGB stays at the 1,1,1 set in OnInitSuccess.
            // AutomaticUse does not push this value; only this method does.
            if(BaseColor[3] != Alpha) {
                BaseColor[3] = Alpha;
                Uniforms.SetUniform("BaseColor", new float[] {BaseColor[0], BaseColor[1], BaseColor[2], BaseColor[3]});
            }
            Uniforms.SetUniform("test", false);
            return true;
        }


        /**
         * Copies into the owned point, so the caller may reuse or change pos afterwards.
         */
        public void SetBillboardPosition(Geo3DPoint pos) {
            BillboardPosition.CopyFrom(pos);
        }

        /**
         * Integer sizes are stored as float because the shader uniform takes floats.
         */
        public void SetBillboardSize(int width, int height) {
            BillboardWidth = width;
            BillboardHeight = height;
        }

        public void SetBillboardOffset(float x, float y) {
            BillboardOffsetX = x;
            BillboardOffsetY = y;
        }

        public void SetBillboardAlpha(float alpha) {
            Alpha = alpha;
        }
    }

    /**
     * Uploads only the combined world-view-projection matrix.
     */
    static class CDepthShader extends DEVICE.CShaderProgram {

        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 WorldView = new Matrix4();

        public CDepthShader(DEVICE Device) {
            super(Device);

            VertShaderResource = R.raw.depth_vert;
            FragShaderResource = R.raw.depth_frag;
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {
            if(!IsInit())
                return true;

            // No cache here: both products are rebuilt and uploaded on every call, so the uniform
            // always matches the device.
            WorldView.set(Device.ViewMatrix).multiply(Device.WorldMatrix);
            WorldViewProj.set(Device.ProjectionMatrix).multiply(WorldView);
            Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
            return true;
        }
    }

    /**
     * Mirrors the device's per-stage colour and alpha ops, alpha test, lighting and line state
     * into uniforms for four texture stages.
     */
    static class CDefaultDrawShader extends DEVICE.CShaderProgram {

        protected Matrix4 WorldMatrix = new Matrix4();
        protected Matrix4 ViewMatrix = new Matrix4();
        protected Matrix4 ProjectionMatrix = new Matrix4();
        protected int[] ColorOp = new int[]{1, 1, 1, 1};
        protected int[] AlphaOp = new int[]{1, 1, 1, 1};
        protected int[] ColorArg1 = new int[]{0, 0, 0, 0};
        protected int[] ColorArg2 = new int[]{0, 0, 0, 0};
        protected int[] AlphaArg1 = new int[]{0, 0, 0, 0};
        protected int[] AlphaArg2 = new int[]{0, 0, 0, 0};
        protected GLCOLOR[] ConstColor = new GLCOLOR[]{new GLCOLOR(), new GLCOLOR(), new GLCOLOR(), new GLCOLOR()};
        protected boolean AlphaBlend = false;
        protected Rect Viewport = new Rect();
        protected float ZScale = 1;
        protected boolean AlphaTest = false;
        protected int AlphaFunc = 8;
        protected float AlphaRef = 0;
        protected float LineWidth = 0;

        int HighlightOp = 0;
        float HighlightCondition = 0;

        public CDefaultDrawShader(DEVICE Device) {
            super(Device);

            VertShaderResource = R.raw.draw_vert;
            FragShaderResource = R.raw.draw_frag;
        }

        /**
         * Attribute bindings only take effect when the program is linked, so they must be made
         * before linking. Indices 0 to 9 are the slots the vertex data for this shader must be
         * bound to.
         */
        @Override
        public void ShaderLinkProgramPreprocess(int Program) {

            //BindAttribLocation
            GLES30.glBindAttribLocation(Program, 0, "Input_p");
            GLES30.glBindAttribLocation(Program, 1, "Input_normal");
            GLES30.glBindAttribLocation(Program, 2, "Input_size");
            GLES30.glBindAttribLocation(Program, 3, "Input_color");
            GLES30.glBindAttribLocation(Program, 4, "Input_tp1");
            GLES30.glBindAttribLocation(Program, 5, "Input_tp2");
            GLES30.glBindAttribLocation(Program, 6, "Input_tp3");
            GLES30.glBindAttribLocation(Program, 7, "Input_tp4");
            GLES30.glBindAttribLocation(Program, 8, "Input_bidx");
            GLES30.glBindAttribLocation(Program, 9, "Input_weight");
        }

        @Override
        protected void OnInitSuccess() {
            // The caches start at identity, so the first draw with a non-identity device matrix
            // uploads all three matrix uniforms.
            WorldMatrix.setIdentity();
            ViewMatrix.setIdentity();
            ProjectionMatrix.setIdentity();

            UseProgram();

            Uniforms.SetUniform("AlphaBlend", new int[] {0});
            Uniforms.SetUniform("ZScale", new float[] {1});

            for(int i = 0; i < 4; ++i) {
                // Sampler array element i is bound to texture unit i, so each of the four stages
                // reads its own unit.
                Uniforms.SetUniformForArray("BaseSampler", i, new int[]{i});
                Uniforms.SetUniformForArray("ColorOp", i, new int[]{0});
                Uniforms.SetUniformForArray("AlphaOp", i, new int[]{0});
            }

            Uniforms.SetUniform("HighlightOp", new int[] { 0 });
            Uniforms.SetUniform("HighlightCondition", new int[] { 0 });
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {


            if(!IsInit())
                return true;

            if(!Viewport.equals(Device.Viewport)) {
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});

                // A GL error here becomes an exception. It is thrown before the cache is updated,
                // so the viewport is not recorded as uploaded.
                if(!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err2");

                Viewport.set(Device.Viewport);
            }

            if(WorldMatrix.IsNotEqual(Device.WorldMatrix)
                    || ViewMatrix.IsNotEqual(Device.ViewMatrix)
                    || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {

                // Product order is projection, then view, then world. Matrix multiplication does
                // not commute, so swapping the order changes the result.
                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
                Uniforms.SetUniform("matWorld", false, Device.WorldMatrix, 0);
                Uniforms.SetUniform("matViewProj", false, ViewProj, 0);

                // Thrown before the matrix caches are updated, so a failed upload is not recorded
                // as done.
                if(!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err3");

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            // Clears the GL error state so the glIsOk result returned at the end reflects only the
            // uploads that follow.
            dorlavex.gles.Utility.glResetErrorCode();

            // Light uniforms have no cache and are pushed on every call.
            Uniforms.SetUniform("UseLight", Device.Light);
            Uniforms.SetUniform("LightEnh", Device.LightEnh);
            Uniforms.SetUniform("LightDirection", Device.LightDirection);
            Uniforms.SetUniform("LightColor", Device.LightColor, "RGB");


            for(int i = 0; i < 4; ++i) {
                // A change in any field of stage i re-uploads that whole stage. AlphaBlend is
                // shared by all stages, so a change in it triggers the upload at stage 0 only;
                // later stages then see the updated cache.
                if(ColorOp[i] != Device.ColorOp[i] ||
                        AlphaOp[i] != Device.AlphaOp[i] ||
                        AlphaBlend != Device.AlphaBlend ||
                        ColorArg1[i] != Device.ColorArg1[i] ||
                        ColorArg2[i] != Device.ColorArg2[i] ||
                        AlphaArg1[i] != Device.AlphaArg1[i] ||
                        AlphaArg2[i] != Device.AlphaArg2[i] ||
                        ConstColor[i].IsNotEqual(Device.ConstColor[i])) {

                    // The shader gets one combined value per stage from toGLSL rather than the op
                    // and its arguments separately.
                    Uniforms.SetUniformForArray("ColorOp", i, new int[]{DEVICE.toGLSL(Device.ColorOp[i], Device.ColorArg1[i], Device.ColorArg2[i])});
                    Uniforms.SetUniformForArray("AlphaOp", i, new int[]{DEVICE.toGLSL(Device.AlphaOp[i], Device.AlphaArg1[i], Device.AlphaArg2[i])});
                    Uniforms.SetUniformForArray("Color", i, Device.ConstColor[i], "RGBA");
                    Uniforms.SetUniform("AlphaBlend", Device.AlphaBlend);

                    if(!dorlavex.gles.Utility.glIsOk())
                        throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err5");

                    ColorOp[i] = Device.ColorOp[i];
                    AlphaOp[i] = Device.AlphaOp[i];
                    ColorArg1[i] = Device.ColorArg1[i];
                    ColorArg2[i] = Device.ColorArg2[i];
                    AlphaArg1[i] = Device.AlphaArg1[i];
                    AlphaArg2[i] = Device.AlphaArg2[i];

                    ConstColor[i].CopyFrom(Device.ConstColor[i]);
                    AlphaBlend = Device.AlphaBlend;
                }
            }

            // primitive types 7 and 8 draw as polylines (1), 9 as the other line mode (2)
            if(PrimiviteType == 7 ||
                    PrimiviteType == 8 ||
                    PrimiviteType == 9) {

                // bPolyline depends on this draw's primitive type rather than on device state, so
                // it is set on every call.
                if(PrimiviteType == 7 ||
                        PrimiviteType == 8)
                    Uniforms.SetUniform("bPolyline", new int[]{1});
                else if(PrimiviteType == 9)
                    Uniforms.SetUniform("bPolyline", new int[]{2});
                // fLineWidth is refreshed only for line primitives. Its cache is left untouched
                // otherwise, so the next line draw still compares against the last uploaded width.
                if(LineWidth != Device.LineWidth) {
                    LineWidth = Device.LineWidth;
                    Uniforms.SetUniform("fLineWidth", new float[]{LineWidth});
                }
            } else {
                Uniforms.SetUniform("bPolyline", new int[]{0});
            }

            if(AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("bAlphaTest", AlphaTest);
            }

            if(AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("iAlphaFunc", new int[]{AlphaFunc});
            }

            if(AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("fAlphaRef", new float[]{AlphaRef});
            }

            if(ZScale != Device.ZScale) {
                ZScale = Device.ZScale;
                Uniforms.SetUniform("ZScale", new float[]{ZScale});
            }

            if(HighlightOp != Device.HighlightOp) {
                HighlightOp = Device.HighlightOp;
                Uniforms.SetUniform("HighlightOp", new int[]{HighlightOp});
            }

            // HighlightCondition is pushed on every call regardless of change, unlike HighlightOp
            // above.
            HighlightCondition = Device.HighlightCondition;
            Uniforms.SetUniform("HighlightCondition", new float[]{HighlightCondition});

            Uniforms.SetUniform("WorldSize", Device.WorldSize);

            // Unlike AutomaticUse, which always returns true, this reports whether any GL error
            // occurred during the uploads.
            return dorlavex.gles.Utility.glIsOk();
        }

        Matrix4 WorldViewProj = new Matrix4();
        Matrix4 ViewProj = new Matrix4();

        /**
         * Same uploads as UpdateCommonUniform, except that it always returns true once
         * initialised.
         */
        @Override
        public boolean AutomaticUse(int PrimiviteType) {

            if(!IsInit())
                return true;

            if(!Viewport.equals(Device.Viewport)) {
                Uniforms.SetUniform("ScreenWidth", new int[]{Device.Viewport.width()});
                Uniforms.SetUniform("ScreenHeight", new int[]{Device.Viewport.height()});

                if(!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err2");

                Viewport.set(Device.Viewport);
            }

            if(WorldMatrix.IsNotEqual(Device.WorldMatrix)
                    || ViewMatrix.IsNotEqual(Device.ViewMatrix)
                    || ProjectionMatrix.IsNotEqual(Device.ProjectionMatrix)) {

                ViewProj.set(Device.ProjectionMatrix).multiply(Device.ViewMatrix);
                WorldViewProj.set(ViewProj).multiply(Device.WorldMatrix);
                Uniforms.SetUniform("matWorldViewProj", false, WorldViewProj, 0);
                Uniforms.SetUniform("matWorld", false, Device.WorldMatrix, 0);
                Uniforms.SetUniform("matViewProj", false, ViewProj, 0);

                if(!dorlavex.gles.Utility.glIsOk())
                    throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err3");

                WorldMatrix.set(Device.WorldMatrix);
                ViewMatrix.set(Device.ViewMatrix);
                ProjectionMatrix.set(Device.ProjectionMatrix);
            }

            dorlavex.gles.Utility.glResetErrorCode();

            Uniforms.SetUniform("UseLight", Device.Light);
            Uniforms.SetUniform("LightEnh", Device.LightEnh);
            Uniforms.SetUniform("LightDirection", Device.LightDirection);
            Uniforms.SetUniform("LightColor", Device.LightColor, "RGB");

            for(int i = 0; i < 4; ++i) {
                if(ColorOp[i] != Device.ColorOp[i] ||
                        AlphaOp[i] != Device.AlphaOp[i] ||
                        AlphaBlend != Device.AlphaBlend ||
                        ColorArg1[i] != Device.ColorArg1[i] ||
                        ColorArg2[i] != Device.ColorArg2[i] ||
                        AlphaArg1[i] != Device.AlphaArg1[i] ||
                        AlphaArg2[i] != Device.AlphaArg2[i] ||
                        ConstColor[i].IsNotEqual(Device.ConstColor[i])) {

                    Uniforms.SetUniformForArray("ColorOp", i, new int[]{DEVICE.toGLSL(Device.ColorOp[i], Device.ColorArg1[i], Device.ColorArg2[i])});
                    Uniforms.SetUniformForArray("AlphaOp", i, new int[]{DEVICE.toGLSL(Device.AlphaOp[i], Device.AlphaArg1[i], Device.AlphaArg2[i])});
                    Uniforms.SetUniformForArray("Color", i, Device.ConstColor[i], "RGBA");
                    Uniforms.SetUniform("AlphaBlend", Device.AlphaBlend);

                    if(!dorlavex.gles.Utility.glIsOk())
                        throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err5");

                    ColorOp[i] = Device.ColorOp[i];
                    AlphaOp[i] = Device.AlphaOp[i];
                    ColorArg1[i] = Device.ColorArg1[i];
                    ColorArg2[i] = Device.ColorArg2[i];
                    AlphaArg1[i] = Device.AlphaArg1[i];
                    AlphaArg2[i] = Device.AlphaArg2[i];

                    ConstColor[i].CopyFrom(Device.ConstColor[i]);
                    AlphaBlend = Device.AlphaBlend;
                }
            }

            if(PrimiviteType == 7 ||
                    PrimiviteType == 8 ||
                    PrimiviteType == 9) {

                if(PrimiviteType == 7 ||
                        PrimiviteType == 8)
                    Uniforms.SetUniform("bPolyline", new int[]{1});
                else if(PrimiviteType == 9)
                    Uniforms.SetUniform("bPolyline", new int[]{2});
                if(LineWidth != Device.LineWidth) {
                    LineWidth = Device.LineWidth;
                    Uniforms.SetUniform("fLineWidth", new float[]{LineWidth});
                }
            } else {
                Uniforms.SetUniform("bPolyline", new int[]{0});
            }

            if(AlphaTest != Device.AlphaTest) {
                AlphaTest = Device.AlphaTest;
                Uniforms.SetUniform("bAlphaTest", AlphaTest);
            }

            if(AlphaFunc != Device.AlphaFunc) {
                AlphaFunc = Device.AlphaFunc;
                Uniforms.SetUniform("iAlphaFunc", new int[]{AlphaFunc});
            }

            if(AlphaRef != Device.AlphaRef) {
                AlphaRef = Device.AlphaRef;
                Uniforms.SetUniform("fAlphaRef", new float[]{AlphaRef});
            }

            if(ZScale != Device.ZScale) {
                ZScale = Device.ZScale;
                Uniforms.SetUniform("ZScale", new float[]{ZScale});
            }

            if(HighlightOp != Device.HighlightOp) {
                HighlightOp = Device.HighlightOp;
                Uniforms.SetUniform("HighlightOp", new int[]{HighlightOp});
            }

            HighlightCondition = Device.HighlightCondition;
            Uniforms.SetUniform("HighlightCondition", new float[]{HighlightCondition});

            Uniforms.SetUniform("WorldSize", Device.WorldSize);

            return true;
        }
    }

}
