/*
 * Flies a camera from its current position and orientation to a target pose over successive ticks.
 * Position moves along a straight segment or along a half circle that rises over both endpoints,
 * and the speed depends on height. Orientation turns through three axis rotations at RotSpeed.
 * Play arms the state. The first MoveFun_Moving call runs SetupParm to capture the start and
 * precompute the path and rotations. Later calls run DoMove until position and orientation have
 * both arrived, then notify MoveFun_Stop.
 */
package dorlavex.terrain3d;

import dorlavex.geometry.GeoPoint;
import dorlavex.geometry3d.Geo3DPoint;

class CMoveFun_Position extends CMoveFun {



    CMoveFun_Position(CMoveFun.CMoveFunProvider pProvider, String Name, GeoPoint Target, double Distance, double VertArg, double RotSpeed, double MaxSpeed, double MinSpeed) {
        super(Name);

        // Clamps the elevation angle to [30, 90] degrees, so 10 becomes 30 and 120 becomes 90,
        // before it is converted to radians.
        if (VertArg <= 30.0) VertArg = 30.0;
        if (VertArg >= 90.0) VertArg = 90.0;
        this.run = false;

        this.Target.CopyFrom(Target);
        // Converts Target into world-map coordinates in place; SetupParm builds P2 from these
        // converted coordinates.
        pProvider.MoveFun_MapToWorldMap(this.Target);

        this.Distance = Distance;
        this.VertArg = dorlavex.common.Utility.DEG_to_ARG(VertArg);
        this.RotSpeed = dorlavex.common.Utility.DEG_to_ARG(RotSpeed);
        this.MaxSpeed = MaxSpeed;
        this.MinSpeed = MinSpeed;

        this.Type = 0;
        this.end = false;
    }

    /**
     * Type 2 stores an end position and a LookAt point, both converted into world-map coordinates.
     */
    CMoveFun_Position(CMoveFun.CMoveFunProvider pProvider, String Name, Geo3DPoint Target, Geo3DPoint LookAt, double RotSpeed, double MaxSpeed, double MinSpeed) {
        super(Name);
        this.run = false;

        this.P2.CopyFrom(Target);
        pProvider.MoveFun_MapToWorldMap(this.P2, this.P2);
        this.LookAt.CopyFrom(LookAt);
        pProvider.MoveFun_MapToWorldMap(this.LookAt, this.LookAt);
        this.RotSpeed = dorlavex.common.Utility.DEG_to_ARG(RotSpeed);
        this.MaxSpeed = MaxSpeed;
        this.MinSpeed = MinSpeed;

        this.Distance = 0.0;
        this.VertArg = 0.0;
        this.Type = 2;
        this.end = false;
    }

    /**
     * Type 1 takes the end pose directly; V and Up are normalized so the rotations computed later
     * change only direction.
     */
    CMoveFun_Position(CMoveFun.CMoveFunProvider pProvider, String Name, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up, double RotSpeed, double MaxSpeed, double MinSpeed) {
        super(Name);

        this.run = false;

        this.P2.CopyFrom(Pos);
        pProvider.MoveFun_MapToWorldMap(this.P2, this.P2);
        this.V2.CopyFrom(V);
        this.Up2.CopyFrom(Up);
        this.V2.Normalize();
        this.Up2.Normalize();

        this.RotSpeed = dorlavex.common.Utility.DEG_to_ARG(RotSpeed);

        this.MaxSpeed = MaxSpeed;
        this.MinSpeed = MinSpeed;

        this.Distance = 0.0;
        this.VertArg = 0.0;

        this.Type = 1;
        this.end = false;
    }

    @Override
    void MoveFun_Moving(CMoveFun.CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint p, Geo3DPoint v, Geo3DPoint up) {
        // A stopped, paused or finished move returns here, before AdjustVec, so the caller's
        // vectors stay untouched.
        if (!this.run || this.pause) return;
        if (this.end) return;

        // The first tick only captures the start pose and precomputes the path, without moving the
        // camera; if SetupParm fails, run is cleared and later ticks return early.
        if (this.First) {
            if (!SetupParm(pProvider, p, v, up)) {
                this.run = false;
            }

            this.LastTickCount = dorlavex.common.Utility.GetTickCount();
            this.First = false;
        } else {
            if (DoMove(pProvider, DeltaTick, p, v, up)) {
                // Shifts p.z by however far the ground height at Target now differs from the
                // Target.z recorded earlier.
                p.z += pProvider.MoveFun_GetHeight(this.Target) - this.Target.z;
                // Position callbacks are throttled: they fire only when IntervalTickCount is
                // positive and at least that many ticks have passed since the last one.
                if (this.IntervalTickCount > 0 && dorlavex.common.Utility.GetTickCount() - this.LastTickCount >= this.IntervalTickCount) {
                    this.LastTickCount = dorlavex.common.Utility.GetTickCount();
                    if (this.pListen != null) this.pListen.MoveFun_Position(this, p, v, up);
                }

            } else {
                if (this.pListen != null) this.pListen.MoveFun_Stop(this);
                this.run = false;
            }
        }

        AdjustVec(v, up);
    }

