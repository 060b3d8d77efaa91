/*
 * Turns two-finger touch gestures into camera motion over a terrain. Begin records the first pair
 * of finger positions, and Continue appends or overwrites a second pair. Each MoveFun_Moving that
 * has two samples compares them as a twist, a vertical drag and a pinch, applies only the largest,
 * then makes the newer sample the baseline. SurfacePoint caches the terrain point under the
 * gesture centre once per gesture and is cleared by End. All of this state is shared under
 * CriticalSection and only acts while Play has set run.
 */
package dorlavex.terrain3d;

import android.graphics.Point;

import java.util.ArrayList;

import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DPoint;

class CMoveFun_MultiTouchPanel extends CMoveFun {
    CMoveFunListen pListen = null;
    /**
     * p1 holds positions of the first finger and p2 of the second. Index 0 is the baseline and
     * index 1 the newest sample; the lists never grow beyond two.
     */
    ArrayList<Point> p1 = new ArrayList<Point>(), p2 = new ArrayList<Point>();
    boolean run = false, capture = false;
    /**
     * An all-zero value means the point has not been resolved yet.
     */
    Geo3DPoint SurfacePoint = new Geo3DPoint();

    CMoveFun_MultiTouchPanel(String Name) {
        super(Name);

    }

    void Copy(final Point dest, final Point sour) {
        dest.x = sour.x;
        dest.y = sour.y;
    }

