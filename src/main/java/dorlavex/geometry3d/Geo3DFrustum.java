/*
 * Models a view volume as six planes and answers whether points, point sets, spheres and
 * axis-aligned boxes lie inside it, outside it or across it. A caller first picks a projection
 * with InitPerspective or InitOrthogonal, which clears the ready flag. ResetFrustum then takes a
 * position, view direction and up vector, builds the eight corners, derives the six planes from
 * them and sets the flag. Every Intersect method reads the planes and returns 0 until the flag is
 * set. Save and Restore keep a stack of postures. CascadedFrustumCalculation rebuilds this object
 * as an orthogonal volume that encloses a depth slice of another, perspective frustum.
 */
package dorlavex.geometry3d;

import java.util.ArrayList;

import dorlavex.gles.CCoordinateConvert;
import dorlavex.gles.Matrix4;

public class Geo3DFrustum
{
    public final int type = 10;
    
    /**
     * Plane order is fixed by ResetFrustum: 0 top, 1 bottom, 2 left, 3 right, 4 near, 5 far. The
     * Intersect methods depend on the side planes coming first, so checking only indices 0 to 3
     * skips near and far.
     */
    protected Geo3DPlane[] Plane = new Geo3DPlane[]{
            new Geo3DPlane(), new Geo3DPlane(), new Geo3DPlane(),
            new Geo3DPlane(), new Geo3DPlane(), new Geo3DPlane()
    };
    
    //投影矩陣參數
    public double fovy = 0.0;
    /**
     * fovy is the full vertical angle in radians, because ResetFrustum passes fovy / 2 to
     * Math.tan. aspectRatio turns the half-height into the half-width.
     */
    public double aspectRatio = 0.0;
    public double znear = 0.0;
    public double zfar = 0.0;
    
    //位置姿態參數
    public Geo3DPoint Pos = new Geo3DPoint();
    /**
     * V and Up are used as given, not normalized, so the near and far centers land at znear and
     * zfar times the length of V. They must be unit vectors for those distances to hold.
     */
    public Geo3DPoint V = new Geo3DPoint();
    public Geo3DPoint Up = new Geo3DPoint();
    
    /**
     * Set only at the end of ResetFrustum and cleared by both Init methods. While it is false,
     * GetPosture and Save do nothing and the Intersect methods return 0.
     */
    protected boolean ok = false;
    
    /**
     * Three parallel stacks for Save and Restore. They stay the same length because both methods
     * push or pop all three together.
     */
    protected ArrayList<Geo3DPoint> Poss = new ArrayList<Geo3DPoint>();
    protected ArrayList<Geo3DPoint> Vs = new ArrayList<Geo3DPoint>();
    protected ArrayList<Geo3DPoint> Ups = new ArrayList<Geo3DPoint>();
    
    /**
     * Corners of the last built volume, in the order near top-left, top-right, bottom-right,
     * bottom-left, then the far corners in the same order.
     */
    protected Geo3DPoint[] AABox8Points = new Geo3DPoint[]{
            new Geo3DPoint(), new Geo3DPoint(), new Geo3DPoint(), new Geo3DPoint(),
            new Geo3DPoint(), new Geo3DPoint(), new Geo3DPoint(), new Geo3DPoint()
    };
    
    //投影矩陣參數
    public double top = 0.0;
    /**
     * Signed offsets from the near and far centers, along Up for top and bottom and along the
     * right vector for left and right. For example, left = -2 puts the left planes 2 units to the
     * left.
     */
    public double bottom = 0.0;
    public double left = 0.0;
    public double right = 0.0;
    /**
     * -1 until an Init method runs, 0 after InitPerspective and 1 after InitOrthogonal.
     * ResetFrustum builds planes only for 0 or 1.
     */
    int projectionType = -1; //判斷是 Perspective or Orthogonal
    