    boolean SetupParm(CMoveFun.CMoveFunProvider pProvider, Geo3DPoint p, Geo3DPoint v, Geo3DPoint up) {
        /*設定參數*/
        this.P1.CopyFrom(p);
        this.V1.CopyFrom(v);
        this.Up1.CopyFrom(up);

        switch((int)this.Type)
        {
            case 0:
            {
                // A type 0 start directly above the target has no horizontal direction to build
                // the view from, so setup fails.
                if (p.x == this.Target.x && p.y == this.Target.y) return false;
                this.Target.z = pProvider.MoveFun_GetHeight(this.Target);
                // Takes the horizontal unit vector from target to camera and tilts it by VertArg
                // about the horizontal axis perpendicular to it.
                Geo3DPoint _v = new Geo3DPoint(this.P1.x - this.Target.x, this.P1.y - this.Target.y, 0);
                _v.Normalize();
                Geo3DPoint Axis = _v.CrossProduct(new Geo3DPoint(0, 0, 1.0));
                Axis.Normalize();
                _v.RotateBy(Axis, this.VertArg);

                // P2 lies Distance along that tilted direction from the grounded target, and V2
                // points from P2 back at the target.
                this.P2 = new Geo3DPoint(this.Target.x, this.Target.y, this.Target.z).Plus(_v.Mul(this.Distance));
                this.V2 = new Geo3DPoint(this.Target.x, this.Target.y, this.Target.z).Sub(this.P2);
                this.V2.Normalize();
            }
            // Up2 is V2 turned 90 degrees about the horizontal axis V2 × Z; a straight-down view
            // would make that cross product zero, so it gets the fixed up (0, 1, 0) instead.
            if(this.V2.Distance(new Geo3DPoint(0, 0, -1.0))> 0.000001)
            {
                Geo3DPoint Axis = this.V2.CrossProduct(new Geo3DPoint(0, 0, 1.0));
                Axis.Normalize();
                this.Up2.CopyFrom(this.V2);
                this.Up2.RotateBy(Axis, dorlavex.common.Utility.DEG_to_ARG(90.0));
            }
            else
            {
                this.V2 = new Geo3DPoint(0, 0, -1.0);
                this.Up2 = new Geo3DPoint(0, 1.0, 0);
            }
            break;
            case 1:
                // Type 1 derives the ground target from P2's x and y so that DoMove's height
                // correction has a reference.
                this.Target = new GeoPoint(this.P2.x, this.P2.y);
                this.Target.z = pProvider.MoveFun_GetHeight(this.Target);
                break;
            case 2:
                break;
        }

        double MinZ, MaxZ;
        if (this.P1.z < this.P2.z) {
            MinZ = this.P1.z;
            MaxZ = this.P2.z;
        } else {
            MinZ = this.P2.z;
            MaxZ = this.P1.z;
        }
        // The arc test uses the horizontal midpoint at the lower z and half the horizontal
        // distance as radius. For example, z values 100 and 300 with 1000 apart horizontally give
        // 100 + 500 > 300, so the path is an arc.
        this.Center = this.P1.Plus(this.P2).Mul(0.5);
        this.Center.z = MinZ;
        this.Radius = new GeoPoint(this.Center.x, this.Center.y).Distance(new GeoPoint(this.P1.x, this.P1.y));
        if (!this.GoStraight && (this.Center.z + this.Radius) > MaxZ) {
            Geo3DPoint Vector = this.P2.Sub(this.P1);
            Vector.Normalize();
            this.RotAxis = new Geo3DPoint(0.0, 0.0, 1.0).CrossProduct(Vector);
            this.RotAxis.Normalize();
            // For an arc, Center becomes the true 3D midpoint and Radius half the 3D distance, so
            // rotating P1 by PI about RotAxis lands on P2.
            this.Radius = (this.Center = this.P1.Plus(this.P2).Mul(0.5)).Distance(this.P1);
            this.peakHeight = this.Center.z + this.Radius;
            this.lowHeight = (this.P1.z < this.P2.z) ? this.P1.z : this.P2.z;
        } else {
            // Radius 0 tells DoMove to move in a straight line, with the speed range spanning only
            // the endpoint heights.
            this.Radius = 0.0;
            this.peakHeight = MaxZ;
            this.lowHeight = MinZ;
        }


        // Get3VRotateParm writes the three angles through the one-element arrays and the three
        // axes through the points.
        Utility.Get3VRotateParm(this.V1, this.Up1,
                this.V2, this.Up2,
                this.Arg1, this.Axis1,
                this.Arg2, this.Axis2,
                this.Arg3, this.Axis3);

        // TotalArg measures progress: arc angle swept, or PI once a straight move arrives.
        this.TotalSec = 0.0;
        this.TotalArg = 0.0;
        this.currentPoint.CopyFrom(p);
        return true;
    }

