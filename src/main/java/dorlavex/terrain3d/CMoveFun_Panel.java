package dorlavex.terrain3d;

import java.util.ArrayList;

import dorlavex.common.CCriticalSection;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DPoint;

class CMoveFun_Panel extends CMoveFun {
    /**
     * One state holder per mode. Each keeps only the parameters and intermediate pose its Do* step
     * needs between frames.
     */
    VertRotate VertRotate = new VertRotate();
    DirectionRotate DirectionRotate = new DirectionRotate();
    Zoom Zoom = new Zoom();
    Move Move = new Move();
    Pan Pan = new Pan();
    RotateAnywhere RotateAnywhere = new RotateAnywhere();

    /**
     * Stored in radians by SetDirection and SetVertArg, then used once by DoDirection and
     * DoVertArg.
     */
    double Direction;
    double VertArg;
    /**
     * Provider kept from the constructor and used by the frame conversion helpers and
     * UpdateRotateAnywhere. The Do* steps instead use the provider passed to MoveFun_Moving.
     */
    CMoveFunProvider pProvider;
    boolean run;
    Type Type;
    /**
     * Blends between a third of Speed at ground level and the full Speed at the maximum height, in
     * proportion to the flying height. For Speed 30 and half the maximum height this gives 10 +
     * 0.5*30*2/3 = 20.
     */
    double GetNowSpeed(CMoveFunProvider pProvider, double Speed) {
        return Speed/3.0 + (pProvider.MoveFun_GetFlyHeightAboveGround()/pProvider.MoveFun_GetMaxHeight())*Speed*2.0/3.0;
    }

    @Override
    void MoveFun_Moving(CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        synchronized (this.CriticalSection) {
            if (this.run) {
                switch (Type) {
                    case VERT_ROTATE:
                        DoVertRotate(pProvider, DeltaTick, Pos, V, Up);
                        break;
                    case DIRECTION_ROTATE:
                        DoDirectionRotate(pProvider, DeltaTick, Pos, V, Up);
                        break;
                    case ZOOM:
                        DoZoom(pProvider, DeltaTick, Pos, V, Up);
                        break;
                    case MOVE:
                        DoMove(pProvider, DeltaTick, Pos, V, Up);
                        break;
                    case PAN:
                        DoPan(pProvider, DeltaTick, Pos, V, Up);
                        break;
                    case DIRECTION:
                        DoDirection(pProvider, DeltaTick, Pos, V, Up);
                        break;
                    case VERT_ARG:
                        DoVertArg(pProvider, DeltaTick, Pos, V, Up);
                        break;
                    case ROTATE_ANYWHERE: {
                        // The pose for this mode is computed in UpdateRotateAnywhere when the
                        // pointer moves. This step only copies the latest published result, under
                        // the same lock that guards its writing.
                        RotateAnywhere.CriticalSection.Lock();
                        Pos.CopyFrom(RotateAnywhere.NewPos);
                        V.CopyFrom(RotateAnywhere.NewV);
                        Up.CopyFrom(RotateAnywhere.NewUp);
                        RotateAnywhere.CriticalSection.Unlock();
                        break;
                    }
                    // Covers NONE and any type not listed: the camera keeps gliding along Pan.v at
                    // the remembered Pan.Speed, which gives inertia after a pan ends.
                    default:
                        DoAutoPan(pProvider, DeltaTick, Pos, V, Up);
                        break;
                }
            }
        }
    }

