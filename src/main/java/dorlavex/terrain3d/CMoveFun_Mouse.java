/*
 * Turns mouse button and pointer events into camera motion over a 3D terrain, applied once per
 * frame by MoveFun_Moving to the eye position p, view vector v and up vector up. The style field
 * chooses between two schemes. In style 0, a left-drag turns the view by how far the pointer moved
 * since the last frame; holding right as well flies forward, steering by the offset from where
 * right was pressed; after the left button is released, a leftover rotation toward a straightened
 * v/up is finished at a capped rate. In style 1, holding left steers by the offset from the window
 * centre and flies forward, or backward while right is held. The button and move handlers only
 * record state under CriticalSection, and nothing moves until Play has set run.
 */
package dorlavex.terrain3d;

import android.graphics.Point;

import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DPoint;

class CMoveFun_Mouse extends CMoveFun {
    /**
     * p is the latest pointer position, r_p is where the right button went down, and last_p is the
     * pointer position seen on the previous frame; -1 marks "no position".
     */
    Point p = new Point(), r_p = new Point(), last_p = new Point();
    /**
     * Pending inertial rotation for style 0: three axes, with the remaining angle for each in
     * RotArg (radians). Get3VRotateParm fills them, and each frame uses up part of each angle
     * until all are at or below zero.
     */
    Geo3DPoint[] Axis = {new Geo3DPoint(), new Geo3DPoint(), new Geo3DPoint()};
    double[] RotArg = new double[3];
    /**
     * Only 0 and 1 are handled; with any other value the handlers change nothing and
     * MoveFun_Moving returns at once.
     */
    long style;
    double Speed, RotSpeed;
    /**
     * capture and forward belong to style 1 (left held, and flight direction). L_Button, R_Button
     * and NeedAdjustVec belong to style 0, and NeedAdjustVec asks the next frame to plan the
     * settling rotation.
     */
    boolean capture, forward, run, R_Button, L_Button, NeedAdjustVec;

    /**
     * Blends one third of Speed with two thirds scaled by the height ratio. For example, with
     * Speed 0.3, height 50 and max height 100, the result is 0.1 + 0.15*2/3 = 0.2. It is 0.1 at
     * the ground and reaches the full Speed at max height.
     */
    double GetNowSpeed(CMoveFunProvider pProvider) {
        return this.Speed / 3 + (pProvider.MoveFun_GetFlyHeightAboveGround() / pProvider.MoveFun_GetMaxHeight() * this.Speed) * 2 / 3;
    }

    CMoveFun_Mouse(String Name, double Speed, long nStyle) {
        super(Name);
        this.style = nStyle;
        this.Speed = Speed;
        // Stored in radians: at a full pointer offset of MaxDelta, the view turns 60 degrees per
        // 1000 units of DeltaTick.
        this.RotSpeed = dorlavex.common.Utility.DEG_to_ARG(60);
        this.capture = false;
        this.forward = true;
        this.run = false;
        this.R_Button = false;
        this.L_Button = false;
        this.last_p.x = this.r_p.x = this.p.x = -1;
        this.last_p.y = this.r_p.y = this.p.y = -1;
        this.NeedAdjustVec = false;
        return;
    }