    //矩陣
    public Matrix4 ViewMatrix = null;
    /**
     * All three stay null until assigned. CascadedFrustumCalculation calls setIdentity on
     * ViewMatrix and ProjMatrix, so a caller must set those first; ViewProjMatrix is replaced
     * there.
     */
    public Matrix4 ProjMatrix = null;
    public Matrix4 ViewProjMatrix = null;
    
    public Geo3DFrustum()
    {
    }
    
    /**
     * Copies the planes, posture, perspective settings, ready flag and corners, which is
     * everything the intersection tests read. The orthogonal bounds, projection type, matrices and
     * saved stack keep their defaults.
     */
    public Geo3DFrustum(Geo3DFrustum Frustum)
    {
        Plane[0].CopyFrom(Frustum.Plane[0]);
        Plane[1].CopyFrom(Frustum.Plane[1]);
        Plane[2].CopyFrom(Frustum.Plane[2]);
        Plane[3].CopyFrom(Frustum.Plane[3]);
        Plane[4].CopyFrom(Frustum.Plane[4]);
        Plane[5].CopyFrom(Frustum.Plane[5]);
        
        Pos.CopyFrom(Frustum.Pos);
        V.CopyFrom(Frustum.V);
        Up.CopyFrom(Frustum.Up);
        
        fovy = Frustum.fovy;
        aspectRatio = Frustum.aspectRatio;
        znear = Frustum.znear;
        zfar = Frustum.zfar;
        
        ok = Frustum.ok;
        
        AABox8Points[0].CopyFrom(Frustum.AABox8Points[0]);
        AABox8Points[1].CopyFrom(Frustum.AABox8Points[1]);
        AABox8Points[2].CopyFrom(Frustum.AABox8Points[2]);
        AABox8Points[3].CopyFrom(Frustum.AABox8Points[3]);
        AABox8Points[4].CopyFrom(Frustum.AABox8Points[4]);
        AABox8Points[5].CopyFrom(Frustum.AABox8Points[5]);
        AABox8Points[6].CopyFrom(Frustum.AABox8Points[6]);
        AABox8Points[7].CopyFrom(Frustum.AABox8Points[7]);
    }
    
    /**
     * Copies the same field set as the copy constructor, but into an existing object. Returning
     * this allows chaining.
     */
    public Geo3DFrustum CopyFrom(Geo3DFrustum Frustum)
    {
        Plane[0].CopyFrom(Frustum.Plane[0]);
        Plane[1].CopyFrom(Frustum.Plane[1]);
        Plane[2].CopyFrom(Frustum.Plane[2]);
        Plane[3].CopyFrom(Frustum.Plane[3]);
        Plane[4].CopyFrom(Frustum.Plane[4]);
        Plane[5].CopyFrom(Frustum.Plane[5]);
        
        Pos.CopyFrom(Frustum.Pos);
        V.CopyFrom(Frustum.V);
        Up.CopyFrom(Frustum.Up);
        
        fovy = Frustum.fovy;
        aspectRatio = Frustum.aspectRatio;
        znear = Frustum.znear;
        zfar = Frustum.zfar;
        
        ok = Frustum.ok;
        
        AABox8Points[0].CopyFrom(Frustum.AABox8Points[0]);
        AABox8Points[1].CopyFrom(Frustum.AABox8Points[1]);
        AABox8Points[2].CopyFrom(Frustum.AABox8Points[2]);
        AABox8Points[3].CopyFrom(Frustum.AABox8Points[3]);
        AABox8Points[4].CopyFrom(Frustum.AABox8Points[4]);
        AABox8Points[5].CopyFrom(Frustum.AABox8Points[5]);
        AABox8Points[6].CopyFrom(Frustum.AABox8Points[6]);
        AABox8Points[7].CopyFrom(Frustum.AABox8Points[7]);
        
        return this;
    }
    
