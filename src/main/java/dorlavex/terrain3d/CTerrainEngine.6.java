package dorlavex.terrain3d;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygon;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry3d.Geo3DFrustum;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.VERTEX;

class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider {
    //3D Device
    DEVICE Device = null;
    Matrix4 WorldMatrix = new Matrix4();
    Matrix4 ViewMatrix = new Matrix4();

    /**
     * Builds a closed volume for the polygon set: top and bottom caps from the tessellation plus
     * side walls for every bound and hole. All vertices are relative to Center.
     */
    CShadowVolumn MakePolygonSetShadowVolumn(GeoPolygonSet PolygonSet) {
        //Center2D.z 當成平面座標的z值,再做WorldMapToWorldXYZ
        GeoPoint Center2D = PolygonSet.GetCenter();
        // The center takes z = 1000 as its planar height before conversion, so it serves as the
        // common origin for every vertex.
        Center2D.z = 1000;
        Geo3DPoint Center = new Geo3DPoint(Center2D.x, Center2D.y, Center2D.z);
        WorldMapToWorldXYZ(Center);
        double StartHeight = 15000;
        double EndHeight = -500;
        // Returns a triangle list. The cap loop below reads it 3 points per triangle.
        GeoPoint[] TessPoints = Utility.Tess(PolygonSet);
        int length = TessPoints.length;
        int step = 3;
        double[] PointsStart = new double[(length * step)];
        for (int idx = 0; idx < TessPoints.length; ++idx) {
            PointsStart[(idx * step) + 0] = TessPoints[idx].x;
            PointsStart[(idx * step) + 1] = TessPoints[idx].y;
            PointsStart[(idx * step) + 2] = TessPoints[idx].z;
        }
        // Both caps start from the same planar points. The copy is needed because PointsStart is
        // overwritten in place next.
        double[] PointsEnd = PointsStart.clone();
        //先把上下的地面頂點轉換成中心相對座標,再填進去shadowvolumn

        // 先把PointsStart ,PointsEnd換算成相對於中心的3D世界座標
        Geo3DPoint TempWorldXYZPoint = new Geo3DPoint();
        if (PointsStart.length > 0) {
            for (int idx = 0; idx < (PointsStart.length / step); step = 3, ++idx) {
                TempWorldXYZPoint.x = PointsStart[(idx * step) + 0];
                TempWorldXYZPoint.y = PointsStart[(idx * step) + 1];
                // The original z of each point is discarded. The top cap sits at StartHeight and
                // the bottom at EndHeight.
                TempWorldXYZPoint.z = StartHeight;
                WorldMapToWorldXYZ(TempWorldXYZPoint);
                PointsStart[(idx * step) + 0] = (TempWorldXYZPoint.x - Center.x);
                PointsStart[(idx * step) + 1] = (TempWorldXYZPoint.y - Center.y);
                PointsStart[(idx * step) + 2] = (TempWorldXYZPoint.z - Center.z);
                TempWorldXYZPoint.x = PointsEnd[(idx * step) + 0];
                TempWorldXYZPoint.y = PointsEnd[(idx * step) + 1];
                TempWorldXYZPoint.z = EndHeight;
                WorldMapToWorldXYZ(TempWorldXYZPoint);
                PointsEnd[(idx * step) + 0] = (TempWorldXYZPoint.x - Center.x);
                PointsEnd[(idx * step) + 1] = (TempWorldXYZPoint.y - Center.y);
                PointsEnd[(idx * step) + 2] = (TempWorldXYZPoint.z - Center.z);
            }
        }
        //輪廓的上下面
        GeoPolygonSet PolygonSet_Bottom = new GeoPolygonSet(PolygonSet);
        GeoPolygonSet PolygonSet_Top = new GeoPolygonSet(PolygonSet);
        if (PolygonSet_Bottom.Bounds.size() > 0) {
            for (int idx = 0; idx < PolygonSet_Bottom.Bounds.size(); ++idx) {
                if (PolygonSet_Bottom.Bounds.get(idx).size() > 0) {
                    for (int j = 0; j < PolygonSet_Bottom.Bounds.get(idx).size(); ++j) {
                        // Each ring point is overwritten in place with its converted,
                        // center-relative position. Bottom gets EndHeight and Top gets StartHeight
                        // at the same indices, so both sets must have matching ring sizes.
                        PolygonSet_Bottom.Bounds.get(idx).get(j).z = EndHeight;
                        WorldMapToWorldXYZ(PolygonSet_Bottom.Bounds.get(idx).get(j));
                        PolygonSet_Bottom.Bounds.get(idx).get(j).x -= Center.x;
                        PolygonSet_Bottom.Bounds.get(idx).get(j).y -= Center.y;
                        PolygonSet_Bottom.Bounds.get(idx).get(j).z -= Center.z;
                        PolygonSet_Top.Bounds.get(idx).get(j).z = StartHeight;
                        WorldMapToWorldXYZ(PolygonSet_Top.Bounds.get(idx).get(j));
                        PolygonSet_Top.Bounds.get(idx).get(j).x -= Center.x;
                        PolygonSet_Top.Bounds.get(idx).get(j).y -= Center.y;
                        PolygonSet_Top.Bounds.get(idx).get(j).z -= Center.z;
                    }
                }
            }
        }
        if (PolygonSet_Bottom.Holes.size() > 0) {//洞的上下面
            for (int idx = 0; idx < PolygonSet_Bottom.Holes.size(); ++idx) {
                if (PolygonSet_Bottom.Holes.get(idx).size() > 0) {
                    for (int j = 0; j < PolygonSet_Bottom.Holes.get(idx).size(); ++j) {
                        PolygonSet_Bottom.Holes.get(idx).get(j).z = EndHeight;
                        WorldMapToWorldXYZ(PolygonSet_Bottom.Holes.get(idx).get(j));
                        PolygonSet_Bottom.Holes.get(idx).get(j).x -= Center.x;
                        PolygonSet_Bottom.Holes.get(idx).get(j).y -= Center.y;
                        PolygonSet_Bottom.Holes.get(idx).get(j).z -= Center.z;
                        PolygonSet_Top.Holes.get(idx).get(j).z = StartHeight;
                        WorldMapToWorldXYZ(PolygonSet_Top.Holes.get(idx).get(j));
                        PolygonSet_Top.Holes.get(idx).get(j).x -= Center.x;
                        PolygonSet_Top.Holes.get(idx).get(j).y -= Center.y;
                        PolygonSet_Top.Holes.get(idx).get(j).z -= Center.z;
                    }
                }
            }
        }
        //上下面的頂點數: (PointsStart.length / 3) * 2 == 點數 * 2
        int AllVertexCount = ((PointsStart.length / 3) * 2);
        CVertexArray VertexArray = new CVertexArray();
        //頂點數
        int VertexCount = 0;

        int idx;
        for (idx = 0; idx < PolygonSet_Bottom.Bounds.size(); ++idx) {
            AllVertexCount += (PolygonSet_Bottom.Bounds.get(idx).size() * 3 * 2);//側面: 每個邊兩個三角形 * 3個點
        }
        for (idx = 0; idx < PolygonSet_Bottom.Holes.size(); ++idx) {
            AllVertexCount += (PolygonSet_Bottom.Holes.get(idx).size() * 3 * 2);//側面: 每個邊兩個三角形 * 3個點
        }
        // AllVertexCount must equal the number of Set calls below: 6 per ring point for the walls,
        // plus 6 per 3 tessellated points for the caps.
        VertexArray.Init(AllVertexCount, 1);
        //輪廓側面
        if (PolygonSet_Bottom.Bounds.size() > 0) {
            for (idx = 0; idx < PolygonSet_Bottom.Bounds.size(); ++idx) {
                if (PolygonSet_Bottom.Bounds.get(idx).size() > 0) {
                    GeoPolygon Polygon_Bottom = PolygonSet_Bottom.Bounds.get(idx), Polygon_Top = PolygonSet_Top.Bounds.get
                            (idx);
                    VERTEX vertex = new VERTEX();
                    // Outer rings are walked backward (next_j = j - 1) and holes forward (next_j =
                    // j + 1), so outer walls and hole walls get opposite winding. If ring
                    // orientation changes, keep these two directions paired.
                    for (int j = (Polygon_Bottom.size() - 1); j >= 0; --j) {
                        // Wraps to close the ring. With 4 points, j = 0 gives next_j = 3.
                        int next_j = ((((j - 1) + Polygon_Bottom.size()) % Polygon_Bottom.size()));//求下一個點的idx
                        Geo3DPoint[] p = {
                                new Geo3DPoint(Polygon_Bottom.Buffer.get(j)),
                                new Geo3DPoint(Polygon_Top.Buffer.get(j)),
                                new Geo3DPoint(Polygon_Bottom.Buffer.get(next_j)),
                                new Geo3DPoint(Polygon_Top.Buffer.get(next_j))};
                        // Two triangles, (p0, p2, p3) and (p0, p3, p1), cover the quad between
                        // bottom j, bottom next_j, top next_j and top j.
                        VertexArray.Set(VertexCount++, vertex.SetX(p[0].x).SetY(p[0].y).SetZ(p[0].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[2].x).SetY(p[2].y).SetZ(p[2].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[3].x).SetY(p[3].y).SetZ(p[3].z));

                        VertexArray.Set(VertexCount++, vertex.SetX(p[0].x).SetY(p[0].y).SetZ(p[0].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[3].x).SetY(p[3].y).SetZ(p[3].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[1].x).SetY(p[1].y).SetZ(p[1].z));
                    }
                }
            }
        }
        //洞側面
        if (PolygonSet_Bottom.Holes.size() > 0) {
            for (idx = 0; idx < PolygonSet_Bottom.Holes.size(); ++idx) {
                if (PolygonSet_Bottom.Holes.get(idx).size() > 0) {
                    GeoPolygon Polygon_Bottom = PolygonSet_Bottom.Holes.get(idx), Polygon_Top = PolygonSet_Top.Holes.get(idx);
                    VERTEX vertex = new VERTEX();
                    for (int j = 0; j < Polygon_Bottom.size(); ++j) {
                        int next_j = (j + 1) % Polygon_Bottom.size();//求下一個點的idx
                        Geo3DPoint[] p = {
                                new Geo3DPoint(Polygon_Bottom.Buffer.get(j)),
                                new Geo3DPoint(Polygon_Top.Buffer.get(j)),
                                new Geo3DPoint(Polygon_Bottom.Buffer.get(next_j)),
                                new Geo3DPoint(Polygon_Top.Buffer.get(next_j))};
                        VertexArray.Set(VertexCount++, vertex.SetX(p[0].x).SetY(p[0].y).SetZ(p[0].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[2].x).SetY(p[2].y).SetZ(p[2].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[3].x).SetY(p[3].y).SetZ(p[3].z));

                        VertexArray.Set(VertexCount++, vertex.SetX(p[0].x).SetY(p[0].y).SetZ(p[0].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[3].x).SetY(p[3].y).SetZ(p[3].z));
                        VertexArray.Set(VertexCount++, vertex.SetX(p[1].x).SetY(p[1].y).SetZ(p[1].z));
                    }
                }
            }
        }
        //然後是上下面(三角化後的三角形)
        VERTEX vertex = new VERTEX();
        // seg counts points and steps one triangle (3 points) at a time. Each index is multiplied
        // by 3 for the x, y, z stride, so seg = 3 reads from 9, 12 and 15. The bottom cap is
        // emitted p2, p1, p0 and the top cap p0, p1, p2, so the two caps face opposite ways.
        for (int seg = 0; seg < (PointsStart.length / 3); seg += 3) {
            //每個三角形: 上下各一個三角形 == 6個頂點
            int p0Index = (seg + 0) * 3, p1Index = (seg + 1) * 3, p2Index = (seg + 2) * 3;
            VertexArray.Set(VertexCount++, vertex.SetX(PointsEnd[p2Index]).SetY(PointsEnd[p2Index + 1]).SetZ(PointsEnd[p2Index +
                    2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsEnd[p1Index]).SetY(PointsEnd[p1Index + 1]).SetZ(PointsEnd[p1Index +
                    2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsEnd[p0Index]).SetY(PointsEnd[p0Index + 1]).SetZ(PointsEnd[p0Index +
                    2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsStart[p0Index]).SetY(PointsStart[p0Index + 1]).SetZ
                    (PointsStart[p0Index +
                            2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsStart[p1Index]).SetY(PointsStart[p1Index + 1]).SetZ
                    (PointsStart[p1Index + 2]));
            VertexArray.Set(VertexCount++, vertex.SetX(PointsStart[p2Index]).SetY(PointsStart[p2Index + 1]).SetZ
                    (PointsStart[p2Index +
                            2]));
        }
        // The vertex count and Center travel with the array, so drawing can place the relative
        // vertices back in world space.
        return new CShadowVolumn(this, VertexArray, AllVertexCount, Center);
    }

    /**
     * Writes only the stencil. Color writes are off, and culling is off so both faces rasterize.
     * CW and CCW faces use different stencil operations. Only color writes are restored
     * afterwards, so callers own the rest of the state.
     */
    void MakeStencilMask(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, CShadowVolumn DrawSrc) {
        Device.EnableColorWritable(false, false, false, false);
        Device.SetStencilFun_CW(8, 0, 0xFFFFFFFF);
        Device.SetStencilOp_CW(1, 7, 1);
        Device.SetStencilFun_CCW(8, 0, 0xFFFFFFFF);
        Device.SetStencilOp_CCW(1, 8, 1);
        Device.SetCullType(0);
        DrawSrc.Draw(Device, WorldMatrix, Frustum);
        Device.EnableColorWritable(true, true, true, true);
    }

    void MakeStencilMask(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, CDrawCmd DrawSrc) {
        Device.EnableColorWritable(false, false, false, false);
        Device.SetStencilFun_CW(8, 0, 0xFFFFFFFF);
        Device.SetStencilOp_CW(1, 7, 1);
        Device.SetStencilFun_CCW(8, 0, 0xFFFFFFFF);
        Device.SetStencilOp_CCW(1, 8, 1);
        Device.SetCullType(0);
        DrawSrc.Draw(Device);
        Device.EnableColorWritable(true, true, true, true);
    }

    /**
     * During the mask pass, depth testing is on but depth writes are off. Volume faces are tested
     * against the scene depth without changing it. The second pass then draws the volume again
     * with depth testing off, filling with the constant Color where the stencil test passes.
     */
    void DoVolumnShadow_Fill(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, CShadowVolumn DrawSrc, GLCOLOR
            Color) {
        Device.EnableDepthTest(true);
        Device.EnableDepthWritable(false);
        Device.EnableStencilTest(true);
        MakeStencilMask(Device, WorldMatrix, Frustum, DrawSrc);
        // MakeStencilMask leaves culling as it set it, so both faces are drawn again in the fill
        // pass.
        Device.SetCullType(0);
        Device.EnableDepthTest(false);
        Device.SetColorOp(0, 2);
        Device.SetColorArg1(0, 3);
        Device.SetAlphaOp(0, 2);
        Device.SetAlphaArg1(0, 3);
        Device.SetConstColor(0, Color);
        Device.SetStencilOp(2, 2, 2);
        Device.SetStencilFun(6, 0, 0xFFFFFFFF);
        DrawSrc.Draw(Device, WorldMatrix, Frustum);
        // Puts stencil and depth back to stencil off, depth writable and depth test on. Callers
        // rely on this state afterwards.
        Device.EnableStencilTest(false);
        Device.EnableDepthWritable(true);
        Device.EnableDepthTest(true);
    }

    /**
     * Same passes as the CShadowVolumn overload, but the draw command is drawn without the world
     * matrix or frustum.
     */
    void DoVolumnShadow_Fill(DEVICE Device, Matrix4 WorldMatrix, Geo3DFrustum Frustum, CDrawCmd DrawSrc, GLCOLOR Color) {
        Device.EnableDepthTest(true);
        Device.EnableDepthWritable(false);
        Device.EnableStencilTest(true);
        MakeStencilMask(Device, WorldMatrix, Frustum, DrawSrc);
        Device.SetCullType(0);
        Device.EnableDepthTest(false);
        Device.SetColorOp(0, 2);
        Device.SetColorArg1(0, 3);
        Device.SetAlphaOp(0, 2);
        Device.SetAlphaArg1(0, 3);
        Device.SetConstColor(0, Color);
        Device.SetStencilOp(2, 2, 2);
        Device.SetStencilFun(6, 0, 0xFFFFFFFF);
        DrawSrc.Draw(Device);
        Device.EnableStencilTest(false);
        Device.EnableDepthWritable(true);
        Device.EnableDepthTest(true);
    }

    /**
     * Shader program for polylines. It needs the viewport size as uniforms in addition to the
     * matrices.
     */
    static class CPolylineShader extends CEngineShaderProgram {
        Matrix4 WorldViewMatrix = new Matrix4();

        CPolylineShader(DEVICE Device, CTerrainEngine TerrainEngine) {
            super(Device, TerrainEngine);
            Name = "PolylineShader";
            VertShaderResource = R.raw.polyline_vert;
            FragShaderResource = R.raw.polyline_frag;
            OutputType = "OUTPUT_GENERAL";
        }
        @Override
        protected void OnInitSuccess() {
            super.OnInitSuccess();
        }

        boolean UseDash = false;

        @Override
        public boolean AutomaticUse(int PrimiviteType) {
            return true;//直接傳true,由外部自行判斷要不要使用
        }

        @Override
        public boolean UpdateCommonUniform(int PrimiviteType) {
            // Clears earlier errors so the check below reflects only the uniform updates.
            dorlavex.gles.Utility.glResetErrorCode();
            // Recomputed on every call from the device's current view and world matrices.
            WorldViewMatrix.set(Device.ViewMatrix).multiply(Device.WorldMatrix);
            Uniforms.SetUniform("matWorldView", false, WorldViewMatrix, 0);
            Uniforms.SetUniform("matProj", false, Device.ProjectionMatrix, 0);
            Uniforms.SetUniform("ScreenWidth", new float[]{Device.Viewport.width()});
            Uniforms.SetUniform("ScreenHeight", new float[]{Device.Viewport.height()});
            Uniforms.SetUniform("UseDash",true);
            Device.EnableAlphaTest(false);
            // Depth testing is turned off whenever this shader's uniforms are updated, so
            // polylines are not hidden by terrain.
            Device.EnableDepthTest(false);

            if (!dorlavex.gles.Utility.glIsOk())
                throw new RuntimeException("CDefaultDrawShader::UpdateCommonUniform err5");
            return true;
        }
    }
}
