package dorlavex.terrain3d;

import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.GLCOLOR;
import dorlavex.gles.Matrix4;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

class CTerrainEngine implements OpenCompletedCallback, CMoveFun.CMoveFunProvider {

    DEVICE Device = null;
    Geo3DPoint Pos = new Geo3DPoint();
    Geo3DPoint V = new Geo3DPoint();
    Geo3DPoint Up = new Geo3DPoint();
    Geo3DPoint _Pos = new Geo3DPoint();
    Matrix4 WorldMatrix = new Matrix4();
    Geo3DPoint UpVector = new Geo3DPoint();
    Geo3DPoint NorthVector = new Geo3DPoint();

    static class CDrawPolyline {
        CTerrainEngine TerrainEngine = null;

        final Geo3DPoint Offset = new Geo3DPoint();
        int primitive = 8;
        int VertexCount = 0;

        VERTEXBUFFER OffsetBuffer = null, PositionBuffer = null, OtherPointBuffer = null;
        double TotalDistance = 0;
        int LineWidth = 3;
        GLCOLOR Color = new GLCOLOR(1.0f, 1.0f, 1.0f, 1.0f);

        void Draw(DEVICE Device, Geo3DPoint DrawPos, Matrix4 WorldMatrix) {
            Matrix4 RTC = new Matrix4();
            // The offset from DrawPos is taken in double before casting to float. Casting the
            // large absolute coordinates directly would lose precision and make the line jitter.
            RTC.setTranslate((float) (Offset.x - DrawPos.x), (float) (Offset.y - DrawPos.y), (float) (Offset.z - DrawPos.z));
            Matrix4 _WorldMatrix = new Matrix4(WorldMatrix);
            _WorldMatrix.multiply(RTC);

            // Dash scale grows tenfold for every tenfold of the total distance beyond 100
            double DashScale = Math.pow(10, Math.max(0, Math.ceil(Math.log(TotalDistance) / Math.log(10)) - 2.0));

            // For the DashScale computed above, a TotalDistance of 2500 gives an exponent of
            // ceil(3.4) - 2 = 2, so 100. A zero distance or one up to 100 gives 1, because the
            // negative or infinite exponent is clamped to 0.
            TerrainEngine.PolylineShader.UseProgram();
            Device.SetWorldMatrix(_WorldMatrix);
            TerrainEngine.PolylineShader.Uniforms.SetUniform("LineWidth", new int[]{LineWidth});
            TerrainEngine.PolylineShader.Uniforms.SetUniform("DashScale", new double[]{DashScale});

            {
                // Start with every attribute disabled so none left over from an earlier draw stays
                // active.
                TerrainEngine.PolylineShader.DisableAllVertexAttrib();

                Device.BindVertexBuffer(PositionBuffer);
                // Each attribute reads from the buffer bound just before it, so every bind must
                // stay directly ahead of its pointer call. 5126 is GL_FLOAT; a stride of 0 means
                // tightly packed.
                TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_p"), 4, 5126, false, 0, 0);

                Device.BindVertexBuffer(OtherPointBuffer);
                TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_otherP"), 4, 5126, false, 0, 0);

                Device.BindVertexBuffer(OffsetBuffer);
                TerrainEngine.PolylineShader.VertexAttribPointer(TerrainEngine.PolylineShader.AttribLocations.get("Input_offset"), 3, 5126, false, 0, 0);


            }

            {
                // Both colours are set to Color, so dashes and gaps look the same.
                TerrainEngine.PolylineShader.Uniforms.SetUniform("PrimaryColor", new float[]{Color.r, Color.g, Color.b, Color.a});
                TerrainEngine.PolylineShader.Uniforms.SetUniform("SecondaryColor", new float[]{Color.r, Color.g, Color.b, Color.a});
            }

            Device.DrawArrays(primitive, 0, VertexCount);

        }

        void DrawSelectFrame(DEVICE Device, Geo3DPoint DrawPos, Matrix4 WorldMatrix) {

        }

        void Release() {
            if (OffsetBuffer != null) OffsetBuffer.Release();
            if (PositionBuffer != null) PositionBuffer.Release();
            if (OtherPointBuffer != null) OtherPointBuffer.Release();

        }
    }

    class CAlphaInfo {
        float Sky = 0, Star = 1, Atmosphere = 0, Earth = 0;
    }

    class MouseStatus {
        String Tooltip = null;
        String Cursor = "";
    }


    class LoadCompletedObj {
        OpenCompletedCallback callback = null;
        boolean temp = false;

        LoadCompletedObj(OpenCompletedCallback callback, boolean temp) {
            this.callback = callback;
            this.temp = temp;
        }

    }

    static class CUnderGroundSurface {

        VERTEXBUFFER VertexBuffer = null;
        int VertexCount = 0;
        CTerrainEngine TerrainEngine = null;

        public CUnderGroundSurface(CTerrainEngine TerrainEngine) {
            this.TerrainEngine = TerrainEngine;
        }