    /**
     * Returns false, and sets end, only in the call where position and orientation are both
     * complete.
     */
    boolean DoMove(CMoveFun.CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint p, Geo3DPoint v, Geo3DPoint up) {
        boolean PositionOk = false, RotateOk = false;

        if (this.currentPoint.IsEqual(this.P2)) {
            p.CopyFrom(this.P2);
            PositionOk = true;
        } else {
            if (this.TotalArg < Math.PI) {


                //計算目前高度
                //根據高度改變速度
                double h, h1 = Math.abs(this.currentPoint.z - this.P2.z);
                double h2 = Math.abs(pProvider.MoveFun_GetFlyHeightAboveGround());

                // h is the larger of the remaining vertical gap and the flying height above
                // ground, clamped to [lowHeight, peakHeight].
                h = (h1 > h2) ? h1 : h2;


                if (h < this.lowHeight) h = this.lowHeight;
                if (h > this.peakHeight) h = this.peakHeight;
                // Speed falls linearly from MaxSpeed at lowHeight to MinSpeed at peakHeight and is
                // then scaled by h. For example, Max 2, Min 0.3, low 100, peak 600 and h 350 give
                // 1.15 × 350 = 402.5 units per second, or about 6.4 per 16-tick step.
                double Speed = this.MaxSpeed - (this.MaxSpeed - this.MinSpeed) * (h - this.lowHeight) / (this.peakHeight - this.lowHeight);
                Speed *= h;

                if (Speed < 10.0) Speed = 10.0;

                double Dist = DeltaTick * Speed/1000.0;

                if (this.Radius > 0.0) {
                    // Converts the step length into an angle along the arc; P1 stays fixed as the
                    // arc start, and p is recomputed from it using the accumulated angle.
                    double Arg = Dist / this.Radius;
                    this.TotalArg += Arg;

                    p.CopyFrom(this.P1);
                    p.SubSelf(this.Center);
                    p.RotateBy(this.RotAxis, this.TotalArg);
                    p.PlusSelf(this.Center);

                    if (this.TotalArg >= Math.PI) {
                        p.CopyFrom(this.P2);
                        this.TotalArg = Math.PI;
                    }
                } else {
                    if (Dist > 0.0) {
                        double dist = this.P1.Distance(this.P2);


                        // A straight move advances P1 itself, so each step is measured from the
                        // new point; within 1 unit it snaps to P2 and marks the position done for
                        // the next tick.
                        if (Dist > dist) Dist = dist;
                        if (dist > 1.0) {
                            Geo3DPoint Vector = this.P2.Sub(this.P1);
                            Vector.Normalize();
                            this.P1.PlusSelf(Vector.Mul(Dist));
                            p.CopyFrom(this.P1);
                        } else {
                            p.CopyFrom(this.P2);
                            this.TotalArg = Math.PI;
                        }

                        this.P1.CopyFrom(p);
                    }


                }
            } else {
                // Once TotalArg reaches PI, the next tick reports the position as finished.
                p.CopyFrom(this.P2);
                PositionOk = true;
            }
        }
        this.currentPoint.CopyFrom(p);

        // Each rotation lasts its angle divided by RotSpeed; PI/2 at 45 degrees per second takes 2
        // seconds.
        double Arg1Sec = Arg1[0] / this.RotSpeed;
        double Arg2Sec = Arg2[0] / this.RotSpeed;
        double Arg3Sec = Arg3[0] / this.RotSpeed;

        this.TotalSec += DeltaTick / 1000.0;
        double MaxArg = Arg1Sec;
        if (Arg2Sec > MaxArg) MaxArg = Arg2Sec;
        if (Arg3Sec > MaxArg) MaxArg = Arg3Sec;

        // Orientation is rebuilt from V1/Up1 on every tick, applying each rotation for the elapsed
        // time capped at its own duration, so all three run concurrently and finish with the
        // longest.
        if (this.TotalSec < MaxArg) {
            v.CopyFrom(this.V1);
            up.CopyFrom(this.Up1);

            if (Arg1Sec > 0 && this.TotalSec > 0) {
                double RunSec = this.TotalSec;
                if (RunSec > Arg1Sec) RunSec = Arg1Sec;
                v.RotateBy(this.Axis1, this.RotSpeed * RunSec);
                up.RotateBy(this.Axis1, this.RotSpeed * RunSec);
            }

            if (Arg2Sec > 0 && this.TotalSec > 0) {
                double RunSec = this.TotalSec;
                if (RunSec > Arg2Sec) RunSec = Arg2Sec;
                v.RotateBy(this.Axis2, this.RotSpeed * RunSec);
                up.RotateBy(this.Axis2, this.RotSpeed * RunSec);
            }

            if (Arg3Sec > 0 && this.TotalSec > 0) {
                double RunSec = this.TotalSec;
                if (RunSec > Arg3Sec) RunSec = Arg3Sec;
                v.RotateBy(this.Axis3, this.RotSpeed * RunSec);
                up.RotateBy(this.Axis3, this.RotSpeed * RunSec);
            }
        } else {
            // After the longest rotation has elapsed, the orientation snaps exactly to the target
            // pose.
            v.CopyFrom(this.V2);
            up.CopyFrom(this.Up2);
            RotateOk = true;
        }

        if (PositionOk && RotateOk) {
            this.end = true;
            return false;
        }
        return true;
    }