    /**
     * Uses exact double equality, so values that differ only by rounding compare unequal. Corners,
     * orthogonal bounds and projection type are not compared.
     */
    public boolean IsEqual(Geo3DFrustum Frustum)
    {
        return (Plane[0].IsEqual(Frustum.Plane[0]) && Plane[1].IsEqual(Frustum.Plane[1]) && Plane[2].IsEqual(Frustum.Plane[2]) &&
                Plane[3].IsEqual(Frustum.Plane[3]) && Plane[4].IsEqual(Frustum.Plane[4]) && Plane[5].IsEqual(Frustum.Plane[5]) &&
                Pos.IsEqual(Frustum.Pos) && V.IsEqual(Frustum.V) && Up.IsEqual(Frustum.Up) &&
                fovy == Frustum.fovy && aspectRatio == Frustum.aspectRatio && znear == Frustum.znear && zfar == Frustum.zfar &&
                ok == Frustum.ok) ? true : false;
    }
    
    public boolean IsNotEqual(Geo3DFrustum Frustum)
    {
        return !IsEqual(Frustum);
    }
    
    //Perspective
    public void InitPerspective(double fovy, double aspectRatio, double znear, double zfar)
    {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.znear = znear;
        this.zfar = zfar;
        
        // Clearing ok marks the planes as stale until ResetFrustum rebuilds them with these
        // settings.
        ok = false;
        
        projectionType = 0;
    }
    
    //Orthogonal
    public void InitOrthogonal(double Left, double Right, double Bottom, double Top, double Near, double Far)
    {
        top = Top;
        bottom = Bottom;
        left = Left;
        right = Right;
        // Near and Far reuse znear and zfar, so switching projection overwrites the perspective
        // depth range.
        znear = Near;
        zfar = Far;
        
        ok = false;
        
        projectionType = 1;
    }
    