    @Override void MoveFun_Moving(CMoveFunProvider pProvider, long DeltaTick, final Geo3DPoint p, final Geo3DPoint v, final Geo3DPoint up) {
        synchronized (this.CriticalSection) {
            if (this.run) {
                if (this.style == 0) {
                    // Left button not held: only the inertial rotation runs, and the method
                    // returns before last_p is updated.
                    if (this.L_Button == false) {// 進行慣性旋轉
                        // Runs once after a left release. It straightens copies of v/up, then
                        // splits the turn from the current vectors to the straightened ones into
                        // three axis/angle pairs kept for later frames.
                        if (this.NeedAdjustVec) {
                            final Geo3DPoint V = new Geo3DPoint(v), Up = new Geo3DPoint(up);
                            this.AdjustVec(V, Up);// 調整V,up的相互關係;
                            final double[] Arg1 = {0}, Arg2 = {0}, Arg3 = {0};
                            Utility.Get3VRotateParm(v, up, V, Up, Arg1, this.Axis[0], Arg2, this.Axis[1], Arg3, this.Axis[2]);
                            this.RotArg[0] = Arg1[0];
                            this.RotArg[1] = Arg2[0];
                            this.RotArg[2] = Arg3[0];
                            this.NeedAdjustVec = false;
                        }
                        // Every remaining angle is zero or negative, so the settling rotation is
                        // done.
                        if (this.RotArg[0] <= 0 && this.RotArg[1] <= 0 && this.RotArg[2] <= 0) {// 完全轉完,不轉了
                        } else {// 還要繼續轉
                            // Per-frame cap of 30 degrees per 1000 ticks; a DeltaTick of 16 allows
                            // 0.48 degrees. Each axis uses min(remaining, cap) and subtracts it,
                            // so the rotation always ends.
                            final double MaxRotArg = dorlavex.common.Utility.DEG_to_ARG(DeltaTick * 30.0 / 1000);
                            double RotArg = 0;
                            for (int i = 0; i < 3; i++) {
                                RotArg = this.RotArg[i] <= MaxRotArg ? this.RotArg[i] : MaxRotArg;
                                if (RotArg > 0) {
                                    if (Utility.CanRotate(this.Axis[i], v)) {
                                        v.RotateBy(this.Axis[i], RotArg);
                                    }
                                    if (Utility.CanRotate(this.Axis[i], up)) {
                                        up.RotateBy(this.Axis[i], RotArg);
                                    }
                                    this.RotArg[i] -= RotArg;
                                }
                            }
                        }
                        return;
                    }
                    // From here the left button is held; if right is held too, the frame flies
                    // instead of dragging.
                    boolean move = false;
                    if (this.R_Button) {
                        move = true;// 按右鍵則移動
                    }
                    final Size WindowSize = new Size();
                    pProvider.MoveFun_GetWindowSize(WindowSize);
                    final double VFov = pProvider.MoveFun_GetFov();
                    // Horizontal FOV comes from the aspect ratio: VFov 45 on an 800x600 window
                    // gives 60.
                    final double HFov = (VFov * WindowSize.cx / WindowSize.cy);
                    if (move) {// 向前移動視點,並視需求調整V,Up夾角,使其不要脫鉤;
                        final Point DeltaP = new Point(this.p.x - this.r_p.x, this.p.y - this.r_p.y);
                        double MaxDelta = 0;// 最大位移要達到多少才旋轉至極限
                        // A pointer offset of half the smaller window side gives the full RotSpeed
                        // rate.
                        if (WindowSize.cx > WindowSize.cy) {
                            MaxDelta = WindowSize.cy / 2;
                        } else {
                            MaxDelta = WindowSize.cx / 2;
                        }

                        // 移動視點,一次只移動一個後方視向.
                        if (DeltaP.y != 0) {
                            // Pitches about the left axis at a rate set by the vertical offset
                            // from r_p. For example, RotSpeed 60°, DeltaP.y 150, MaxDelta 300 and
                            // DeltaTick 20 give 60*0.5*0.02 = 0.6° this frame. Unlike style 1, the
                            // offset is not clamped.
                            final double VArg = this.RotSpeed * DeltaP.y / MaxDelta * DeltaTick / 1000.0;
                            final Geo3DPoint left = up.CrossProduct(v);// left軸
                            v.RotateBy(left, VArg);
                            up.RotateBy(left, VArg);

                            // When inverted flight is not allowed and up dips below the horizon,
                            // up is flattened to horizontal and v is forced straight down.
                            if (pProvider.MoveFun_CanInvertedFlight()) {} else {
                                if (up.z < 0) {
                                    up.z = 0;
                                    up.Normalize();
                                    v.y = v.x = 0;
                                    v.z = -1;
                                }
                            }
                        }
                        if (DeltaP.x != 0) {
                            // Yaws about the world z axis; the sign is the opposite of DeltaP.x.
                            final double HArg = this.RotSpeed * -DeltaP.x / MaxDelta * DeltaTick / 1000.0;
                            final Geo3DPoint Up = new Geo3DPoint(0, 0, 1);
                            v.RotateBy(Up, HArg);
                            up.RotateBy(Up, HArg);

                            if (pProvider.MoveFun_CanInvertedFlight()) {
                                // 不做任何事.
                            } else {
                                if (up.z < 0) {// 絕不翻過去.
                                    up.z = 0;
                                    up.Normalize();
                                    v.y = v.x = 0;
                                    v.z = -1;
                                }
                            }
                        }
                        this.AdjustVec(v, up);// 調正V與Up(確保兩者的夾角),是必定要做的.
                        // 至於有沒有限制翻轉,則視情況呼叫
                        double _Height = pProvider.MoveFun_GetFlyHeightAboveGround();// 取得視距地高.
                        if (_Height < 0) {// 有可能是負的,此時會是零.
                            _Height = 0;
                        }
                        // Speed grows with twice the height times GetNowSpeed and is floored at
                        // the provider minimum, so at ground level (height 0) the minimum speed
                        // applies. Height 50 with GetNowSpeed 0.2 gives 20 per 1000 ticks.
                        double TrueSpeed = (2 * _Height) * GetNowSpeed(pProvider);
                        if (TrueSpeed < pProvider.MoveFun_GetMinSpeed()) {
                            TrueSpeed = pProvider.MoveFun_GetMinSpeed();
                        }
                        p.PlusSelf(v.Mul(DeltaTick * TrueSpeed / 1000.0));
                    } else {
                        // Drag mode uses the movement since last frame, not the offset from an
                        // anchor. Dragging 60 px in a 600 px-tall window with VFov 45 pitches
                        // 4.5°, and last_p is advanced below so the next frame starts fresh.
                        final Point DeltaP = new Point(this.p.x - this.last_p.x, this.p.y - this.last_p.y);// 移動的程度
                        double VArg = 0, HArg = 0;
                        if (DeltaP.y != 0) {
                            final Geo3DPoint left = up.CrossProduct(v);// left軸
                            VArg = dorlavex.common.Utility.DEG_to_ARG(-(double) DeltaP.y / WindowSize.cy * VFov);
                            v.RotateBy(left, VArg);
                            up.RotateBy(left, VArg);

                            if (pProvider.MoveFun_CanInvertedFlight()) {// 可翻轉飛行
                            } else {
                                if (up.z < 0) {// 絕不翻過去.
                                    up.z = 0;
                                    up.Normalize();
                                    v.y = v.x = 0;
                                    v.z = -1;
                                }
                            }
                        }
                        // Up is nearly horizontal at z 0.1. Scale ramps linearly from 0 at up.z
                        // 0.1 to 1 at up.z 0.5 (up.z 0.3 gives 0.5), which damps yaw as the view
                        // tips over.
                        if (DeltaP.x != 0 && up.z > 0.1) {// 水平移動視向.當上向量接近水平時,禁止水平旋轉.
                            double Scale = 1.0;
                            if (up.z < 0.5) {// 當z=0.1時,scale=0
                                Scale = (up.z - 0.1) / ((0.5 - 0.1));
                            }
                            HArg = dorlavex.common.Utility.DEG_to_ARG((double) DeltaP.x / WindowSize.cx * HFov);
                            HArg *= Scale;
                            // Only v turns about up here; up is left for AdjustVec to square
                            // against v.
                            v.RotateBy(up, HArg);
                        }
                        // AdjustVec runs only when something actually rotated this frame.
                        if (VArg == 0 && HArg == 0) {} else {
                            this.AdjustVec(v, up);
                        }
                    }
                    // Updated in fly mode too, so a switch back to drag does not see one large
                    // jump.
                    this.last_p.x = this.p.x;
                    this.last_p.y = this.p.y;
                } else {
                    if (this.style == 1) {
                        if (this.capture) {// 轉換視角
                            // 計算出最大旋轉速度
                            final Size Size = new Size();
                            pProvider.MoveFun_GetWindowSize(Size);
                            // Offset from the window centre, clamped below to ±MaxDelta, so the
                            // turn rate saturates at RotSpeed.
                            double DeltaX = Size.cx / 2.0 - this.p.x;// 基本上是負數
                            double DeltaY = this.p.y - Size.cy / 2.0;// 基本上是正數
                            // 決定最大離中心點距離
                            double MaxDelta = 0;
                            if (Size.cx > Size.cy) {
                                MaxDelta = Size.cy / 2;
                            } else {
                                MaxDelta = Size.cx / 2;
                            }
                            if (DeltaX > MaxDelta) {
                                DeltaX = MaxDelta;
                            }
                            if (DeltaX < -MaxDelta) {
                                DeltaX = -MaxDelta;
                            }
                            if (DeltaY > MaxDelta) {
                                DeltaY = MaxDelta;
                            }
                            if (DeltaY < -MaxDelta) {
                                DeltaY = -MaxDelta;
                            }
                            final double RotHorz = this.RotSpeed * DeltaX / MaxDelta * DeltaTick / 1000.0;
                            final double RotVert = this.RotSpeed * DeltaY / MaxDelta * DeltaTick / 1000.0;
                            final Geo3DPoint Up = new Geo3DPoint(0, 0, 1);
                            // Vectors lying on the z axis are left alone, since a turn about z
                            // does not change them.
                            if (v.x == 0 && v.y == 0) {
                            } else {
                                v.RotateBy(Up, RotHorz);
                            }
                            if (up.x == 0 && up.y == 0) {
                            } else {
                                up.RotateBy(Up, RotHorz);
                            }
                            // The pitch axis is taken after the yaw, so it matches the turned
                            // vectors.
                            final Geo3DPoint Right = up.CrossProduct(v);// right軸
                            v.RotateBy(Right, RotVert);
                            up.RotateBy(Right, RotVert);

                            double _Height = pProvider.MoveFun_GetFlyHeightAboveGround();// 取得視距地高.
                            if (_Height < 0) {// 有可能是負的,此時會是零.
                                _Height = 0;
                            }
                            double TrueSpeed = (2 * _Height) * GetNowSpeed(pProvider);
                            if (TrueSpeed < pProvider.MoveFun_GetMinSpeed()) {
                                TrueSpeed = pProvider.MoveFun_GetMinSpeed();
                            }
                            // Time flips to -1 while the right button is held, so the eye moves
                            // backward along v.
                            double Time = 1.0;
                            if (this.forward) {
                            } else {
                                Time = -1;
                            }
                            p.PlusSelf(v.Mul(DeltaTick * TrueSpeed / 1000.0 * Time));
                            if (pProvider.MoveFun_CanInvertedFlight()) {// 可翻轉飛行
                            } else {// 不可翻轉飛行
                                // If inverted flight is not allowed and up has gone below the
                                // horizon, both vectors are turned back by the angle past 90°
                                // between up and world z. For example, 100° gives a 10°
                                // correction, leaving up horizontal.
                                if (up.z < 0) {
                                    final double[] Arg = {0};
                                    final Geo3DPoint Axis = new Geo3DPoint();
                                    if (Utility.GetRotateArgAndAxis(up, new Geo3DPoint(0, 0, 1), Arg, Axis, null) && Arg[0] > Math.PI / 2) {
                                        final double RotateArg = Arg[0] - Math.PI / 2;// 真正要轉的角度
                                        if (Utility.CanRotate(Axis, v)) {
                                            v.RotateBy(Axis, RotateArg);
                                        }
                                        if (Utility.CanRotate(Axis, up)) {
                                            up.RotateBy(Axis, RotateArg);
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Style 0 clears the buttons and pointer history before starting. The method returns true in
     * every case, and pListen is not stored.
     */
    @Override boolean Play(CMoveFunListen pListen) {// 傳送給監聽者的名單
        synchronized (this.CriticalSection) {
            if (this.style == 0) {
                this.R_Button = false;
                this.L_Button = false;
                this.last_p.x = this.p.x = -1;
                this.last_p.y = this.p.y = -1;
                this.run = true;
            } else {
                if (this.style == 1) {
                    this.capture = false;
                    this.forward = true;
                    this.run = true;
                }
            }
            return true;
        }
    }

    /**
     * Stopping style 0 also drops button and pointer state, so a later Play starts with no drag in
     * progress.
     */
    @Override void Stop() {
        synchronized (this.CriticalSection) {
            if (this.style == 0) {
                this.run = false;
                this.R_Button = false;
                this.L_Button = false;
                this.last_p.x = this.p.x = -1;
                this.last_p.y = this.p.y = -1;
            } else {
                if (this.style == 1) {
                    this.run = false;
                }
            }
        }
    }

    @Override boolean IsPlaying() {
        return this.run;
    }

    /**
     * Style 0 seeds both p and last_p with the press point, so the first drag frame has zero
     * delta. Style 1 starts capture flying forward.
     */
    void LButtonDown(final Point p) {
        synchronized (this.CriticalSection) {
            if (this.style == 0) {
                this.p.x = this.last_p.x = p.x;
                this.p.y = this.last_p.y = p.y;
                this.L_Button = true;
            } else {
                if (this.style == 1) {
                    this.p.x = p.x;
                    this.p.y = p.y;
                    this.capture = true;
                    this.forward = true;
                }
            }
        }
    }

    /**
     * Style 0 ends the drag and sets NeedAdjustVec, so the next frame plans the settling rotation.
     */
    void LButtonUp(final Point p) {
        synchronized (this.CriticalSection) {
            if (this.style == 0) {
                this.last_p.x = p.x = -1;
                this.last_p.y = p.y = -1;
                this.L_Button = false;
                this.NeedAdjustVec = true;
            } else {
                if (this.style == 1) {
                    this.capture = false;
                }
            }
        }
    }

    /**
     * Returns whether the press takes effect at once: the left button is held (style 0) or capture
     * is on (style 1). Style 0 anchors r_p for the fly steering offset.
     */
    boolean RButtonDown(final Point p) {
        synchronized (this.CriticalSection) {
            boolean Ret = false;
            if (this.style == 0) {
                this.R_Button = true;
                this.r_p.x = p.x;
                this.r_p.y = p.y;
                Ret = this.L_Button;
            } else if (this.style == 1) {
                this.forward = false;
                Ret = this.capture;
            }
            return Ret;
        }
    }

    void RButtonUp(final Point p) {
        synchronized (this.CriticalSection) {
            if (this.style == 0) {
                this.R_Button = false;
            } else {
                if (this.style == 1) {
                    this.forward = true;
                }
            }
        }
    }

    /**
     * Only stores the position; it takes effect on the next MoveFun_Moving.
     */
    void MouseMove(final Point p) {
        synchronized (this.CriticalSection) {
            this.p.x = p.x;
            this.p.y = p.y;
        }
    }

    double GetSpeed() {
        return this.Speed;
    }

    /**
     * Clamped to the range [1e-5, 3].
     */
    void SetSpeed(double Speed) {
        synchronized (this.CriticalSection) {
            if (Speed > 3) {
                Speed = 3;
            }
            if (Speed < 1e-5) {
                Speed = 1e-5;
            }
            this.Speed = Speed;
        }
    }

    /**
     * Returned in degrees, although the field holds radians.
     */
    double GetRotSpeed() {
        return dorlavex.common.Utility.ARG_to_DEG(this.RotSpeed);
    }

    /**
     * Takes degrees, clamped to the range [5, 90], and stores radians.
     */
    void SetRotSpeed(double RotSpeed) {
        synchronized (this.CriticalSection) {
            if (RotSpeed > 90) {
                RotSpeed = 90;
            }
            if (RotSpeed < 5) {
                RotSpeed = 5;
            }
            this.RotSpeed = dorlavex.common.Utility.DEG_to_ARG(RotSpeed);
        }
    }
}