    @Override
    void MoveFun_CrossPolar() {
        // For the types not listed in the break group (NONE, DIRECTION_ROTATE and
        // ROTATE_ANYWHERE), the coasting direction Pan.v is turned 180 degrees about the vertical
        // axis. Any later coasting in DoAutoPan then uses the reversed heading.
        if (run) {
            switch (Type) {
                case VERT_ROTATE:
                case ZOOM:
                case MOVE:
                case PAN:
                case DIRECTION:
                case VERT_ARG:
                    break;
                default:
                    this.Pan.v.RotateBy((new Geo3DPoint(0, 0, 1)), dorlavex.common.Utility.DEG_to_ARG(180));
                    break;
            }
        }
    }
    /**
     * Tilts the camera vertically around a pivot on the ground. The first call builds the pivot,
     * axis and starting pose in VertRotate; later calls rotate that stored pose by RotSpeed times
     * the elapsed time.
     */
    void DoVertRotate(CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        if (VertRotate.First) {
            V.Distance(new Geo3DPoint(0, 0, 1));
            V.Distance(new Geo3DPoint(0, 0, -1));
            // Pivot setup only runs when V is at least 0.001 away from straight up and straight
            // down. Otherwise the branch at the end snaps the view to look straight down.
            if (!(V.Distance(new Geo3DPoint(0, 0, 1)) < 0.001) && !(V.Distance(new Geo3DPoint(0, 0, -1)) < 0.001)) {
                Geo3DPoint u = (new Geo3DPoint(-V.x, -V.y, -V.z));
                Geo3DPoint v = (new Geo3DPoint(-V.x, -V.y, 0));
                v.Normalize();
                double dot = u.DotProduct(v);
                if (dot > 0.0) {
                    double u_v_length = u.GetLength()*v.GetLength();
                    // u has V's length, but rounding can make |dot| slightly exceed the product of
                    // lengths. Clamping keeps the acos argument within 1 so it does not return
                    // NaN.
                    if (u_v_length < Math.abs(dot))
                        u_v_length = Math.abs(dot);
                    double Arg = dorlavex.common.Utility.ARG_to_DEG(Math.acos(dot/u_v_length));
                    // Arg is the angle of the view below horizontal in degrees, and Arg1 is its
                    // angle from vertical. Arg1 is capped at 70 so tan stays bounded near the
                    // horizon.
                    double Arg1 = 90 - Arg;
                    if (Arg1 > 70)
                        Arg1 = 70;
                    // Horizontal distance ahead to the pivot. At 30 degrees below horizontal and a
                    // height of 100, Arg1 = 60 and Length = 100*tan60 ≈ 173.2. A floor of 16 times
                    // the minimum height above ground then applies, so a minimum height of 20
                    // raises this to 320.
                    double Length = pProvider.MoveFun_GetFlyHeightAboveGround()*Math.tan(dorlavex.common.Utility.DEG_to_ARG(Arg1));
                    if (Length < pProvider.MoveFun_GetMinHeightAboveGround()*16)
                        Length = pProvider.MoveFun_GetMinHeightAboveGround()*16;
                    Geo3DPoint Vector = new Geo3DPoint(V.x, V.y, 0);
                    Vector.Normalize();
                    VertRotate.Axis = (new Geo3DPoint(0, 0, 1)).CrossProduct(Vector);
                    VertRotate.Axis.Normalize();
                    // With the camera upside down (Up.z < 0), the axis is reversed so a positive
                    // RotSpeed still tilts in the same screen sense.
                    if (Up.z < 0)
                        VertRotate.Axis.MulSelf(-1.0);
                    Geo3DPoint P = new Geo3DPoint(Pos.x, Pos.y, pProvider.MoveFun_GetHeight(new GeoPoint(Pos.x, Pos.y)));
                    // Pivot is the ground point under the camera, pushed Length along the
                    // horizontal view heading.
                    VertRotate.Center = P.Plus(Vector.Mul(Length));

                    VertRotate.Pos.CopyFrom(Pos);
                    VertRotate.V.CopyFrom(V);
                    VertRotate.Up.CopyFrom(Up);
                    VertRotate.First = false;
                }
                else {
                    // dot is not positive, meaning V has no usable horizontal part, so the action
                    // ends and Type returns to NONE.
                    Type = Type.NONE;
                }
            }
            else {
                // V is nearly vertical, so the horizontal part of Up gives the heading. The view
                // is then forced straight down, Up is set to that heading, and the pivot lies
                // directly below the camera.
                Geo3DPoint Vector = new Geo3DPoint(Up.x, Up.y, 0);
                Vector.Normalize();
                VertRotate.Axis = Vector.CrossProduct(new Geo3DPoint(0, 0, -1));
                VertRotate.Axis.Normalize();
                VertRotate.Center = Pos;
                VertRotate.Center.z = pProvider.MoveFun_GetHeight(new GeoPoint(Pos.x, Pos.y));
                V.CopyFrom(new Geo3DPoint(0, 0, -1));
                Up.CopyFrom(Vector);
                VertRotate.Pos.CopyFrom(Pos);
                VertRotate.V.CopyFrom(V);
                VertRotate.Up.CopyFrom(Up);
                VertRotate.First = false;
            }
        }
        else {
            // Works on copies so the stored pose changes only if the result passes the check at
            // the end.
            Geo3DPoint Pos_ = new Geo3DPoint(VertRotate.Pos);
            Geo3DPoint V_ = new Geo3DPoint(VertRotate.V);
            Geo3DPoint Up_ = new Geo3DPoint(VertRotate.Up);

            // 不可轉了
            if ((V_.z < 0) && Up_.z < 0 && VertRotate.RotSpeed > 0 ||
                    ((V_.z > 0 && Up_.z > 0 && VertRotate.RotSpeed < 0))) {
                return;
            }
            // RotSpeed is in radians per second. For 30 deg/s (0.5236 rad/s) and a DeltaTick of 50
            // ms, Arg ≈ 0.0262 rad, which is 1.5 degrees.
            double Arg = VertRotate.RotSpeed*DeltaTick/1000.0;
            ArrayList<Geo3DPoint> Vs = new ArrayList<>();
            Vs.add(VertRotate.Axis);
            // The axis is a direction, so it is converted as a vector attached to the pivot point.
            // The pivot itself is then converted separately, leaving the rotation done entirely in
            // world XYZ.
            pProvider.MoveFun_WorldMapToWorldXYZ(VertRotate.Center, Vs);
            Geo3DPoint Axis = new Geo3DPoint(Vs.get(0));
            Geo3DPoint Center = new Geo3DPoint(VertRotate.Center);
            pProvider.MoveFun_WorldMapToWorldXYZ(Center);
            WorldMapToWorldXYZ(Pos_, V_, Up_);
            // Orbits the position about the pivot: move the pivot to the origin, rotate, then move
            // back.
            Pos_.SubSelf(Center);
            if (Utility.CanRotate(Axis, Pos_))
                Pos_.RotateBy(Axis, Arg);
            Pos_.PlusSelf(Center);
            if (Utility.CanRotate(Axis, V_)) {
                V_.RotateBy(Axis, Arg);
                V_.Normalize();
            }
            if (Utility.CanRotate(Axis, Up_)) {
                Up_.RotateBy(Axis, Arg);
                Up_.Normalize();
            }
            WorldXYZToWorldMap(Pos_, V_, Up_);
            // Accepts the step only if Up still points above horizontal or has not moved further
            // from vertical than before. V must likewise stay below horizontal or not move further
            // from straight down. This stops the tilt from passing the limits.
            if ((Up_.z > 0 || Utility.GetIncludedAngle (new Geo3DPoint(0,0,1), Up_) <= Utility.GetIncludedAngle (new Geo3DPoint(0,0,1), VertRotate.Up)) &&
                (V_.z < 0 || Utility.GetIncludedAngle (new Geo3DPoint(0,0,-1), V_) <= Utility.GetIncludedAngle (new Geo3DPoint(0,0,-1), VertRotate.V))) {
                VertRotate.Pos.CopyFrom(Pos_);
                VertRotate.V.CopyFrom(V_);
                VertRotate.Up.CopyFrom(Up_);
            }
        }
    }
    void DoDirectionRotate(CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        // Spins the heading about the vertical axis by RotSpeed (radians per second) times the
        // elapsed seconds. Pos is left unchanged.
        double Arg = DirectionRotate.RotSpeed*DeltaTick/1000.0;
        Geo3DPoint Axis = new Geo3DPoint(0,0,1);
        if (Utility.CanRotate(Axis, V)) {
            V.RotateBy(Axis, Arg);
            V.Normalize();
        }
        if (Utility.CanRotate(Axis, Up)) {
            Up.RotateBy(Axis, Arg);
            Up.Normalize();
        }
    }