    //重新設定位置姿態
    public void ResetFrustum(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up)
    {
        if (projectionType == 0)
        {
            // A non-positive angle returns early, leaving the planes, posture and ok flag
            // untouched.
            if (fovy <= 0) return;
            
            // Half-extents grow linearly with distance. With fovy = π/2, tan(π/4) = 1, so znear =
            // 1, zfar = 100 and aspectRatio = 2 give nh = 1, nw = 2, fh = 100 and fw = 200.
            double tang = Math.tan(fovy / 2); //散開角度 - 決定了視角範圍
            double nh = znear * tang; //near centor 到 button 的距離
            double nw = nh * aspectRatio; //near centor 到 right 的距離 - 決定了視角範圍
            double fh = zfar * tang; //far centor 到 button 的距離
            double fw = fh * aspectRatio; //far centor 到 right 的距離
            
            //V 與 Up 外積得出右方向
            Geo3DPoint RightV = V.CrossProduct(Up);
            // RightV = V × Up, normalized. Each cross-section is its center offset by ±nh along Up
            // and ±nw along RightV.
            RightV.Normalize();
            
            //透過單位向量的計算, 得出6平面的頂點
            Geo3DPoint nc = Pos.Plus(V.Mul(this.znear)); //near centor
            Geo3DPoint fc = Pos.Plus(V.Mul(this.zfar)); //far centor
            // Each Plane below is built from three of these corners. The order of the three points
            // decides which side of that plane is positive, and the Intersect methods treat
            // negative as outside, so swapping two points flips the plane.
            Geo3DPoint ntl = nc.Plus(Up.Mul(nh)).Sub(RightV.Mul(nw)); //以下簡單的判斷可看得出, 若方向不同則會影響到結果
            Geo3DPoint ntr = nc.Plus(Up.Mul(nh)).Plus(RightV.Mul(nw));
            Geo3DPoint nbl = nc.Sub(Up.Mul(nh)).Sub(RightV.Mul(nw));
            Geo3DPoint nbr = nc.Sub(Up.Mul(nh)).Plus(RightV.Mul(nw));
            Geo3DPoint ftl = fc.Plus(Up.Mul(fh)).Sub(RightV.Mul(fw));
            Geo3DPoint ftr = fc.Plus(Up.Mul(fh)).Plus(RightV.Mul(fw));
            Geo3DPoint fbl = fc.Sub(Up.Mul(fh)).Sub(RightV.Mul(fw));
            Geo3DPoint fbr = fc.Sub(Up.Mul(fh)).Plus(RightV.Mul(fw));
            
            //跟據center跟2單位向量的算式得出6平面, 這6個平面會圍成一個梯型的矩體
            
            //上平面
            Plane[0].CopyFrom(ntr, ntl, ftl); //得出上平面的平面公式矩陣
            
            //下平面
            Plane[1].CopyFrom(nbl, nbr, fbr); //得出下平面的平面公式矩陣
            
            //左平面
            Plane[2].CopyFrom(ntl, nbl, fbl); //得出左平面的平面公式矩陣
            
            //右平面
            Plane[3].CopyFrom(nbr, ntr, fbr); //得出右平面的平面公式矩陣
            
            //近平面
            Plane[4].CopyFrom(ntl, ntr, nbr); //得出近平面的平面公式矩陣
            
            //遠平面
            Plane[5].CopyFrom(ftr, ftl, fbl); //得出遠平面的平面公式矩陣
            
            ////備用資料
            AABox8Points[0].CopyFrom(ntl);
            AABox8Points[1].CopyFrom(ntr);
            AABox8Points[2].CopyFrom(nbr);
            AABox8Points[3].CopyFrom(nbl);
            AABox8Points[4].CopyFrom(ftl);
            AABox8Points[5].CopyFrom(ftr);
            AABox8Points[6].CopyFrom(fbr);
            AABox8Points[7].CopyFrom(fbl);
        }
        else if (projectionType == 1)
        {
            // Unlike the perspective branch, which mirrors ±half-extents, the bounds here are
            // signed offsets. The near and far rectangles are the same size, so the six planes
            // enclose a box.
            double t = top;
            double l = left;
            double b = bottom;
            double r = right;
            
            //V 與 Up 外積得出右方向
            Geo3DPoint RightV = V.CrossProduct(Up);
            RightV.Normalize();
            
            //透過單位向量的計算, 得出6平面的頂點
            Geo3DPoint nc = Pos.Plus(V.Mul(znear)); //near centor
            Geo3DPoint fc = Pos.Plus(V.Mul(zfar)); //far centor
            
            Geo3DPoint RightVMulLeft = RightV.Mul(l);
            Geo3DPoint RightVMulRight = RightV.Mul(r);
            Geo3DPoint UpMulTop = Up.Mul(t);
            Geo3DPoint UpMulBottom = Up.Mul(b);
            // With top = 3, bottom = -3, left = -4 and right = 4, ntl = nc + 3·Up − 4·RightV and
            // fbr = fc − 3·Up + 4·RightV.
            Geo3DPoint ntl = nc.Plus(UpMulTop) ; ntl.PlusSelf(RightVMulLeft); //以下簡單的判斷可看得出, 若方向不同則會影響到結果
            Geo3DPoint ntr = nc.Plus(UpMulTop) ; ntr.PlusSelf(RightVMulRight);
            Geo3DPoint nbl = nc.Plus(UpMulBottom) ; nbl.PlusSelf(RightVMulLeft);
            Geo3DPoint nbr = nc.Plus(UpMulBottom) ; nbr.PlusSelf(RightVMulRight);
            Geo3DPoint ftl = fc.Plus(UpMulTop) ; ftl.PlusSelf(RightVMulLeft);
            Geo3DPoint ftr = fc.Plus(UpMulTop) ; ftr.PlusSelf(RightVMulRight);
            Geo3DPoint fbl = fc.Plus(UpMulBottom) ; fbl.PlusSelf(RightVMulLeft);
            Geo3DPoint fbr = fc.Plus(UpMulBottom) ; fbr.PlusSelf(RightVMulRight);
            
            //跟據center跟2單位向量的算式得出6平面, 這6個平面會圍成一個矩體
            
            //上平面
            Plane[0].CopyFrom(ntr, ntl, ftl); //得出上平面的平面公式矩陣
            
            //下平面
            Plane[1].CopyFrom(nbl, nbr, fbr); //得出下平面的平面公式矩陣
            
            //左平面
            Plane[2].CopyFrom(ntl, nbl, fbl); //得出左平面的平面公式矩陣
            
            //右平面
            Plane[3].CopyFrom(nbr, ntr, fbr); //得出右平面的平面公式矩陣
            
            //近平面
            Plane[4].CopyFrom(ntl, ntr, nbr); //得出近平面的平面公式矩陣
            
            //遠平面
            Plane[5].CopyFrom(ftr, ftl, fbl); //得出遠平面的平面公式矩陣
            
            ////備用資料
            AABox8Points[0].CopyFrom(ntl);
            AABox8Points[1].CopyFrom(ntr);
            AABox8Points[2].CopyFrom(nbr);
            AABox8Points[3].CopyFrom(nbl);
            AABox8Points[4].CopyFrom(ftl);
            AABox8Points[5].CopyFrom(ftr);
            AABox8Points[6].CopyFrom(fbr);
            AABox8Points[7].CopyFrom(fbl);
        }
        
        // Posture is copied in only after the planes are built. These stored copies are what
        // GetPosture and Save hand out.
        this.Pos.CopyFrom(Pos);
        if (this.Pos.x != Pos.x)
        {
            this.Pos.CopyFrom(Pos);
        }
        this.V.CopyFrom(V);
        this.Up.CopyFrom(Up);
        
        ok = true;
    }
    