        public void MakeV(DEVICE Device) {
            // The grid is built once and cached. If CreateVertexBuffer yields null, Draw retries
            // on every call and then returns early.
            if (VertexBuffer != null) return;

            final int GridColumnStart = -30;
            final int GridColumnEnd = 30;
            final int Columns = GridColumnEnd - GridColumnStart;
            final int GridRowStart = -30;
            final int GridRowEnd = 30;
            final int Rows = GridRowEnd - GridRowStart;
            final double GridSize = 500;


            // Two end points for every grid line in each direction
            VertexCount = ((Rows + 1) * 2) + ((Columns + 1) * 2);
            // With 60 rows and 60 columns this is 61*2 + 61*2 = 244 vertices.
            CVertexArray VertexArray = new CVertexArray();
            VertexArray.Init(VertexCount, 1);

            // The corner is (-15000, -15000, 0), so the grid is a 30000-unit square centred on its
            // local origin.
            Geo3DPoint BasePoint = new Geo3DPoint(GridColumnStart * GridSize, GridRowStart * GridSize, 0);

            int ix = 0;
            VERTEX V = new VERTEX();
            {
                // The first 122 entries are lines parallel to x, one per row. The next loop fills
                // the lines parallel to y.
                for (int iY = 0; iY <= Rows; iY++) {
                    Geo3DPoint P0 = BasePoint.Plus(new Geo3DPoint(0, 1, 0).Mul(iY * GridSize));
                    V.x = (float) P0.x;
                    V.y = (float) P0.y;
                    V.z = (float) P0.z;
                    VertexArray.Set(ix++, V);
                    P0.PlusSelf(new Geo3DPoint(1, 0, 0).Mul(Columns * GridSize));
                    V.x = (float) P0.x;
                    V.y = (float) P0.y;
                    V.z = (float) P0.z;
                    VertexArray.Set(ix++, V);

                }
            }
            {
                for (int iX = 0; iX <= Columns; iX++) {
                    Geo3DPoint P0 = BasePoint.Plus(new Geo3DPoint(1, 0, 0).Mul(iX * GridSize));
                    V.x = (float) P0.x;
                    V.y = (float) P0.y;
                    V.z = (float) P0.z;
                    VertexArray.Set(ix++, V);
                    P0.PlusSelf(new Geo3DPoint(0, 1, 0).Mul(GridSize * Rows));
                    V.x = (float) P0.x;
                    V.y = (float) P0.y;
                    V.z = (float) P0.z;
                    VertexArray.Set(ix++, V);

                }
            }


            VertexBuffer = Device.CreateVertexBuffer(1, 1, VertexArray.Detach());

        }

        public void Draw(DEVICE Device, Matrix4 WorldMatrix) {
            MakeV(Device);
            if (VertexBuffer == null) return;

            Geo3DPoint Pos = TerrainEngine.Pos;
            Geo3DPoint V = TerrainEngine.V;
            Geo3DPoint Up = TerrainEngine.Up;

            Geo3DPoint UpVector = new Geo3DPoint(), NorthVector = new Geo3DPoint();
            TerrainEngine.GetNowCoordinateDirection(UpVector, NorthVector);


            Geo3DPoint DrawPos = TerrainEngine._Pos;
            // CellSize equals the grid's GridSize of 500. The grid origin therefore only ever
            // jumps by whole cells, so the drawn lines stay put while the camera moves within a
            // cell.
            final int CellSize = 500;
            Geo3DPoint Pos0 = new Geo3DPoint(Pos);

            // Place the grid 1000 below the camera, snapped to the cell size
            Pos0.z += (-1000);


            int CellX0 = dorlavex.common.Utility.GetLargeLong(Pos0.x / CellSize);
            Pos0.x = CellX0 * (double) CellSize;
            int CellY0 = dorlavex.common.Utility.GetLargeLong(Pos0.y / CellSize);
            Pos0.y = CellY0 * (double) CellSize;
            // Pos0 is snapped in map coordinates and then converted to world XYZ in place. The
            // offset is taken relative to DrawPos for the same float-precision reason as the
            // polyline.
            TerrainEngine.WorldMapToWorldXYZ(Pos0, Pos0);
            Geo3DPoint Offset = Pos0.Sub(DrawPos);


            Matrix4 _WorldMatrix = new Matrix4(WorldMatrix);
            _WorldMatrix.translate((float) Offset.x, (float) Offset.y, (float) Offset.z);


            Geo3DPoint Rot = new Geo3DPoint();

            // Rotation is only needed when the local frame differs from z-up, y-north. East is
            // North turned a quarter turn about Up.
            if (UpVector.IsNotEqual(new Geo3DPoint(0, 0, 1)) || NorthVector.IsNotEqual(new Geo3DPoint(0, 1, 0))) {
                Geo3DPoint EastVector = new Geo3DPoint(NorthVector);
                EastVector.RotateBy(UpVector, -(Math.PI / 2));
                Utility.Get_Rot_From_V_Up(EastVector, UpVector, Rot);
                // The rotations are applied about x, then y, then z. Reordering them gives a
                // different orientation.
                _WorldMatrix.rotate((float) dorlavex.common.Utility.ARG_to_DEG(Rot.x), 1, 0, 0);
                _WorldMatrix.rotate((float) dorlavex.common.Utility.ARG_to_DEG(Rot.y), 0, 1, 0);
                _WorldMatrix.rotate((float) dorlavex.common.Utility.ARG_to_DEG(Rot.z), 0, 0, 1);
            }


            Device.SetWorldMatrix(_WorldMatrix);
            TerrainEngine.DefaultShader.UseProgram();


            Device.BindVertexBuffer(VertexBuffer);

            Device.DrawArrays(3, 0, VertexCount);

        }

        /**
         * Nulling the buffer lets MakeV rebuild the grid on the next Draw.
         */
        public void Release() {
            if (VertexBuffer != null) {
                VertexBuffer.Release();
                VertexBuffer = null;
            }
        }
    }

    CDefaultDrawShader DefaultShader = null;

}