    @Override
    boolean Play(CMoveFun.CMoveFunListen pListen) {
        this.pListen = pListen;
        // First makes the next moving tick rerun SetupParm from the camera's current pose.
        this.First = true;
        this.run = true;
        this.pause = false;
        this.end = false;

        return true;
    }

    @Override
    void Stop() {
        this.run = false;
    }

    @Override
    boolean Pause() {
        boolean Ret = false;
        if (this.run && !this.pause) {
            this.pause = true;
            Ret = true;
        }

        return Ret;
    }

    @Override
    boolean Resume() {
        boolean Ret = false;
        if (this.run && this.pause) {
            this.pause = false;
            Ret = true;
        }

        return Ret;
    }

    @Override
    boolean IsPlaying() {
        return this.run;
    }

    void SetLock(boolean Lock) {
        this.Lock = Lock;
    }

    @Override
    boolean IsLocking() {
        // A lock never outlives the move: it reads false, and is cleared, whenever run is false.
        if (!this.run) this.Lock = false;
        return this.Lock;
    }

    void SetIntervalTickCount(long IntervalTickCount) {
        // Negative intervals are ignored; 0 turns the periodic position callback off.
        if (IntervalTickCount >= 0) this.IntervalTickCount = IntervalTickCount;
    }

    long GetIntervalTickCount() {
        return this.IntervalTickCount;
    }

    /**
     * Ground point the move aims at; its z is filled from MoveFun_GetHeight during setup.
     */
    GeoPoint Target = new GeoPoint();
    Geo3DPoint LookAt = new Geo3DPoint();
    Geo3DPoint P1 = new Geo3DPoint(), V1 = new Geo3DPoint(), Up1 = new Geo3DPoint();
    Geo3DPoint P2 = new Geo3DPoint(), V2 = new Geo3DPoint(), Up2 = new Geo3DPoint();
    Geo3DPoint RotAxis = new Geo3DPoint();
    Geo3DPoint Center = new Geo3DPoint();
    Geo3DPoint currentPoint = new Geo3DPoint();

    double Distance;
    double VertArg;
    double RotSpeed;
    double MaxSpeed;
    double MinSpeed;
    double Radius;
    double TotalArg;
    double TotalSec;
    double peakHeight, lowHeight;
    double[] Arg1 = {0.0};
    double[] Arg2 = {0.0};
    double[] Arg3 = {0.0};

    Geo3DPoint Axis1 = new Geo3DPoint();
    Geo3DPoint Axis2 = new Geo3DPoint();
    Geo3DPoint Axis3 = new Geo3DPoint();

    /**
     * When true, a straight path is used even where an arc would clear both endpoints.
     */
    boolean GoStraight = false;

    long IntervalTickCount = 0;
    long LastTickCount;
    boolean run, pause, Lock = false;
    boolean end;

    boolean First;
    /**
     * Selects the setup path: 0 positions relative to Target, 1 uses an explicit end pose, and 2
     * uses a position with LookAt.
     */
    long Type;


}