    /**
     * Writes the stored posture into the caller's points only when ok. Otherwise the points are
     * left unchanged and false is returned.
     */
    public boolean GetPosture(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up)
    {
        if (ok)
        {
            Pos.CopyFrom(this.Pos);
            V.CopyFrom(this.V);
            Up.CopyFrom(this.Up);
        }
        
        return ok;
    }
    
    /**
     * Nothing is pushed, and false is returned, before the first ResetFrustum that completes.
     */
    public boolean Save()
    {
        boolean Ret = false;
        
        if (ok)
        {
            Poss.add(new Geo3DPoint(Pos));
            Vs.add(new Geo3DPoint(V));
            Ups.add(new Geo3DPoint(Up));
            
            Ret = true;
        }
        
        return Ret;
    }
    
    /**
     * Pops the most recent posture and rebuilds the planes from it. Only posture is stacked, so
     * the rebuild uses whatever projection settings are current now. Returns false on an empty
     * stack.
     */
    public boolean Restore()
    {
        boolean Ret = false;
        
        if (Poss.size() > 0)
        {
            Geo3DPoint Pos = Poss.get(Poss.size() - 1);
            Poss.remove(Poss.size() - 1);
            
            Geo3DPoint V = Vs.get(Vs.size() - 1);
            Vs.remove(Vs.size() - 1);
            
            Geo3DPoint Up = Ups.get(Ups.size() - 1);
            Ups.remove(Ups.size() - 1);
            
            ResetFrustum(Pos, V, Up);
            
            Ret = true;
        }
        
        return Ret;
    }
    
    //回傳值: 0 = 尚未設定, 1 = 在內部, 2 = 在外部, 4 = 有交集
    public int IntersectByPoint(Geo3DPoint p, boolean ConsiderDistance)
    {
        // Codes are 0 not ready, 1 inside and 2 outside; this method never returns 4. With
        // ConsiderDistance false only the four side planes are tested, so a point in front of near
        // or past far still counts as inside.
        if (!ok) return 0;
        
        int Count;
        
        if (ConsiderDistance)
        {
            Count = 6;
        }
        else
        {
            Count = 4;
        }
        
        for (int i = 0; i < Count; i++)
        {
            // A point exactly on a plane (value 0) counts as inside. The first plane with a
            // negative value ends the test.
            if (Plane[i].CaleEquation(p) < 0) return 2;
        }
        
        return 1;
    }
    