    double Distance(final Point p1, final Point p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    Point Center(final Point p1, final Point p2) {
        return new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    boolean IsEqual(final Point p1, final Point p2) {
        return p1.x == p2.x && p1.y == p2.y;
    }

    @Override void MoveFun_Moving(CMoveFunProvider pProvider, long DeltaTick, final Geo3DPoint p, final Geo3DPoint v, final Geo3DPoint up) {
        synchronized (this.CriticalSection) {
            if (this.run && this.capture && this.p1.size() >= 2) {
                final Point center1 = this.Center(this.p1.get(0), this.p2.get(0));
                final Point center2 = this.Center(this.p1.get(1), this.p2.get(1));
                // 判斷旋轉
                double p1_Arg = Math.atan2(this.p1.get(0).y - center1.y, this.p1.get(0).x - center1.x);
                double p2_Arg = Math.atan2(this.p2.get(0).y - center1.y, this.p2.get(0).x - center1.x);
                // Both finger angles about the midpoint shift by the twist angle, so their sum
                // shifts by about twice that: a 10° twist gives a RotArg near 20°. IEEEremainder
                // wraps it into [-π, π].
                final double Arg1 = p1_Arg + p2_Arg;

                p1_Arg = Math.atan2(this.p1.get(1).y - center2.y, this.p1.get(1).x - center2.x);
                p2_Arg = Math.atan2(this.p2.get(1).y - center2.y, this.p2.get(1).x - center2.x);
                final double Arg2 = p1_Arg + p2_Arg;

                final double RotArg = Math.IEEEremainder(Arg2 - Arg1, 2 * Math.PI);
                // Converts the angle to an arc length at half the finger spacing, so it can be
                // compared with pixel distances.
                final double RotLength = this.Distance(this.p1.get(0), this.p2.get(0)) / 2.0 * RotArg;// 旋轉長度
                // 判斷移動
                final double VertLength = center2.y - center1.y;
                // 判斷縮放
                final double length1 = this.Distance(this.p1.get(0), this.p2.get(0));
                final double length2 = this.Distance(this.p1.get(1), this.p2.get(1));
                final double ZoomLength = length2 - length1;
                // The largest magnitude wins; ties go first to rotation, then to the vertical
                // drag.
                if (Math.abs(RotLength) >= Math.abs(VertLength) && Math.abs(RotLength) >= Math.abs(ZoomLength)) {
                    // The terrain point under the baseline centre is resolved once per gesture; if
                    // the lookup fails, the point is reset to zero.
                    if (this.SurfacePoint.x == 0 && this.SurfacePoint.y == 0 && this.SurfacePoint.z == 0) {
                        if (pProvider.MoveFun_WindowToTerrain(center1, this.SurfacePoint, false)) {
                        } else {
                            this.SurfacePoint.x = this.SurfacePoint.y = this.SurfacePoint.z = 0;
                        }
                    }
                    if (this.SurfacePoint.x != 0 || this.SurfacePoint.y != 0 || this.SurfacePoint.z != 0) {
                        final Geo3DPoint Axis = new Geo3DPoint(0, 0, 1);
                        // Orbits the eye about a vertical axis through SurfacePoint and turns v
                        // and up by the same angle.
                        p.SubSelf(this.SurfacePoint);
                        if (Utility.CanRotate(Axis, p)) {
                            p.RotateBy(Axis, RotArg);
                        }
                        p.PlusSelf(this.SurfacePoint);
                        if (Utility.CanRotate(Axis, v)) {
                            v.RotateBy(Axis, RotArg);
                        }
                        if (Utility.CanRotate(Axis, up)) {
                            up.RotateBy(Axis, RotArg);
                        }
                    }
                } else if (Math.abs(VertLength) >= Math.abs(RotLength) && Math.abs(VertLength) >= Math.abs(ZoomLength)) {
                    if (this.SurfacePoint.x == 0 && this.SurfacePoint.y == 0 && this.SurfacePoint.z == 0) {
                        if (pProvider.MoveFun_WindowToTerrain(center1, this.SurfacePoint, false)) {
                        } else {
                            this.SurfacePoint.x = this.SurfacePoint.y = this.SurfacePoint.z = 0;
                        }
                    }
                    if (this.SurfacePoint.x == 0 && this.SurfacePoint.y == 0 && this.SurfacePoint.z == 0) {
                        if (CTerrainView.DebugConsole != null) {
                            CTerrainView.DebugConsole.printf("err3");
                        }
                    } else {
                        final Size Size = new Size();
                        pProvider.MoveFun_GetWindowSize(Size);
                        // Dragging the full window height tilts 90°: 300 px on a 600 px window
                        // gives -45°.
                        final double RotVertArg = -Math.PI / 2.0 * VertLength / Size.cy;
                        final Geo3DPoint Axis;
                        // z×v degenerates when v is within 0.1 of straight up or down, so z×up is
                        // used there instead.
                        if (v.Distance(new Geo3DPoint(0, 0, 1)) > 0.1 && v.Distance(new Geo3DPoint(0, 0, 1).Mul(-1)) > 0.1) {
                            Axis = new Geo3DPoint(0, 0, 1).CrossProduct(v);// left軸
                        } else {
                            Axis = new Geo3DPoint(0, 0, 1).CrossProduct(up);// left軸
                        }
                        if (Utility.CanRotate(Axis, v)) {
                            v.RotateBy(Axis, RotVertArg);
                            v.Normalize();
                        }
                        if (Utility.CanRotate(Axis, up)) {
                            up.RotateBy(Axis, RotVertArg);
                            up.Normalize();
                        }
                    }
                } else {
                    // The zoom distance is the height above ground, at least 0.5. When it is under
                    // twice the terrain height it shrinks by the cube of that ratio: distance 50
                    // with terrain 100 gives a ratio of 0.25, so 50 * 0.015625 ≈ 0.78.
                    double Distance = Math.max(pProvider.MoveFun_GetFlyHeightAboveGround(), 0.5);// 為了避免太靠近地面,因此設定一個最短拉近距離
                    final double TerrainHeight = pProvider.MoveFun_GetHeight(new GeoPoint(p.x, p.y));// 只計算地形高度
                    if (Distance < TerrainHeight * 2) {
                        Distance *= Math.pow(Distance / (2 * TerrainHeight), 3);
                    }
                    // Spreading the fingers from 100 to 200 px gives a Scale of 0.5, moving
                    // forward half the distance; pinching gives a negative Scale, which moves
                    // backward.
                    final double Scale = 1.0 - length1 / length2;
                    Distance *= Scale;
                    p.PlusSelf(v.Mul(Distance));
                }
                this.AdjustVUp(v, up);
                // The newer sample becomes the baseline, so the next Continue fills index 1 again.
                this.p1.set(0, this.p1.get(1));
                this.p1.remove(1);
                this.p2.set(0, this.p2.get(1));
                this.p2.remove(1);
            }
        }
    }

    /**
     * Rebuilds Up as V turned -90° about the horizontal part of the left axis. This is skipped
     * when that part is near zero (V and Up both in a vertical plane).
     */
    void AdjustVUp(final Geo3DPoint V, final Geo3DPoint Up) {
        final Geo3DPoint Left = new Geo3DPoint(Up).CrossProduct(V);
        Left.z = 0;
        if (Left.GetLength() > 0.01) {// 當與z成平行時,將不處理V與Up的角度調整
            Left.Normalize();
            Up.CopyFrom(V);
            Up.RotateBy(Left, -Math.PI / 2.0);
            Up.Normalize();
        }
    }

    void Begin(final Point[] p) {
        synchronized (this.CriticalSection) {
            if (this.run) {
                this.p1.clear();
                this.p2.clear();
                this.p1.add(new Point(p[0]));
                this.p2.add(new Point(p[1]));
                this.capture = true;
            }
        }
    }

    /**
     * A sample identical to the last stored one is ignored; the return value tells whether a
     * sample was stored.
     */
    boolean Continue(final Point[] p) {
        synchronized (this.CriticalSection) {
            boolean Ret = false;
            if (this.run && this.capture) {
                boolean Do = true;
                if (this.p1.size() > 0) {
                    if (this.IsEqual(this.p1.get(this.p1.size() - 1), p[0]) && this.IsEqual(this.p2.get(this.p2.size() - 1), p[1])) {
                        Do = false;
                    }
                }
                if (Do) {
                    if (this.p1.size() < 2) {
                        this.p1.add(new Point(p[0]));
                        this.p2.add(new Point(p[1]));
                    } else {
                        this.Copy(this.p1.get(1), p[0]);
                        this.Copy(this.p2.get(1), p[1]);
                    }
                    Ret = true;
                }
            }
            return Ret;
        }
    }

    /**
     * Clears samples and the cached surface point, so the next gesture resolves a new one.
     */
    void End() {
        synchronized (this.CriticalSection) {
            if (this.run) {
                this.capture = false;
                this.p1.clear();
                this.p2.clear();
                this.SurfacePoint.x = this.SurfacePoint.y = this.SurfacePoint.z = 0;
            }
        }
    }

    /**
     * Only sets run. Pause reports false and Resume true without changing any state.
     */
    @Override boolean Play(CMoveFunListen pListen) {// 傳送給監聽者的名單
        this.run = true;
        return true;
    }

    @Override boolean Pause() {
        return false;
    }

    @Override boolean Resume() {
        return true;
    }

    @Override void Stop() {
        this.run = false;
    }

    @Override boolean IsPlaying() {
        return this.run;
    }
}
