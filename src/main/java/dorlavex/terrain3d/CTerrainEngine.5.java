package dorlavex.terrain3d;

import java.util.ArrayList;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.gles.CVertexArray;
import dorlavex.gles.DEVICE;
import dorlavex.gles.VERTEX;
import dorlavex.gles.VERTEXBUFFER;

class CTerrainEngine implements
                      OpenCompletedCallback,
                      CMoveFun.CMoveFunProvider
{
  DEVICE Device = null;
  Geo3DPoint		Pos = new Geo3DPoint();
  Geo3DPoint  	_Pos = new Geo3DPoint();
  Geo3DPoint UpVector = new Geo3DPoint();
  Geo3DPoint NorthVector = new Geo3DPoint();

  CTerrainView TerrainView;

  /**
   * Rebuilds DrawCmd with two commands for a vertical volume around the polyline: a closed wall
   * from EndHeight up by DeltaHeight, and triangles over its bottom face. Width is scaled by each
   * point's distance from _Pos, so the offsets grow linearly with distance.
   */
  void MakePolylineVolumnShadowDrawCmd(GeoPolyline Polyline, int Width, CDrawCmd DrawCmd){
    // This is cleared first, so with fewer than two distinct points DrawCmd is left empty.
    DrawCmd.RemoveAll();
    ArrayList<GeoPoint> PolylinePoints = new ArrayList<>();
    for(int i=0; i<Polyline.size(); i++){
      // Consecutive repeats are dropped because a zero-length segment would give a zero direction
      // vector to Normalize and to the cross products below.
      if(i>0 && Polyline.Buffer.get(i).IsEqual(Polyline.Buffer.get(i-1))) continue;
      PolylinePoints.add(Polyline.Buffer.get(i));
    }

    if(PolylinePoints.size()>1) {
      double StartHeight = Pos.z;
      // Example: Pos.z = 5000 gives EndHeight = -500 and DeltaHeight = 5500. Because of abs, the
      // bottom stays below zero for a negative Pos.z too.
      double EndHeight = -  Math.abs(Pos.z)/10;
      double DeltaHeight = StartHeight - EndHeight;

      // These locals shadow the fields of the same name, so the fields are not updated here.
      Geo3DPoint UpVector = new Geo3DPoint();
      Geo3DPoint NorthVector = new Geo3DPoint();
      GetNowCoordinateDirection(UpVector, NorthVector);

      ArrayList<Geo3DPoint> Bottom_RightPoints = new ArrayList<>();
      ArrayList<Geo3DPoint> Bottom_LeftPoints = new ArrayList<>();
      ArrayList<Geo3DPoint> Top_RightPoints = new ArrayList<>();
      ArrayList<Geo3DPoint> Top_LeftPoints = new ArrayList<>();
      Geo3DPoint p;
      int VertexCnt = 0;
      int RightAngleCnt = 0;
      ArrayList<Integer> PointVertexCount_Left = new ArrayList<>();
      ArrayList<Integer> PointVertexCount_Right = new ArrayList<>();
      for (int i = 0; i < PolylinePoints.size(); i++) {
        // This terrain-height point is used only for Dist. The offset points below are built at
        // EndHeight.
        p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, GetHeight(PolylinePoints.get(i), false));
        WorldMapToWorldXYZ(p);
        double Dist = _Pos.Distance(p);
        // Example: Width 10, Dist 1000 and a view height of 800 give
        // 10*1000*0.41421356237309503/800 ≈ 5.18 world units.
        double HelfWorldWidth = ((Width * Dist) * 0.41421356237309503 / TerrainView.getHeight());
        double RealHelfWorldWidth = HelfWorldWidth;
        if (i == 0) {
          // Crossing the segment direction with +Z gives its right-hand perpendicular: (dx, dy, 0)
          // x (0, 0, 1) = (dy, -dx, 0). Endpoints use their only adjacent segment and get one
          // vertex per side.
          Geo3DPoint RightV = new Geo3DPoint(PolylinePoints.get(1).x - PolylinePoints.get(0).x, PolylinePoints.get(1).y - PolylinePoints.get(0).y, 0.0d);
          RightV = RightV.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
          RightV.Normalize();

          Geo3DPoint p1 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
          p1 = p1.Plus(RightV.Mul(HelfWorldWidth));
          WorldMapToWorldXYZ(p1);

          // Every vertex in both buffers is stored as an offset from _Pos, so all of them must
          // share this origin.
          p1.SubSelf(_Pos);
          Bottom_RightPoints.add(p1);
          VertexCnt++;

          // The top is the bottom moved along the single UpVector from GetNowCoordinateDirection,
          // not along each point's own up direction.
          p1 = p1.Plus(UpVector.Mul(DeltaHeight));
          Top_RightPoints.add(p1);
          VertexCnt++;

          Geo3DPoint p2 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
          p2 = p2.Sub(RightV.Mul(HelfWorldWidth));
          WorldMapToWorldXYZ(p2);

          p2.SubSelf(_Pos);
          Bottom_LeftPoints.add(p2);
          VertexCnt++;

          p2 = p2.Plus(UpVector.Mul(DeltaHeight));
          Top_LeftPoints.add(p2);
          VertexCnt++;
          PointVertexCount_Left.add(1);
          PointVertexCount_Right.add(1);
        } else if (i == PolylinePoints.size() - 1) {
          Geo3DPoint RightV = new Geo3DPoint(PolylinePoints.get(PolylinePoints.size()-1).x - PolylinePoints.get(PolylinePoints.size()-2).x, PolylinePoints.get(PolylinePoints.size()-1).y - PolylinePoints.get(PolylinePoints.size()-2).y, 0.0d);
          RightV = RightV.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
          RightV.Normalize();

          Geo3DPoint p1 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y,  EndHeight);
          p1 = p1.Plus(RightV.Mul(HelfWorldWidth));
          WorldMapToWorldXYZ(p1);

          p1.SubSelf(_Pos);
          Bottom_RightPoints.add(p1);
          VertexCnt++;

          p1 = p1.Plus(UpVector.Mul(DeltaHeight));
          Top_RightPoints.add(p1);
          VertexCnt++;

          Geo3DPoint p2 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
          p2 = p2.Sub(RightV.Mul(HelfWorldWidth));
          WorldMapToWorldXYZ(p2);

          p2.SubSelf(_Pos);
          Bottom_LeftPoints.add(p2);
          VertexCnt++;

          p2 = p2.Plus(UpVector.Mul(DeltaHeight));
          Top_LeftPoints.add(p2);
          VertexCnt++;
          PointVertexCount_Left.add(1);
          PointVertexCount_Right.add(1);
        } else {

          // V1 points along the next segment and V2 along the previous one. Their lengths are kept
          // to limit the miter below.
          Geo3DPoint V1 = new Geo3DPoint(PolylinePoints.get(i+1).x - PolylinePoints.get(i).x, PolylinePoints.get(i+1).y - PolylinePoints.get(i).y, 0.0);
          double V1Len = V1.GetLength();
          V1.Normalize();

          Geo3DPoint V2 = new Geo3DPoint(PolylinePoints.get(i).x - PolylinePoints.get(i-1).x, PolylinePoints.get(i).y - PolylinePoints.get(i-1).y, 0.0);
          double V2Len = V2.GetLength();
          V2.Normalize();

          if(V2.x==0.0 && V2.y==0.0){
            continue;
          }

          V2.Normalize();
          Geo3DPoint PolylineDirection = V2.CrossProduct(V1);

          // A negative z of V2 x V1 means the path turns clockwise. The left (outer) side then
          // gets two vertices, one from each segment's perpendicular, and the right (inner) side
          // gets one mitered vertex. The z>0 branch mirrors this.
          if(PolylineDirection.z<0) {
            Geo3DPoint RightV = V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Sub(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p, p);
            p.SubSelf(_Pos);
            Bottom_LeftPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_LeftPoints.add(p);
            VertexCnt++;

            RightV = V1.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Sub(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p, p);
            p.SubSelf(_Pos);
            Bottom_LeftPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_LeftPoints.add(p);
            VertexCnt++;
            RightV = V1.Plus(V2);
            RightV.Normalize();

            // This is the perpendicular of the bisector of V1 and V2. Its dot product with V2's
            // right-hand perpendicular is negative for any turn short of a reversal. Dividing by
            // cosTheta therefore makes HelfWorldWidth negative, so RightV1 ends up pointing right.
            Geo3DPoint RightV1 = new Geo3DPoint(-RightV.y, RightV.x, 0.0d);
            Geo3DPoint V2Cross = V2.CrossProduct(new Geo3DPoint(0, 0, 1));
            double cosTheta = RightV1.DotProduct(V2Cross);

            // Miter length: a 90° turn gives |cosTheta| ≈ 0.707, so a half width of 5 becomes
            // about 7.07 along the bisector.
            HelfWorldWidth = RealHelfWorldWidth / cosTheta;
            double sinTheta = Math.sin(Math.acos(cosTheta));
            double RightVLengthSinTheta = Math.abs(HelfWorldWidth*sinTheta);
            double RightVLength = Math.abs(HelfWorldWidth);
            // If the miter reaches further along the path than either segment is long, the code
            // falls back to the plain right-hand offset of the longer segment at
            // RealHelfWorldWidth. In that fallback the added and subtracted V*Len terms cancel.
            if((RightVLengthSinTheta/V1Len)>1 || (RightVLengthSinTheta/V2Len)>1) {
              if(V1Len>V2Len) {
                Geo3DPoint NextRightV = V1.Mul(V1Len).Plus(V1.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d)).Mul(RealHelfWorldWidth));
                RightV1 = NextRightV.Plus(V1.Mul(-1.0d).Mul(V1Len));
              }
              else {
                Geo3DPoint PrevRightV = V2.Mul(V2Len).Plus(V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d)).Mul(RealHelfWorldWidth));
                RightV1 = PrevRightV.Plus(V2.Mul(-1.0d).Mul(V2Len));
              }
            }
            else RightV1 = RightV1.Mul(HelfWorldWidth);


            Geo3DPoint p3 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p3 = p3.Plus(RightV1);
            WorldMapToWorldXYZ(p3);

            p3.SubSelf(_Pos);
            Bottom_RightPoints.add(p3);
            VertexCnt++;

            p3 = p3.Plus(UpVector.Mul(DeltaHeight));
            Top_RightPoints.add(p3);
            VertexCnt++;

            PointVertexCount_Left.add(2);
            PointVertexCount_Right.add(1);
          } else if (PolylineDirection.z>0){
            Geo3DPoint RightV = V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Plus(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p, p);
            p.SubSelf(_Pos);
            Bottom_RightPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_RightPoints.add(p);
            VertexCnt++;

            RightV = V1.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Plus(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p);
            p.SubSelf(_Pos);
            Bottom_RightPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_RightPoints.add(p);
            VertexCnt++;

            RightV = V1.Plus(V2);
            Geo3DPoint V2Cross = V2.CrossProduct(new Geo3DPoint(0, 0, 1));
            RightV.Normalize();
            RightV = new Geo3DPoint(-RightV.y, RightV.x, 0.0d);

            double cosTheta = RightV.DotProduct(V2Cross);
            double HelfWorldWidth1 = RealHelfWorldWidth / cosTheta;
            double sinTheta = Math.sin(Math.acos(cosTheta));
            double RightVLengthSinTheta = Math.abs(HelfWorldWidth1*sinTheta);
            double RightVLength = Math.abs(HelfWorldWidth1);
            if((RightVLengthSinTheta/V1Len)>1 || (RightVLengthSinTheta/V2Len)>1) {
              if(V1Len>V2Len) {
                Geo3DPoint NextRightV = V1.Mul(V1Len).Plus(V1.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d)).Mul(RealHelfWorldWidth));
                RightV = NextRightV.Plus(V1.Mul(-1.0d).Mul(V1Len));
              }
              else {
                Geo3DPoint PrevRightV = V2.Mul(V2Len).Plus(V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d)).Mul(RealHelfWorldWidth));
                RightV = PrevRightV.Plus(V2.Mul(-1.0d).Mul(V2Len));
              }
            }
            else RightV = RightV.Mul(HelfWorldWidth1);



            Geo3DPoint p3 = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y,  EndHeight);
            // This is the same miter as above. HelfWorldWidth1 is negative, so RightV points right
            // and subtracting it places p3 on the left (inner) side.
            p3 = p3.Sub(RightV);
            WorldMapToWorldXYZ(p3);

            p3.SubSelf(_Pos);
            Bottom_LeftPoints.add(p3);
            VertexCnt++;

            p3 = p3.Plus(UpVector.Mul(DeltaHeight));
            Top_LeftPoints.add(p3);
            VertexCnt++;

            PointVertexCount_Left.add(1);
            PointVertexCount_Right.add(2);
          }
          else {
            // This branch is taken only when z is exactly zero (no turn). It adds one vertex per
            // side from V2 and no wedge triangle, and RightAngleCnt counts these points to size
            // the second buffer.
            Geo3DPoint RightV = V2.CrossProduct(new Geo3DPoint(0.0d, 0.0d, 1.0d));
            RightV.Normalize();
            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Plus(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p);

            p.SubSelf(_Pos);
            Bottom_RightPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_RightPoints.add(p);
            VertexCnt++;

            p = new Geo3DPoint(PolylinePoints.get(i).x, PolylinePoints.get(i).y, EndHeight);
            p = p.Sub(RightV.Mul(HelfWorldWidth));
            WorldMapToWorldXYZ(p);

            p.SubSelf(_Pos);
            Bottom_LeftPoints.add(p);
            VertexCnt++;

            p = p.Plus(UpVector.Mul(DeltaHeight));
            Top_LeftPoints.add(p);
            VertexCnt++;

            RightAngleCnt++;
            PointVertexCount_Left.add(1);
            PointVertexCount_Right.add(1);
          }
        }
      }

      CVertexArray VertexArray = new CVertexArray();
      VERTEX Vertex= new VERTEX();
      int VertexCount = 0;
      // Wall order: top/bottom pairs along the right side forward, then along the left side
      // backward, then the first right pair again to close the loop. That repeated pair is why the
      // size is 2 more than VertexCnt. Example: three collinear points give 12 + 2 = 14.
      VertexArray.Init(2+VertexCnt,1);
      for(int i=0; i<Top_RightPoints.size(); i++){
        VertexArray.Set(VertexCount++, Vertex.SetX(Top_RightPoints.get(i).x).SetY(Top_RightPoints.get(i).y).SetZ(Top_RightPoints.get(i).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(i).x).SetY(Bottom_RightPoints.get(i).y).SetZ(Bottom_RightPoints.get(i).z));
      }
      for(int i=Top_LeftPoints.size()-1; i>=0; i--){
        VertexArray.Set(VertexCount++, Vertex.SetX(Top_LeftPoints.get(i).x).SetY(Top_LeftPoints.get(i).y).SetZ(Top_LeftPoints.get(i).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(i).x).SetY(Bottom_LeftPoints.get(i).y).SetZ(Bottom_LeftPoints.get(i).z));
      }
      VertexArray.Set(VertexCount++, Vertex.SetX(Top_RightPoints.get(0).x).SetY(Top_RightPoints.get(0).y).SetZ(Top_RightPoints.get(0).z));
      VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(0).x).SetY(Bottom_RightPoints.get(0).y).SetZ(Bottom_RightPoints.get(0).z));

      {
        VERTEXBUFFER VertexBuffer = Device.CreateVertexBuffer(2, 1, VertexArray.Detach());
        DrawCmd.Add(4, 1, VertexCount, VertexBuffer);
      }

      VertexCount = 0;
      int RightIndex = 0;
      int LeftIndex = 0;
      // There are two triangles per segment plus one wedge triangle per turning interior point: 6
      // + 9(n-2) - 3*RightAngleCnt = 6(n-1) + 3(n-2-RightAngleCnt). Example: three points with one
      // turn give 6 + 9 = 15.
      VertexArray.Init((3*3 - 3) + (PolylinePoints.size()-2)*3*3 -(RightAngleCnt*3), 1);
      for(int i=0; i<PolylinePoints.size()-1; i++) {
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex).x).SetY(Bottom_RightPoints.get(RightIndex).y).SetZ(Bottom_RightPoints.get(RightIndex).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex).x).SetY(Bottom_LeftPoints.get(LeftIndex).y).SetZ(Bottom_LeftPoints.get(LeftIndex).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex + 1).x).SetY(Bottom_RightPoints.get(RightIndex + 1).y).SetZ(Bottom_RightPoints.get(RightIndex + 1).z));

        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex+1).x).SetY(Bottom_RightPoints.get(RightIndex+1).y).SetZ(Bottom_RightPoints.get(RightIndex+1).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex).x).SetY(Bottom_LeftPoints.get(LeftIndex).y).SetZ(Bottom_LeftPoints.get(LeftIndex).z));
        VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex+1).x).SetY(Bottom_LeftPoints.get(LeftIndex+1).y).SetZ(Bottom_LeftPoints.get(LeftIndex+1).z));

        // When a side has two vertices at a point, one extra triangle is added and that side's
        // index advances an extra step, keeping each index in step with its own list.
        if(2 == PointVertexCount_Right.get(i)) {
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex + 1).x).SetY(Bottom_RightPoints.get(RightIndex + 1).y).SetZ(Bottom_RightPoints.get(RightIndex + 1).z));
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex + 1).x).SetY(Bottom_LeftPoints.get(LeftIndex + 1).y).SetZ(Bottom_LeftPoints.get(LeftIndex + 1).z));
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex + 2).x).SetY(Bottom_RightPoints.get(RightIndex + 2).y).SetZ(Bottom_RightPoints.get(RightIndex + 2).z));
          RightIndex++;
        }
        if(2 == PointVertexCount_Left.get(i)) {
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_RightPoints.get(RightIndex + 1).x).SetY(Bottom_RightPoints.get(RightIndex + 1).y).SetZ(Bottom_RightPoints.get(RightIndex + 1).z));
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex + 1).x).SetY(Bottom_LeftPoints.get(LeftIndex + 1).y).SetZ(Bottom_LeftPoints.get(LeftIndex + 1).z));
          VertexArray.Set(VertexCount++, Vertex.SetX(Bottom_LeftPoints.get(LeftIndex + 2).x).SetY(Bottom_LeftPoints.get(LeftIndex + 2).y).SetZ(Bottom_LeftPoints.get(LeftIndex + 2).z));
          LeftIndex++;
        }
        RightIndex++;
        LeftIndex++;
      }

      VERTEXBUFFER VertexBuffer = Device.CreateVertexBuffer(2, 1, VertexArray.Detach());
      DrawCmd.Add(6, 1, VertexCount, VertexBuffer);
    }
  }
}