    public int IntersectByPoints(Geo3DPoint[] Points, boolean ConsiderDistance)
    {
        if (!ok) return 0;
        
        // Rejects the set only when every point is on or behind one single plane; otherwise it
        // reports 4, so it never reports 1. An empty array keeps AllOutside true and returns 2.
        int Ret = 4; //有交集
        int Count;
        
        if (ConsiderDistance)
        {
            Count = 6;
        }
        else
        {
            Count = 4;
        }
        
        for (int i = 0; i < Count; i++)
        {
            boolean AllOutside = true; //平面外
            
            for (int j = 0; AllOutside && j < Points.length; j++)
            {
                // Only a strictly positive value counts as in front here, so a point lying on the
                // plane counts as behind it, unlike in IntersectByPoint.
                if (Plane[i].CaleEquation(Points[j]) > 0) AllOutside = false; //判定平面內, 無法內部判定, 需要完全無任一在內才會在外
            }
            
            // Later planes are still checked, but they cannot change a 2 back to 4.
            if (AllOutside) Ret = 2;
        }
        
        return Ret;
    }
    
    /**
     * Same test over exactly the first eight entries, so Points needs at least eight elements and
     * any extra entries are ignored.
     */
    public int IntersectBy8Points(Geo3DPoint[] Points, boolean ConsiderDistance)
    {
        if (!ok) return 0;
        
        int Ret = 4; //有交集
        int Count;
        
        if (ConsiderDistance)
        {
            Count = 6;
        }
        else
        {
            Count = 4;
        }
        
        for (int i = 0; i < Count; i++)
        {
            boolean AllOutside = true; //平面外
            
            for (int j = 0; AllOutside && j < 8; j++)
            {
                if (Plane[i].CaleEquation(Points[j]) > 0) AllOutside = false; //判定平面內, 無法內部判定, 需要完全無任一在內才會在外
            }
            
            if (AllOutside) Ret = 2;
        }
        
        return Ret;
    }
    
    public int IntersectBySphere(Geo3DSphere Sphere, boolean ConsiderDistance)
    {
        if (!ok) return 0;
        
        int Ret = 1; //在內部
        int Count;
        
        if (ConsiderDistance)
        {
            Count = 6;
        }
        else
        {
            Count = 4;
        }
        
        for (int i = 0; i < Count; i++)
        {
            // The center value is compared against the radius as a distance. Below −radius the
            // sphere is wholly behind the plane and 2 is returned at once. Between −radius and
            // radius it straddles the plane and the result becomes 4; otherwise the plane changes
            // nothing. With radius 2, values −3, 1 and 5 give 2, 4 and no change.
            double Value = Plane[i].CaleEquation(Sphere.m_Center);
            
            if (Value < (-Sphere.m_Radius))
            {
                return 2;
            }
            else if (Value < Sphere.m_Radius)
            {
                Ret = 4;
            }
        }
        
        return Ret;
    }
    
    public int IntersectByAABox(Geo3DAABox AABox, boolean ConsiderDistance)
    {
        if (!ok) return 0;
        
        int Ret = 1;//在內部
        int Count;
        
        if (ConsiderDistance)
        {
            Count = 6;
        }
        else
        {
            Count = 4;
        }
        
        for (int i = 0; i < Count; i++)
        {
            // Tests the two box corners chosen for the plane normal. If the GetVertexP corner is
            // behind the plane the box is rejected; otherwise, if the GetVertexN corner is behind
            // it, the box straddles. This holds when GetVertexP gives the corner farthest along
            // the normal and GetVertexN the nearest.
            if (Plane[i].CaleEquation(AABox.GetVertexP(Plane[i].m_Normal)) < 0)
            {
                return 2; //完全在平面外
            }
            else if (Plane[i].CaleEquation(AABox.GetVertexN(Plane[i].m_Normal)) < 0)
            {
                Ret = 4;//有交集
            }
        }
        
        return Ret;
    }
    
