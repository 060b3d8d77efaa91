package dorlavex.terrain3d;

import android.content.Context;
import android.opengl.GLES30;
import java.util.ArrayList;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DPolyline;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider {

    DEVICE Device = null;
    int CascadedShadowCount = 3;
    CDefaultDrawShader DefaultShader = null;

    static public abstract class CEngineShaderProgram extends DEVICE.CShaderProgram {

        CTerrainEngine TerrainEngine = null;

        public CEngineShaderProgram(DEVICE Device, CTerrainEngine TerrainEngine) {
            super(Device);
            this.TerrainEngine = TerrainEngine;
        }

        String[] ShaderFeature_sliceSrc = null;
        String[] ShaderFeature_shadowSrc = null;
        String[] ShaderFeature_lightSrc = null;
        String[] ShaderFeature_entityHighlightSrc = null;

        static class ShaderFeature {
            boolean Light = false;
            boolean Slice = false;
            int Shadow = 0;
            boolean EntityHighLight = false;
        }
        static class ShaderParameter {
            int CascadedShadowCount = -1;
            int ShadowMapMaxCount = -1;
            String ShadowUniformName = null;
            int ShadowUniformLocation = -1;
        }

        public ShaderFeature ShaderFeatures = new ShaderFeature();
        public ShaderParameter ShaderParameter = new ShaderParameter();

        @Override
        public boolean Init(Context Context) {
            ShaderFeature_sliceSrc = new String[] { dorlavex.common.Utility.GetStringFromResource(Context, R.raw.shaderfeature_slice) };
            ShaderFeature_shadowSrc = new String[] { dorlavex.common.Utility.GetStringFromResource(Context, R.raw.shaderfeature_shadow) };
            ShaderFeature_lightSrc = new String[] { dorlavex.common.Utility.GetStringFromResource(Context, R.raw.shaderfeature_light) };
            ShaderFeature_entityHighlightSrc = new String[] { dorlavex.common.Utility.GetStringFromResource(Context, R.raw.shaderfeature_entityhighlight) };
            return super.Init(Context);
        }

        /**
         * Both shaders must contain the key and OutputType must be set. Otherwise neither source
         * is changed. Every occurrence of the key is replaced.
         */
        public boolean AttachShaderOutputType(String[] VertShader, String[] FragShader) {
            String InsertKey = "_OUTPUT_TYPE_";
            if(FragShader[0].indexOf(InsertKey) == -1 || VertShader[0].indexOf(InsertKey) == -1 || OutputType == null)
                return false;
            FragShader[0] = FragShader[0].replace(InsertKey, OutputType);
            VertShader[0] = VertShader[0].replace(InsertKey, OutputType);
            return true;
        }

        /**
         * Requires Init to have loaded the feature sources first, since they are null until then.
         * Each feature only fires if its tag is present in the fragment shader.
         */
        public void AttachShaderFeature(String[] VertexShader, String[] FragShader, ShaderParameter Parameter) {
            AttachSliceFeature(VertexShader, FragShader);
            AttachShadowFeature(VertexShader, FragShader, Parameter);
            AttachLightFeature(VertexShader, FragShader);
            AttachEntityHighlightFeature(VertexShader, FragShader);
        }

        public boolean AttachSliceFeature(String[] VertexShader, String[] FragShader) {
            String globalInsertTag = "#define includeSlice";
            if(FragShader[0].indexOf(globalInsertTag) == -1) //no features
                return false;
            String SliceShaderTrim = ShaderFeature_sliceSrc[0];
            FragShader[0] = FragShader[0].replace(globalInsertTag, SliceShaderTrim);
            ShaderFeatures.Slice = true;
            return true;
        }

        public boolean AttachShadowFeature(String[] VertexShader, String[] FragShader, ShaderParameter Parameter) {
            String globalInsertTag = "#define includeShadow";
            // The engine's cascade count always overwrites whatever the caller put in
            // Parameter.CascadedShadowCount. ShadowMapMaxCount can only lower the map count. For
            // example, a max of 2 with 3 cascades gives 2 maps, and -1 means no cap.
            Parameter.CascadedShadowCount = TerrainEngine.CascadedShadowCount;
            int shadowMapsCount;
            if (Parameter.ShadowMapMaxCount != -1) {
                shadowMapsCount = Math.min(Parameter.ShadowMapMaxCount, Parameter.CascadedShadowCount);
            } else {
                shadowMapsCount = Parameter.CascadedShadowCount;
            }
            // Only the fragment source is searched and edited. A zero or negative map count leaves
            // the tag in place, just like a missing tag, and ShaderFeatures.Shadow stays
            // unchanged.
            if(FragShader[0].indexOf(globalInsertTag) == -1 || shadowMapsCount <= 0) //no features
                return false;

            String UniformName;
            if (Parameter.ShadowUniformName != null) {
                UniformName = Parameter.ShadowUniformName;
            } else {
                UniformName = "ShadowMap";
            }
            int UniformLocation;
            // Shadow map i is sampled from UniformName[i + UniformLocation], so the caller must
            // provide that many consecutive sampler slots starting at UniformLocation.
            if (Parameter.ShadowUniformLocation != -1) {
                UniformLocation = Parameter.ShadowUniformLocation;
            } else {
                UniformLocation = 0;
            }

            String ShadowShaderTrim = ShaderFeature_shadowSrc[0];
            String TitleModification = "#define SHADOWMAP_UNITS " + shadowMapsCount + "\r\n" + (UniformName != "ShadowMap" ? "#define NO_SHADOWMAP_UNIFORM 1\r\n" : "");
            ShadowShaderTrim = TitleModification + ShadowShaderTrim;
            String index = "float cascadedIndex = ";
            String variance = "";
            String call = "    ";

            // This blends level 0 into level 1 over the last 30% of cascade 0's distance. With
            // FrustumCascadedDistance[0] = 100, the blend runs from dist 70 (scale 0) to dist 100
            // (scale 1).
            String lertShadow = "float blenderScale = clamp((dist - FrustumCascadedDistance[0] * 0.7)/(FrustumCascadedDistance[0] * 0.3), 0.0, 1.0);" +
                    "        if(_textureBoundTest(CascadedShadowLevel1) && blenderScale > 0.0){ " +
                    "            float nextShadow = _getPCF("+UniformName+"["+(UniformLocation+1)+"], CascadedShadowLevel1.xy, CascadedShadowVPos1, LightNearFar[1], 1.5);\r\n" +
                    "                ret = mix(ret, nextShadow, blenderScale);\r\n" +
                    "         }\r\n" +
                    "    ";

            for(int i = 0; i < shadowMapsCount; i++){
                variance += "vec3 CascadedShadowLevel"+i+" = _getDepthCoord(LightViewProjs["+i+"] * vec4(pos + LightPosOffset["+i+"], 1.0));\r\n";
                variance += "    vec3 CascadedShadowVPos"+i+" = (LightView["+i+"] * vec4(pos + LightPosOffset["+i+"], 1.0)).xyz;\r\n";


                // Each branch is picked either by its exact cascade index or by a bounds test.
                // Indices end in .5, which float represents exactly, so the == comparison holds.
                call += (i == 0 ? "    " : "    else ") + "if(cascadedIndex == "+i+".5 || _textureBoundTest(CascadedShadowLevel"+i+")){\r\n"+
                        "        ret = _getPCF("+UniformName+"["+(i+UniformLocation)+"], CascadedShadowLevel"+i+".xy, CascadedShadowVPos"+i+", LightNearFar["+i+"], "+i+".5);\r\n    ";
                // The blend reads level 1, so it is only emitted when a second map exists.
                if(i == 0 && shadowMapsCount > 1){
                    call += lertShadow;
                }
                call += "    }\r\n    ";
            }

            // For 3 maps this yields "(dist < FrustumCascadedDistance[0] ? 0.5 : (dist <
            // FrustumCascadedDistance[1] ? 1.5 : (dist < FrustumCascadedDistance[2] ? 2.5 :
            // 3.5)))". The final 3.5 matches no branch, so beyond the last cascade only the bound
            // tests pick a map.
            index += RecurParm(0, shadowMapsCount) + ";";
            String FunctionAddition = index + "\r\n" + variance + "\r\n" + call;
            FragShader[0] = FragShader[0].replace(globalInsertTag, ShadowShaderTrim.replace("#define INSERTSHADOWFUNC", FunctionAddition));

            ShaderFeatures.Shadow = shadowMapsCount;
            return true;
        }

        /**
         * Builds a nested ternary that maps dist to the first cascade whose distance exceeds it.
         */
        private String RecurParm(int num, int shadowMapsCount){
            if(num > shadowMapsCount - 1)
                return num+".5";
            return "(dist < FrustumCascadedDistance["+num+"] ? "+num+".5 : " + RecurParm(num+1, shadowMapsCount)+")";
        }

        boolean AttachLightFeature(String[] VertexShader, String[] FragShader) {
            String globalInsertTag = "#define includeLight";
            if(FragShader[0].indexOf(globalInsertTag) == -1) //no features
                return false;
            String LightShaderTrim = ShaderFeature_lightSrc[0];
            FragShader[0] = FragShader[0].replace(globalInsertTag, LightShaderTrim);
            ShaderFeatures.Light = true;
            return true;
        }

        boolean AttachEntityHighlightFeature(String[] VertexShader, String[] FragShader) {
            String globalInsertTag = "#define includeEntityHighlight";
            if(FragShader[0].indexOf(globalInsertTag) == -1) //no features
                return false;
            String EntityHighlightShaderTrim = ShaderFeature_entityHighlightSrc[0];
            FragShader[0] = FragShader[0].replace(globalInsertTag, EntityHighlightShaderTrim);
            ShaderFeatures.EntityHighLight = true;
            return true;
        }

        protected String OutputType = null;

        @Override
        public int InitShaderProgram() {
            // Text substitution must finish before preprocessing and compiling, because it edits
            // the same source arrays that are compiled below.
            AttachShaderOutputType(VertShaderSrc, FragShaderSrc);
            AttachShaderFeature(VertShaderSrc, FragShaderSrc, ShaderParameter);
            ShaderSourcePreprocess(VertShaderSrc, FragShaderSrc);

            int ShaderProgram = 0;
            int vertexShader = CompilerVertexShader(VertShaderSrc[0]);
            if(vertexShader > 0){
                int fragmentShader = CompilerFragmentShader(FragShaderSrc[0]);
                if (fragmentShader > 0) {
                    ShaderProgram = GLES30.glCreateProgram();
                    if (ShaderProgram > 0) {
                        GLES30.glAttachShader(ShaderProgram, vertexShader);
                        GLES30.glAttachShader(ShaderProgram, fragmentShader);
                        // Gives subclasses a hook between attaching the shaders and linking.
                        ShaderLinkProgramPreprocess(ShaderProgram);
                        GLES30.glLinkProgram(ShaderProgram);
                        int[] link_status = { -1 };
                        GLES30.glGetProgramiv(ShaderProgram, GLES30.GL_LINK_STATUS, link_status, 0);
                        if (link_status[0] != GLES30.GL_TRUE) {
                            String DebugInfo = GLES30.glGetProgramInfoLog(ShaderProgram);
                            dorlavex.common.Utility.WriteLogToConsole("SHADER LINK INFO ", DebugInfo);
                            // A failed link deletes the program and returns 0, so callers treat 0
                            // as failure.
                            GLES30.glDeleteProgram(ShaderProgram);
                            ShaderProgram = 0;
                        }
                    } else {
                        dorlavex.common.Utility.alert("Create program", "Shader:create program failure");
                    }
                    // The shaders are deleted on every path once attached or unused. A fragment
                    // compile failure still releases the vertex shader.
                    GLES30.glDeleteShader(fragmentShader);
                }
                GLES30.glDeleteShader(vertexShader);
            }
            return ShaderProgram;
        }

    }

    static class CDrawPolyline2D {

        int primitive = 9;
        int fvf = 0;
        VERTEXBUFFER v = null;
        int VertexCount = 0;

        CDrawPolyline2D(DEVICE Device, GeoPolyline Polyline, GLCOLOR Color, int Width) {
            // Integer halving: a Width of 5 gives 2.
            MakePolyline(Device, Polyline, Color, Width / 2);
        }

        boolean IsOk() {
            return v != null;
        }

        /**
         * Needs at least two points, because the ends read their neighbor at i+1 or i-1. Each
         * point's normal is the mean of its normalized incoming and outgoing directions. For
         * example, (1,0) and (0,1) average to (0.5,0.5). At endpoints both come from the single
         * adjacent segment, while a full reversal averages to zero.
         */
        void MakePolyline(DEVICE Device, GeoPolyline Polyline, GLCOLOR Color, int HelfWidth) {
            primitive = 9;
            fvf = 30;
            ArrayList<Geo3DPoint> AveVector = new ArrayList<Geo3DPoint>();
            for (int i = 0; i < Polyline.size(); i++) {
                Geo3DPoint a;
                if (i == 0)
                    a = new Geo3DPoint(Polyline.get(i + 1).x, Polyline.get(i + 1).y, 0).Sub(new Geo3DPoint(Polyline.get(i).x, Polyline.get(i).y, 0));
                else
                    a = new Geo3DPoint(Polyline.get(i).x, Polyline.get(i).y, 0).Sub(new Geo3DPoint(Polyline.get(i - 1).x, Polyline.get(i - 1).y, 0));
                a.Normalize();
                Geo3DPoint b;
                if (i == Polyline.size() - 1)
                    b = new Geo3DPoint(Polyline.get(i).x, Polyline.get(i).y, 0).Sub(new Geo3DPoint(Polyline.get(i - 1).x, Polyline.get(i - 1).y, 0));
                else
                    b = new Geo3DPoint(Polyline.get(i + 1).x, Polyline.get(i + 1).y, 0).Sub(new Geo3DPoint(Polyline.get(i).x, Polyline.get(i).y, 0));
                b.Normalize();
                AveVector.add(a.Plus(b).Mul(0.5));
            }
            // There are two vertices per point, so n points give 2n vertices.
            VertexCount = Polyline.size() * 2;

            CVertexArray VertexArray = new CVertexArray();
            VertexArray.Init(VertexCount, fvf);
            // Channels in 0..1 are scaled and truncated. For example, 0.5 becomes 127.
            int r = (int)(Color.r * 255.0f);
            int g = (int)(Color.g * 255.0f);
            int b = (int)(Color.b * 255.0f);
            int a = (int)(Color.a * 255.0f);
            int cnt = 0;
            VERTEX vertex;
            vertex = new VERTEX();
            // two vertices per point, W = 1 and W = -1 mark the two sides of the line
            for(int i = 0; i < Polyline.size(); i++) {
                VertexArray.Set(cnt++, vertex.SetX((float)Polyline.get(i).x).SetY((float)Polyline.get(i).y).SetZ(0.5f).SetW(1.0f)
                        .SetNX((float)AveVector.get(i).x).SetNY((float)AveVector.get(i).y).SetNZ((float)AveVector.get(i).z)
                        .SetR(r).SetG(g).SetB(b).SetA(a).SetSize(HelfWidth));
                VertexArray.Set(cnt++, vertex.SetX((float)Polyline.get(i).x).SetY((float)Polyline.get(i).y).SetZ(0.5f).SetW(-1.0f)
                        .SetNX((float)AveVector.get(i).x).SetNY((float)AveVector.get(i).y).SetNZ((float)AveVector.get(i).z)
                        .SetR(r).SetG(g).SetB(b).SetA(a).SetSize(HelfWidth));
            }
            v = Device.CreateVertexBuffer(0, fvf, VertexArray.Detach());
        }

        /**
         * Requires IsOk(), because v is bound without a null check.
         */
        void Draw(DEVICE Device) {
            Device.SetCullType(0);
            Device.SetColorOp(0, 2);
            Device.SetColorArg1(0, 1);
            Device.SetAlphaOp(0, 2);
            Device.SetAlphaArg1(0, 1);
            Device.BindVertexBuffer(v);
            Device.SetupVertexAttribPointerByFVF(v);
            Device.DrawArrays(primitive, 0, VertexCount);
        }

    }

    static class CDrawPolyline {

        CTerrainEngine TerrainEngine = null;

        final Geo3DPoint Offset = new Geo3DPoint();

        int primitive = 8;

        int VertexCount = 0;

        VERTEXBUFFER OffsetBuffer = null;
        VERTEXBUFFER PositionBuffer = null;
        VERTEXBUFFER OtherPointBuffer = null;

        double TotalDistance = 0;

        int LineWidth = 3;
        GLCOLOR Color = new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f);
        boolean WorldSize;

        CDrawPolyline(DEVICE Device, CTerrainEngine TerrainEngine, Geo3DPolyline Polyline, GLCOLOR Color, int Width, boolean WorldSize) {
            this.TerrainEngine = TerrainEngine;
            this.WorldSize = WorldSize;
            // The center is stored and passed to MakePolyline as the offset.
            this.Offset.CopyFrom(GetCenter(Polyline));
            MakePolyline(Device, Polyline, Color, this.Offset);
        }

        boolean IsOk() {
            return PositionBuffer != null;
        }

        /**
         * Returns the mean of all points, so (0,0,0) and (2,4,6) give (1,2,3). Fewer than two
         * points returns null.
         */
        private Geo3DPoint GetCenter(Geo3DPolyline Polyline) {
            if (Polyline.size() >= 2) {
                Geo3DPoint Ret = new Geo3DPoint();
                for(int i = 0; i < Polyline.size(); i++) {
                    Ret.x += Polyline.GetAt(i).x;
                    Ret.y += Polyline.GetAt(i).y;
                    Ret.z += Polyline.GetAt(i).z;
                }
                Ret.x = Ret.x / Polyline.size();
                Ret.y = Ret.y / Polyline.size();
                Ret.z = Ret.z / Polyline.size();
                return Ret;
            }
            else
                return null;
        }
    }

    /**
     * The four lists are parallel: index i across them describes one draw. Add and RemoveAll are
     * the only mutators here, which keeps their lengths equal.
     */
    static class CDrawCmd {

        final ArrayList<Integer> PrimitiveTypes = new ArrayList<Integer>();
        final ArrayList<Integer> FVFs = new ArrayList<Integer>();
        final ArrayList<Integer> VertexCounts = new ArrayList<Integer>();
        final ArrayList<VERTEXBUFFER> VertexBuffer = new ArrayList<VERTEXBUFFER>();
        final CTerrainEngine TerrainEngine;

        CDrawCmd(CTerrainEngine Engine) {
            TerrainEngine = Engine;
        }

        void Add(int PrimitiveType,
                    int FVF,
                    int VertexCount,
                    VERTEXBUFFER Buffer) {
            PrimitiveTypes.add(PrimitiveType);
            FVFs.add(FVF);
            VertexCounts.add(VertexCount);
            VertexBuffer.add(Buffer);
        }

        void RemoveAll() {
            PrimitiveTypes.clear();
            FVFs.clear();
            VertexCounts.clear();
            VertexBuffer.clear();
        }

        /**
         * DefaultShader must be set before drawing. An empty command list skips even UseProgram.
         */
        void Draw(DEVICE Device) {
            if (PrimitiveTypes.size() > 0) {
                TerrainEngine.DefaultShader.UseProgram();
                for(int i = 0; i < PrimitiveTypes.size(); i++) {
                    Device.BindVertexBuffer(VertexBuffer.get(i));
                    Device.SetupVertexAttribPointerByFVF(VertexBuffer.get(i));
                    Device.DrawArrays(PrimitiveTypes.get(i), 0, VertexCounts.get(i));
                }
            }
        }
    }
}