    void DoZoom(CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        // Moves along V, with the sign of Zoom.Speed choosing the direction. With a flying height
        // of 100, a Zoom.Speed of 0.5 and a height ratio of 0.1, Speed = 100 and GetNowSpeed gives
        // 33.3 + 6.7 = 40. A 100 ms frame therefore moves 4 units.
        double Speed = pProvider.MoveFun_GetFlyHeightAboveGround()*2.0*Zoom.Speed;
        Pos.PlusSelf(V.Mul(GetNowSpeed(pProvider, Speed)*DeltaTick/1000.0));
    }
    void DoMove(CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        Geo3DPoint Vector;
        // Takes the ground heading from V, or from Up when V is within 0.1 of vertical. Near
        // vertical, V has almost no horizontal part to normalize.
        if (V.Distance(new Geo3DPoint(0,0,1)) > 0.1 && V.Distance(new Geo3DPoint(0,0,-1)) > 0.1)
            Vector = new Geo3DPoint(V.x, V.y, 0);
        else
            Vector = new Geo3DPoint(Up.x, Up.y, 0);
        Vector.Normalize();
        // Move.Direction (radians) turns the heading about the vertical axis, so one call can move
        // the camera forward, sideways or backward.
        Vector.RotateBy(new Geo3DPoint(0,0,1), -Move.Direction);
        // Speed scales with the flying height, so the same Move.Speed covers ground faster from
        // higher up.
        double Speed = pProvider.MoveFun_GetFlyHeightAboveGround()*2.0*GetNowSpeed(pProvider, Move.Speed);
        pProvider.MoveFun_MoveWorldXYZFromWorldMap(Pos, Vector, V, Up, DeltaTick*Speed/1000.0);
    }
    /**
     * Returns V projected onto the plane with normal N, as a unit vector. N and V are normalized
     * in place, and N may be negated in place so it faces V's side.
     */
    Geo3DPoint ProjectVOnPlane(Geo3DPoint N, Geo3DPoint V) {
        N.Normalize();
        V.Normalize();
        double cosVN = V.DotProduct(N);
        if (cosVN < 0) {
            cosVN = -cosVN;
            N.MulSelf(-1.0);
        }
        Geo3DPoint _V = V.Sub(N.Mul(cosVN));
        _V.Normalize();
        return _V;
    }
    /**
     * Euclidean distance between two window points, in pixels.
     */
    double Distance(android.graphics.Point p1, android.graphics.Point p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2.0) + Math.pow(p1.y - p2.y, 2.0));
    }
    void DoPan(CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        // Pan's lock guards MousePoints and MouseTickCounts, which Continue fills while this step
        // consumes them.
        Pan.CriticalSection.Lock();
        // At least two samples are needed to form a drag segment. With fewer, the coasting speed
        // drops to zero.
        if (Pan.MousePoints.size() > 1) {
            Geo3DPoint p0 = new Geo3DPoint();
            Geo3DPoint p1 = new Geo3DPoint();
            boolean Ok[] = new boolean[]{true, true, true, true, true};
            Ok[0] = Pan.MouseTickCounts.get(0) != Pan.MouseTickCounts.get(Pan.MouseTickCounts.size() - 1);
            if (Ok[0]) {
                // The chain short-circuits: the endpoints must differ, both must hit terrain,
                // filling p0 and p1, and their ground positions must be apart horizontally.
                Ok[1] = !Pan.MousePoints.get(0).equals(Pan.MousePoints.get(Pan.MousePoints.size() - 1)) &&
                        (Ok[2] = pProvider.MoveFun_WindowToTerrain(Pan.MousePoints.get(0), p0, false)) &&
                        (Ok[3] = pProvider.MoveFun_WindowToTerrain(Pan.MousePoints.get(Pan.MousePoints.size() - 1), p1, false)) &&
                        (Ok[4] = (new GeoPoint(p0.x, p0.y)).Distance(new GeoPoint(p1.x, p1.y)) > 0);
            }
            if (Ok[0] && Ok[1]) {

                dorlavex.debug.DEBUG_TOOL_Console console = CTerrainView.DebugConsole;
                Geo3DPoint _v = new Geo3DPoint();
                double Length;
                // Radius above zero takes the curved-surface path. The drag is measured as the
                // chord between the two hit points, and its direction is taken from the rotation
                // axis that carries p1 to p0.
                if (pProvider.MoveFun_GetRadius() > 0) {
                    Geo3DPoint pp0 = new Geo3DPoint(p0);
                    Geo3DPoint pp1 = new Geo3DPoint(p1);
                    pProvider.MoveFun_WorldMapToWorldXYZ(pp0);
                    pProvider.MoveFun_WorldMapToWorldXYZ(pp1);
                    Length = pp0.Distance(pp1);
                    // Cross product of the two hit points gives the axis of the great-circle turn
                    // from p1 toward p0.
                    Geo3DPoint Axis = pp1.CrossProduct(pp0);
                    Geo3DPoint p_WorldXYZ = new Geo3DPoint(Pos);
                    pProvider.MoveFun_WorldMapToWorldXYZ(p_WorldXYZ);
                    ArrayList<Geo3DPoint> Vs = new ArrayList<>();
                    Vs.add(Axis);
                    pProvider.MoveFun_WorldXYZToWorldMap(p_WorldXYZ, Vs);
                    Geo3DPoint Axis1 = Vs.get(0);
                    // A quarter-turn about vertical turns the map-frame axis into the horizontal
                    // direction of travel, and flattening plus normalizing leaves a unit ground
                    // heading.
                    Axis1.RotateBy(new Geo3DPoint(0, 0, 1), -Math.PI/2.0);
                    Axis1.z = 0;
                    Axis1.Normalize();
                    _v.CopyFrom(Axis1);
                    Geo3DPoint _p1 = new Geo3DPoint(p1);
                    Geo3DPoint _p0 = new Geo3DPoint(p0);
                    pProvider.MoveFun_WorldMapToMap(_p1);
                    pProvider.MoveFun_WorldMapToMap(_p0);
                }
                else {
                    // Flat path: the camera moves by p0 - p1, opposite to the finger, so the
                    // ground under the finger follows it.
                    Length = p0.Distance(p1);
                    _v = p0.Sub(p1);
                    _v.z = 0;
                    _v.Normalize();
                }

                double FlyHeightAboveGround = pProvider.MoveFun_GetFlyHeightAboveGround();
                // Caps a single frame's pan at ten times the flying height. At a height of 50, no
                // frame moves more than 500.
                if (Length > FlyHeightAboveGround*10.0)
                    Length = FlyHeightAboveGround*10.0;
                // Remembered as the coasting heading for DoAutoPan once the pan ends.
                Pan.v.CopyFrom(_v);
                pProvider.MoveFun_MoveWorldXYZFromWorldMap(Pos, Pan.v, V, Up, Length);
                double OrgSpeed = Pan.Speed;
                // Speed is the segment length over the seconds between the first and last sample,
                // capped at MaxSpeed*height*2. For example, a length of 200 over ticks 1000 to
                // 1250 gives 800, and with MaxSpeed 3 at height 100 the cap lowers it to 600.
                Pan.Speed = Length/((double)(Pan.MouseTickCounts.get(Pan.MouseTickCounts.size() - 1) - Pan.MouseTickCounts.get(0))/1000.0);
                if (Pan.Speed > Pan.MaxSpeed*pProvider.MoveFun_GetFlyHeightAboveGround()*2.0) {
                    Pan.Speed = Pan.MaxSpeed*pProvider.MoveFun_GetFlyHeightAboveGround()*2.0;
                }
                // Averaging with the previous speed smooths the coasting speed. A new 600 and an
                // old 200 give 400.
                Pan.Speed = (Pan.Speed + OrgSpeed)/2.0;
                AdjustVUp(V, Up);
                android.graphics.Point last_p = new android.graphics.Point(Pan.MousePoints.get(Pan.MousePoints.size() - 1));
                long last_mouse_tickcount = Pan.MouseTickCounts.get(Pan.MouseTickCounts.size() - 1);
                // Only the newest sample is kept, as the start of the next segment, so each frame
                // measures just the movement since the last one.
                Pan.MousePoints.clear();
                Pan.MouseTickCounts.clear();
                Pan.MousePoints.add(last_p);
                Pan.MouseTickCounts.add(last_mouse_tickcount);
                Pan.CriticalSection.Unlock();
                return;
            }

            // Rejected segment: restart from the newest sample and stop any coasting.
            android.graphics.Point last_p = new android.graphics.Point(Pan.MousePoints.get(Pan.MousePoints.size() - 1));
            long last_mouse_tickcount = Pan.MouseTickCounts.get(Pan.MouseTickCounts.size() - 1);
            Pan.MousePoints.clear();
            Pan.MouseTickCounts.clear();
            Pan.MousePoints.add(last_p);
            Pan.MouseTickCounts.add(last_mouse_tickcount);
            Pan.Speed = 0;
        }
        else {
            Pan.Speed = 0;
        }

        Pan.CriticalSection.Unlock();
    }
    void DoDirection(CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        // Direction is a compass-style angle, 0 along +y and growing toward +x, converted to a
        // math angle from +x. A Direction of 90 degrees gives (1,0,0) and a Direction of 0 gives
        // (0,1,0).
        double Arg = 90.0 - dorlavex.common.Utility.ARG_to_DEG(Direction);
        Arg = dorlavex.common.Utility.DEG_to_ARG(Arg);
        Geo3DPoint Vector = new Geo3DPoint(Math.cos(Arg), Math.sin(Arg), 0);
        Vector.Normalize();
        Geo3DPoint v_in_xy;
        // With V within 0.1 of vertical, the current heading comes from Up, as in DoMove.
        if (V.Distance(new Geo3DPoint(0, 0, 1)) < 0.1 ||  V.Distance((new Geo3DPoint(0, 0, -1))) < 0.1) {
            v_in_xy = (new Geo3DPoint(Up.x, Up.y, 0));
        }
        else
            v_in_xy = (new Geo3DPoint(V.x, V.y, 0));
        v_in_xy.Normalize();
        double[] RotArg = {0.0};
        Geo3DPoint Axis = new Geo3DPoint();
        // Finds the turn that carries the current heading onto the target. If none is returned, V
        // and Up stay unchanged.
        if (Utility.GetRotateArgAndAxis(v_in_xy, Vector, RotArg, Axis, null)) {
            if (Utility.CanRotate(Axis, V))
                V.RotateBy(Axis, RotArg[0]);
            if (Utility.CanRotate(Axis, Up))
                Up.RotateBy(Axis, RotArg[0]);
        }
        // One-shot command: after a single frame the mode returns to NONE.
        Type = Type.NONE;
    }
    void DoVertArg(CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        Geo3DPoint v_in_xy;
        // Picks a level heading to pitch from. Looking straight up uses minus Up, looking straight
        // down uses Up, and otherwise V's horizontal part is used.
        if (V.Distance(new Geo3DPoint(0, 0, 1)) < 0.1) {
            v_in_xy = new Geo3DPoint(-Up.x, -Up.y, 0);
        }
        else if (V.Distance(new Geo3DPoint(0, 0, -1)) < 0.1) {
            v_in_xy = (new Geo3DPoint(Up.x, Up.y, 0));
        }
        else
            v_in_xy = (new Geo3DPoint(V.x, V.y, 0));
        v_in_xy.Normalize();
        // Side axis perpendicular to the heading. V and Up are reset to the level heading and
        // vertical before the rotation, so VertArg sets an absolute pitch rather than adding to
        // the current one.
        Geo3DPoint Axis = new Geo3DPoint(0,0,1).CrossProduct(v_in_xy);
        V.CopyFrom(v_in_xy);
        Up.CopyFrom(new Geo3DPoint(0,0,1));
        V.RotateBy(Axis, VertArg);
        V.Normalize();
        Up.RotateBy(Axis, VertArg);
        Up.Normalize();
        Type = Type.NONE;
    }
    void DoAutoPan(CMoveFunProvider pProvider, long DeltaTick, Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up){
        // Coasting step: it moves nothing once Pan.Speed is zero, which BeginPan, StopPan, DoPan
        // and the mode switches can set.
        if (Pan.Speed != 0)
            pProvider.MoveFun_MoveWorldXYZFromWorldMap(Pos, Pan.v, V, Up, DeltaTick/1000.0*GetNowSpeed(pProvider, Pan.Speed));
    }
    /**
     * Converts V and Up as vectors at Pos before converting Pos itself. The vector conversion
     * takes the same Pos as its reference point, so reversing the order would hand it an already
     * converted point.
     */
    void WorldMapToWorldXYZ(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        ArrayList<Geo3DPoint> Vs = new ArrayList<>();
        Vs.add(V);
        Vs.add(Up);
        pProvider.MoveFun_WorldMapToWorldXYZ(Pos, Vs);
        pProvider.MoveFun_WorldMapToWorldXYZ(Pos);
    }
    void WorldXYZToWorldMap(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up) {
        ArrayList<Geo3DPoint> Vs = new ArrayList<>();
        Vs.add(V);
        Vs.add(Up);
        pProvider.MoveFun_WorldXYZToWorldMap(Pos, Vs);
        pProvider.MoveFun_WorldXYZToWorldMap(Pos);
    }
    void UpdateRotateAnywhere(android.graphics.Point p) {
        // Each update starts from the pose captured in BeginRotateAnywhere and applies the whole
        // offset from the start point. Rotations therefore do not build up rounding error across
        // updates.
        Geo3DPoint NewPos = new Geo3DPoint(RotateAnywhere.Pos);
        Geo3DPoint NewV = new Geo3DPoint(RotateAnywhere.V);
        Geo3DPoint NewUp = new Geo3DPoint(RotateAnywhere.Up);
        WorldMapToWorldXYZ(NewPos, NewV, NewUp);
        Geo3DPoint UpVector = new Geo3DPoint(), NorthVector = new Geo3DPoint();
        // Fills the local up and north directions at the ground point. Only the up vector is used,
        // as the orbit axis.
        pProvider.MoveFun_GetCoordinateDirection(new GeoPoint(RotateAnywhere.GroundPos.x, RotateAnywhere.GroundPos.y), UpVector, NorthVector);
        Geo3DPoint GroundPosXYZ = new Geo3DPoint(RotateAnywhere.GroundPos);
        pProvider.MoveFun_WorldMapToWorldXYZ(GroundPosXYZ);
        // X軸移動
        if (p.x != RotateAnywhere.p.x) {
            // A horizontal drag across the full window width is a 90 degree orbit about the local
            // up. For a width of 1000, moving 250 px left gives +22.5 degrees.
            double Arg = dorlavex.common.Utility.DEG_to_ARG((double)(RotateAnywhere.p.x - p.x)*90.0/(double)RotateAnywhere.MoveSize.cx);
            Geo3DPoint Axis = new Geo3DPoint(UpVector);
            NewPos.SubSelf(GroundPosXYZ);
            if (Utility.CanRotate(Axis, NewPos))
                NewPos.RotateBy(Axis, Arg);
            NewPos.PlusSelf(GroundPosXYZ);
            if (Utility.CanRotate(Axis, NewV)) {
                NewV.RotateBy(Axis, Arg);
                NewV.Normalize();
            }
            if (Utility.CanRotate(Axis, NewUp)) {
                NewUp.RotateBy(Axis, Arg);
                NewUp.Normalize();
            }
        }
        // Snapshot after the horizontal turn, so a failed vertical turn can fall back to it.
        Geo3DPoint _NewPos = new Geo3DPoint(NewPos);
        Geo3DPoint _NewV = new Geo3DPoint(NewV);
        Geo3DPoint _NewUp = new Geo3DPoint(NewUp);
        // Y軸移動
        if (p.y != RotateAnywhere.p.y) {
            double Arg = dorlavex.common.Utility.DEG_to_ARG((double)(RotateAnywhere.p.y - p.y)*90.0/(double)RotateAnywhere.MoveSize.cy);
            Geo3DPoint Axis;
            // The tilt axis is horizontal and perpendicular to the view. When V is within 0.1 of
            // ±up, Up gives the side direction instead.
            if ((NewV.Distance(UpVector) > 0.1) && (NewV.Distance(UpVector.Mul(-1.0)) > 0.1)) {
                Axis = UpVector.CrossProduct(NewV);
            }
            else {
                Axis = UpVector.CrossProduct(NewUp);
            }
            NewPos.SubSelf(GroundPosXYZ);
            if (Utility.CanRotate(Axis, NewPos))
                NewPos.RotateBy(Axis, Arg);
            NewPos.PlusSelf(GroundPosXYZ);
            if (Utility.CanRotate(Axis, NewV)) {
                NewV.RotateBy(Axis, Arg);
                NewV.Normalize();
            }
            if (Utility.CanRotate(Axis, NewUp)) {
                NewUp.RotateBy(Axis, Arg);
                NewUp.Normalize();
            }
        }

        WorldXYZToWorldMap(NewPos, NewV, NewUp);
        // Up has flipped below horizontal, so the pose returns to the snapshot and the vertical
        // turn is redone with the last accepted y.
        if (NewUp.z < 0) {
            NewPos.CopyFrom(_NewPos);
            NewV.CopyFrom(_NewV);
            NewUp.CopyFrom(_NewUp);
            // Writes into the caller's point, so the caller sees the clamped y.
            p.y = RotateAnywhere.last_p.y;
            // Y軸移動
            if (p.y != RotateAnywhere.p.y) {
                double Arg = dorlavex.common.Utility.DEG_to_ARG((double)(RotateAnywhere.p.y - p.y)*90.0/(double)RotateAnywhere.MoveSize.cy);
                Geo3DPoint Axis;
                if ((NewV.Distance(UpVector) > 0.1) && (NewV.Distance(UpVector.Mul(-1.0)) > 0.1)) {
                    Axis = UpVector.CrossProduct(NewV);
                }
                else {
                    Axis = UpVector.CrossProduct(NewUp);
                }
                NewPos.SubSelf(GroundPosXYZ);
                if (Utility.CanRotate(Axis, NewPos))
                    NewPos.RotateBy(Axis, Arg);
                NewPos.PlusSelf(GroundPosXYZ);
                if (Utility.CanRotate(Axis, NewV)) {
                    NewV.RotateBy(Axis, Arg);
                    NewV.Normalize();
                }
                if (Utility.CanRotate(Axis, NewUp)) {
                    NewUp.RotateBy(Axis, Arg);
                    NewUp.Normalize();
                }
            }

            WorldXYZToWorldMap(NewPos, NewV, NewUp);
        }
        // Publishes the new pose for MoveFun_Moving only if Up is not below horizontal, and
        // records the point that produced it.
        if (NewUp.z >= 0) {
            AdjustVUp(NewV, NewUp);
            RotateAnywhere.CriticalSection.Lock();
            RotateAnywhere.NewPos.CopyFrom(NewPos);
            RotateAnywhere.NewV.CopyFrom(NewV);
            RotateAnywhere.NewUp.CopyFrom(NewUp);
            RotateAnywhere.last_p.set(p.x, p.y);
            RotateAnywhere.CriticalSection.Unlock();
        }
    }
    void AdjustVUp(Geo3DPoint V, Geo3DPoint Up) {
        // Rebuilds Up from V by a quarter-turn about the level side axis, the horizontal part of
        // Up × V. When that axis is under 0.01 long, as with a vertical view, Up is left
        // unchanged.
        Geo3DPoint Left = Up.CrossProduct(V);
        Left.z = 0;
        if (Left.GetLength() > 0.01) {
            Left.Normalize();
            Up.CopyFrom(V);
            Up.RotateBy(Left, -Math.PI/2.0);
            Up.Normalize();
        }
    }
    @Override
    boolean Play(CMoveFunListen pListen) {
        // Enables motion with no active mode. Coasting still uses whatever Pan.Speed remains.
        Type = Type.NONE;
        run = true;
        return true;
    }

    CMoveFun_Panel(CMoveFunProvider pProvider, String Name) {
        super(Name);
        this.pProvider = pProvider;
        // Starts stopped: nothing moves until Play is called.
        run = false;
        Type = Type.NONE;
    }

    @Override
    void Stop() {
        // Only clears run. Type and the per-mode state are kept.
        run = false;
    }

    @Override
    boolean IsPlaying() {
        return run;
    }
    boolean BeginVertRotate(double RotSpeed){
        synchronized (this.CriticalSection) {
            // A repeated call for the mode already running only updates its speed, without ending
            // the mode first.
            if (run && Type != Type.VERT_ROTATE)
                End();
            if (run) {
                // The pivot is set up only when entering the mode, so repeated calls keep the same
                // pivot.
                if (Type != Type.VERT_ROTATE)
                    VertRotate.First = true;
                // Clears coasting so it does not resume once this mode ends.
                Pan.Speed = 0.0;
                this.Type = Type.VERT_ROTATE;
                VertRotate.RotSpeed = dorlavex.common.Utility.DEG_to_ARG(RotSpeed);
                return true;
            }
            else
                return false;
        }
    }

    boolean BeginDirectionRotate(double RotSpeed) {
        synchronized (this.CriticalSection) {
            if (run && Type != Type.DIRECTION_ROTATE)
                End();
            if (run) {
                // Pan.Speed is not cleared here, so any coasting speed left over resumes when Type
                // returns to NONE.
                DirectionRotate.CriticalSection.Lock();
                DirectionRotate.RotSpeed = dorlavex.common.Utility.DEG_to_ARG(RotSpeed);
                this.Type = Type.DIRECTION_ROTATE;
                DirectionRotate.CriticalSection.Unlock();
                return true;
            }
            else
                return false;
        }
    }

    boolean BeginZoom(double Speed) {
        synchronized (this.CriticalSection) {
            if (run && Type != Type.ZOOM)
                End();
            if (run) {
                Pan.Speed = 0.0;
                this.Type = Type.ZOOM;
                Zoom.Speed = Speed;
                return true;
            }
            else
                return false;
        }
    }

    boolean BeginMove(double Speed, double Direction) {
        synchronized (this.CriticalSection) {
            if (run && Type != Type.MOVE)
                End();
            if (run) {
                Pan.Speed = 0.0;
                this.Type = Type.MOVE;
                Move.Speed = Speed;
                // Stored in radians. DoMove turns the heading by its negative.
                Move.Direction = dorlavex.common.Utility.DEG_to_ARG(Direction);
                return true;
            }
            else
                return false;
        }
    }
    boolean SetDirection(double Direction) {
        synchronized (this.CriticalSection) {
            // Always ends the current mode first. The command takes effect on the next frame and
            // then clears itself.
            End();
            if (run) {
                Pan.Speed = 0.0;
                this.Type = Type.DIRECTION;
                this.Direction = dorlavex.common.Utility.DEG_to_ARG(Direction);
                return true;
            }
            else
                return false;
        }
    }
    boolean SetVertArg(double VertArg) {
        synchronized (this.CriticalSection) {
            End();
            if (run) {
                this.Type = Type.VERT_ARG;
                this.VertArg = dorlavex.common.Utility.DEG_to_ARG(VertArg);
                return true;
            }
            else
                return false;
        }
    }
    boolean BeginPan( android.graphics.Point p, double MaxSpeed) {
        synchronized (this.CriticalSection) {
            // Each pan starts fresh: no speed, and a single sample at the touch point stamped with
            // the current tick.
            End();
            if (run) {
                Pan.CriticalSection.Lock();
                this.Type = Type.PAN;
                Pan.MaxSpeed = MaxSpeed;
                Pan.Speed = 0.0;
                Pan.MousePoints.clear();
                Pan.MouseTickCounts.clear();
                Pan.MousePoints.add(new android.graphics.Point(p.x, p.y));
                Pan.MouseTickCounts.add(dorlavex.common.Utility.GetTickCount());
                Pan.CriticalSection.Unlock();
                return true;
            }
            else
                return false;
        }
    }
    boolean BeginRotateAnywhere(android.graphics.Point p) {
        synchronized (this.CriticalSection) {
            // Captures the camera pose, window size and the world point under p. The mode is
            // entered only if p hits the world; otherwise it returns false and Type stays NONE.
            End();
            boolean Ret = false;
            if (run) {
                RotateAnywhere.CriticalSection.Lock();
                RotateAnywhere.p.set(p.x, p.y);
                RotateAnywhere.last_p.set(p.x, p.y);
                pProvider.MoveFun_GetCameraInfo(RotateAnywhere.Pos, RotateAnywhere.V, RotateAnywhere.Up, false);
                pProvider.MoveFun_GetWindowSize(RotateAnywhere.MoveSize);
                if (pProvider.MoveFun_WindowToWorld(p, RotateAnywhere.GroundPos, false)) {
                    RotateAnywhere.NewPos.CopyFrom(RotateAnywhere.Pos);
                    RotateAnywhere.NewV.CopyFrom(RotateAnywhere.V);
                    RotateAnywhere.NewUp.CopyFrom(RotateAnywhere.Up);
                    this.Type = Type.ROTATE_ANYWHERE;
                    Ret = true;
                }
                RotateAnywhere.CriticalSection.Unlock();
            }

            return Ret;
        }
    }
    void Continue(android.graphics.Point p) {
        synchronized (CriticalSection) {
            if (run) {
                switch (Type) {
                    case PAN: {
                        Pan.CriticalSection.Lock();
                        boolean Do = true;
                        long NowTickCount = dorlavex.common.Utility.GetTickCount();
                        // Ignores points within 8 px of the last sample in both x and y to filter
                        // jitter. With the last sample at (100,100), (105,97) is dropped but
                        // (108,100) is kept.
                        if (Pan.MouseTickCounts.size() > 0 && Math.abs(Pan.MousePoints.get(Pan.MousePoints.size() - 1).x - p.x) < 8 &&
                                Math.abs(Pan.MousePoints.get(Pan.MousePoints.size() - 1).y - p.y) < 8)
                            Do = false;
                        if (Do) {
                            if (Pan.MouseTickCounts.size() > 0 && Pan.MouseTickCounts.get(Pan.MouseTickCounts.size() - 1) == NowTickCount) {
                                // Shift earlier ticks back so that the new sample gets a distinct tick count
                                for (int i = 0; i < Pan.MouseTickCounts.size(); i++)
                                    Pan.MouseTickCounts.set(i, Pan.MouseTickCounts.get(i) - 20);

                                Pan.MousePoints.add(new android.graphics.Point(p.x, p.y));
                                Pan.MouseTickCounts.add(NowTickCount);
                            }
                            else {
                                // Same point again: only its timestamp is refreshed, so no
                                // zero-length segment is added.
                                if (Pan.MousePoints.size() > 0 && Pan.MousePoints.get(Pan.MousePoints.size() - 1).equals(p)) {
                                    Pan.MouseTickCounts.set(Pan.MouseTickCounts.size() - 1, NowTickCount);
                                }
                                else {
                                    Pan.MousePoints.add(new android.graphics.Point(p.x, p.y));
                                    Pan.MouseTickCounts.add(NowTickCount);
                                }
                            }
                        }
                        Pan.CriticalSection.Unlock();
                        break;
                    }
                    case ROTATE_ANYWHERE:
                        // Recomputes the orbit pose from the new pointer position. p.y may be
                        // changed there.
                        UpdateRotateAnywhere(p);
                        break;
                }
            }
        }
    }
    void End() {
        // Only resets the mode. Pan.Speed is kept, so coasting can continue.
        this.Type = Type.NONE;
    }

    void StopPan() {
        Pan.Speed = 0.0;
    }

    Type GetType() {
        return Type;
    }

    boolean HaveAction() {
        if (this.Type == Type.NONE)
            return false;
        return true;
    }

    enum Type {
        NONE, VERT_ROTATE, DIRECTION_ROTATE, ZOOM, MOVE, PAN, DIRECTION, VERT_ARG, ROTATE_ANYWHERE
    }
    class VertRotate {
        /**
         * True until the first frame of a vertical rotation builds the pivot. Center and Axis are
         * in map coordinates; Pos, V and Up hold the pose built up by the rotation.
         */
        boolean First;
        double RotSpeed;
        Geo3DPoint Center = new Geo3DPoint();
        Geo3DPoint Axis = new Geo3DPoint();
        Geo3DPoint Pos = new Geo3DPoint();
        Geo3DPoint V = new Geo3DPoint();
        Geo3DPoint Up = new Geo3DPoint();
    }
    class DirectionRotate {
        double RotSpeed;
        CCriticalSection CriticalSection = new CCriticalSection();
    }
    class Zoom {
        double Speed;
    }
    class Move {
        double Speed;
        double Direction;
    }
    class Pan {
        /**
         * Speed is the coasting speed. MousePoints and MouseTickCounts are parallel lists of
         * samples in window pixels and ticks. MaxSpeed is a multiplier on twice the flying height,
         * and v is the ground heading for coasting.
         */
        double Speed;
        ArrayList<android.graphics.Point> MousePoints = new ArrayList<android.graphics.Point>();
        ArrayList<Long> MouseTickCounts = new ArrayList<Long>();
        double MaxSpeed;
        Geo3DPoint v = new Geo3DPoint();

        CCriticalSection CriticalSection = new CCriticalSection();
    }

    class RotateAnywhere {
        /**
         * p is the start point and last_p is the last point that gave an accepted pose. GroundPos,
         * Pos, V and Up are captured at the start; NewPos, NewV and NewUp hold the published
         * result that MoveFun_Moving copies.
         */
        android.graphics.Point p = new android.graphics.Point();
        android.graphics.Point last_p = new android.graphics.Point();
        Geo3DPoint GroundPos = new Geo3DPoint();
        Geo3DPoint Pos = new Geo3DPoint();
        Geo3DPoint V = new Geo3DPoint();
        Geo3DPoint Up = new Geo3DPoint();
        Size MoveSize = new Size();
        Geo3DPoint NewPos = new Geo3DPoint();

        Geo3DPoint NewV = new Geo3DPoint();
        Geo3DPoint NewUp = new Geo3DPoint();
        CCriticalSection CriticalSection = new CCriticalSection();
    }
}