    //以主視角錐 near~far 區段的 8 個頂點, 沿 Dir 方向建立正交投影的視角錐
    public Geo3DFrustum CascadedFrustumCalculation(Geo3DFrustum MainFrustum, Geo3DPoint Dir, double near, double far, CCoordinateConvert Convert)
    {
        // ViewMatrix and ProjMatrix must be non-null before this call; both are reset here and
        // rebuilt below.
        ViewMatrix.setIdentity();
        ProjMatrix.setIdentity();
        
        double MaxX = Double.NEGATIVE_INFINITY;
        double MinX = Double.POSITIVE_INFINITY;
        double MaxY = Double.NEGATIVE_INFINITY;
        double MinY = Double.POSITIVE_INFINITY;
        double MaxZ = Double.NEGATIVE_INFINITY;
        double MinZ = Double.POSITIVE_INFINITY;
        
        Geo3DPoint[] Adjusted8Points = new Geo3DPoint[8];
        
        // The slice corners come from MainFrustum's fovy, aspectRatio and posture, with near and
        // far replacing its own depth range. If fovy is 0, all corners collapse onto the two
        // centers.
        double tang = Math.tan(MainFrustum.fovy / 2); //散開角度 - 決定了視角範圍
        double nh = near * tang; //near centor 到 button 的距離
        double nw = nh * MainFrustum.aspectRatio; //near centor 到 right 的距離 - 決定了視角範圍
        double fh = far * tang; //far centor 到 button 的距離
        double fw = fh * MainFrustum.aspectRatio; //far centor 到 right 的距離
        
        Geo3DPoint RightV = MainFrustum.V.CrossProduct(MainFrustum.Up);
        RightV.Normalize();
        
        //透過單位向量的計算, 得出6平面的頂點
        Geo3DPoint nc = MainFrustum.Pos.Plus(MainFrustum.V.Mul(near)); //near centor
        Geo3DPoint fc = MainFrustum.Pos.Plus(MainFrustum.V.Mul(far)); //far centor
        Geo3DPoint Offset = new Geo3DPoint(0, 0, 0);
        
        Geo3DPoint RightVMulNW = RightV.Mul(nw);
        Geo3DPoint UpMulNH = MainFrustum.Up.Mul(nh);
        Geo3DPoint RightVMulFW = RightV.Mul(fw);
        Geo3DPoint UpMulFH = MainFrustum.Up.Mul(fh);
        
        // Corner order here is top-left, top-right, bottom-left, bottom-right at near, then the
        // same at far, which differs from AABox8Points. Only their bounds are used, so the order
        // does not matter.
        Adjusted8Points[0] = (nc.Plus(UpMulNH)); Adjusted8Points[0].SubSelf(RightVMulNW); Offset.PlusSelf(Adjusted8Points[0]);
        Adjusted8Points[1] = (nc.Plus(UpMulNH)); Adjusted8Points[1].PlusSelf(RightVMulNW); Offset.PlusSelf(Adjusted8Points[1]);
        Adjusted8Points[2] = (nc.Sub(UpMulNH)); Adjusted8Points[2].SubSelf(RightVMulNW); Offset.PlusSelf(Adjusted8Points[2]);
        Adjusted8Points[3] = (nc.Sub(UpMulNH)); Adjusted8Points[3].PlusSelf(RightVMulNW); Offset.PlusSelf(Adjusted8Points[3]);
        Adjusted8Points[4] = (fc.Plus(UpMulFH)); Adjusted8Points[4].SubSelf(RightVMulFW); Offset.PlusSelf(Adjusted8Points[4]);
        Adjusted8Points[5] = (fc.Plus(UpMulFH)); Adjusted8Points[5].PlusSelf(RightVMulFW); Offset.PlusSelf(Adjusted8Points[5]);
        Adjusted8Points[6] = (fc.Sub(UpMulFH)); Adjusted8Points[6].SubSelf(RightVMulFW); Offset.PlusSelf(Adjusted8Points[6]);
        Adjusted8Points[7] = (fc.Sub(UpMulFH)); Adjusted8Points[7].PlusSelf(RightVMulFW); Offset.PlusSelf(Adjusted8Points[7]);
        
        // Scaling by 0.0 leaves Offset at the origin. The surface normal is therefore taken at the
        // origin, and Center starts there.
        Offset.MulSelf(0.0);
        Geo3DPoint Up = Convert.GetSurfaceNormalByWorldXYZ(Offset);
        
        //將 Up 中與 Dir 平行的分量去除
        double cosDirUp = Dir.DotProduct(Up);
        // The removal is exact when Dir is unit length. For Dir = (0,0,1) and Up = (0,0.6,0.8),
        // the dot product is 0.8, Up becomes (0,0.6,0) and normalizes to (0,1,0). cosDirUp keeps
        // the pre-removal value, which is reused below.
        Up.x -= Dir.x * cosDirUp;
        Up.y -= Dir.y * cosDirUp;
        Up.z -= Dir.z * cosDirUp;
        Up.Normalize();
        
        // The eye is at the origin looking toward Dir. The float casts reduce every input to
        // single precision.
        ViewMatrix.setLookAt(0.0f, 0.0f, 0.0f, (float) (Dir.x), (float) (Dir.y), (float) (Dir.z), (float) (Up.x), (float) (Up.y), (float) (Up.z));
        
        Geo3DPoint Center = new Geo3DPoint(Offset);
        // Offset is transformed once, then subtracted from each transformed corner.
        ViewMatrix.multiplyGeo3DPointSelf(Offset);
        
        for (int i = 0; i < 8; i++)
        {
            ViewMatrix.multiplyGeo3DPointSelf(Adjusted8Points[i]).SubSelf(Offset);
            
            MaxX = Math.max(MaxX, Adjusted8Points[i].x);
            MaxY = Math.max(MaxY, Adjusted8Points[i].y);
            // Z is negated so that depth grows along Dir, following the usual OpenGL look-at
            // convention of viewing down negative Z. MinZ and MaxZ are then distances along Dir.
            MaxZ = Math.max(MaxZ, -Adjusted8Points[i].z);
            MinX = Math.min(MinX, Adjusted8Points[i].x);
            MinY = Math.min(MinY, Adjusted8Points[i].y);
            MinZ = Math.min(MinZ, -Adjusted8Points[i].z);
        }
        
        double MaxDist = 500.0;
        double SafeAngle = 0.001; //免得被除0
        // The near bound moves back by 500 times this factor. cosDirUp = 0.6 gives acos(0.64) ≈
        // 0.876, tan ≈ 1.20, factor ≈ 0.833 and a shift of about 417. cosDirUp = 0 gives tan(0) =
        // 0, clamped to 0.001, so factor 1000 and shift 500000. cosDirUp = 1 makes the shift
        // nearly 0.
        double UpWithCos0Y = 1.0f / Math.max(Math.abs(Math.tan(Math.acos(1.0f - cosDirUp * cosDirUp))), SafeAngle);
        MinZ -= Math.max(MaxDist * UpWithCos0Y, 0);
        
        ProjMatrix.setOrtho((float) (MinX), (float) (MaxX), (float) (MinY), (float) (MaxY), (float) (MinZ), (float) (MaxZ));
        
        // ProjMatrix takes the light-space bounds directly. The plane volume instead takes near 0
        // and far MaxZ − MinZ, with its origin moved to MinZ along Dir, so both cover the same
        // depth.
        InitOrthogonal(MinX, MaxX, MinY, MaxY, 0.0, MaxZ - MinZ);
        
        // Center starts at the origin, so it becomes Dir·MinZ, the start of the extended depth
        // range.
        Center.PlusSelf(Dir.Mul(MinZ));
        
        // Rebuilding with Dir as the view and the adjusted Up sets ok and replaces any earlier
        // projection on this object.
        ResetFrustum(Center, Dir, Up);
        
        // Projection times view, rebuilt on every call. Returning this allows chaining.
        ViewProjMatrix = new Matrix4(ProjMatrix).multiply(ViewMatrix);
        return this;
    }
}
