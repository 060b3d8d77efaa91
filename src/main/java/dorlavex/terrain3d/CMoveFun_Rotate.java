package dorlavex.terrain3d;

import dorlavex.geometry3d.Geo3DPoint;

/**
 * Turns the camera about the vertical axis through Center at RotSpeed degrees per second, until
 * MaxRotArg degrees are done. The view turns with the camera, or keeps facing Center when
 * LookAtCenter is set.
 */
class CMoveFun_Rotate extends CMoveFun {

    CMoveFun_Rotate(CMoveFun.CMoveFunProvider pProvider, String Name, Geo3DPoint Center, double RotSpeed, double MaxRotArg, boolean LookAtCenter) {
        super(Name);
        // Center comes in map coordinates, like the Goto targets.
        pProvider.MoveFun_MapToWorldMap(Center, this.Center);
        this.RotSpeed = dorlavex.common.Utility.DEG_to_ARG(RotSpeed);
        this.MaxRotArg = dorlavex.common.Utility.DEG_to_ARG(MaxRotArg);
        this.LookAtCenter = LookAtCenter;
    }

    @Override
    void MoveFun_Moving(CMoveFun.CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint p, Geo3DPoint v, Geo3DPoint up) {
        if (!this.run) return;

        double Arg = this.RotSpeed * DeltaTick / 1000.0;
        if (this.TotalArg + Arg >= this.MaxRotArg) {
            Arg = this.MaxRotArg - this.TotalArg;
            this.run = false;
        }
        this.TotalArg += Arg;

        Geo3DPoint Axis = new Geo3DPoint(0, 0, 1);
        p.RotateBy(Axis, Arg, this.Center);
        v.RotateBy(Axis, Arg);
        up.RotateBy(Axis, Arg);
        if (this.LookAtCenter) {
            v.CopyFrom(this.Center.Sub(p));
            v.Normalize();
        }
        AdjustVec(v, up);

        if (!this.run && this.pListen != null) this.pListen.MoveFun_Stop(this);
    }

    @Override
    boolean Play(CMoveFun.CMoveFunListen pListen) {
        this.pListen = pListen;
        this.TotalArg = 0.0;
        this.run = true;
        return true;
    }

    @Override
    void Stop() {
        this.run = false;
    }

    @Override
    boolean IsPlaying() {
        return this.run;
    }

    Geo3DPoint Center = new Geo3DPoint();
    double RotSpeed;
    double MaxRotArg;
    double TotalArg;
    boolean LookAtCenter;
    boolean run = false;
}
