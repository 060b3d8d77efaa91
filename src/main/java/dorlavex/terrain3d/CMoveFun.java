/*
 * Base for camera movement functions. Each subclass implements Play, Stop, IsPlaying and
 * MoveFun_Moving. A CMoveFunProvider answers map, window and camera queries, and the
 * CMoveFunListen handed to Play receives pose and stop callbacks. Pause, Resume and IsLocking
 * return false and MoveFun_CrossPolar does nothing unless overridden. A critical section, entered
 * through MoveFun_Lock and MoveFun_Unlock, guards shared state, and AdjustVec turns a direction
 * into an up vector.
 */
package dorlavex.terrain3d;

import android.graphics.Point;

import java.util.ArrayList;

import dorlavex.common.CCriticalSection;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DRay;

abstract class CMoveFun {

    /**
     * Queries a movement function can make about map radius, window size, field of view, heights
     * and coordinate conversions; Size and Geo3DPoint arguments serve as out-parameters.
     */
    interface CMoveFunProvider {
        // Map Property
        double MoveFun_GetRadius();

        // Device & Window Property

        void MoveFun_GetWindowSize(Size ret);

        double MoveFun_GetFov();

        // Camera Property
        double MoveFun_GetFlyHeightAboveGround();

        double MoveFun_GetMinHeightAboveGround();

        // Move Property
        double MoveFun_GetMinSpeed();

        double MoveFun_GetMaxHeight();

        void MoveFun_GetCameraInfo(Geo3DPoint Position, Geo3DPoint Center, Geo3DPoint Up, boolean IsEarthCoordsys);

        // Map Function
        double MoveFun_GetHeight(GeoPoint MapPoint);

        boolean MoveFun_GetTerrainPointByRay(Geo3DRay Ray, Geo3DPoint Intersection);

        boolean MoveFun_MapToWorldMap(GeoPoint MapPoint);

        void MoveFun_WorldMapToWorldXYZ(Geo3DPoint Pos);

        void MoveFun_WorldMapToWorldXYZ(Geo3DPoint center, ArrayList<Geo3DPoint> vWithEye);

        void MoveFun_WorldXYZToWorldMap(Geo3DPoint Pos);

        void MoveFun_WorldXYZToWorldMap(Geo3DPoint center, ArrayList<Geo3DPoint> vWithEye);

        boolean MoveFun_WorldMapToMap(Geo3DPoint pos);

        boolean MoveFun_MapToWorldMap(Geo3DPoint MapPos, Geo3DPoint WorldMapPos);

        boolean MoveFun_MoveWorldXYZFromWorldMap(Geo3DPoint EyePos, Geo3DPoint CenterPos, Geo3DPoint Direction, Geo3DPoint NewEye, double Distance);

        boolean MoveFun_WindowToWorld(Point windowPos, Geo3DPoint OutWorldPoint, boolean runTerrain);

        boolean MoveFun_WindowToTerrain(Point windowPos, Geo3DPoint OutTerrainPoint, boolean islock);

        void MoveFun_WorldMapToWorldXYZV(Geo3DPoint center, Geo3DPoint direction);

        boolean MoveFun_CanInvertedFlight();

        boolean MoveFun_IsAutoCorrectZ();

        void MoveFun_GetCoordinateDirection(GeoPoint PlanePos, Geo3DPoint UpVector, Geo3DPoint NorthVector);

    }

    /**
     * Receives each new camera pose and the stop event.
     */
    interface CMoveFunListen {
        void MoveFun_Position(CMoveFun Fun, Geo3DPoint Position, Geo3DPoint Center, Geo3DPoint Up);

        void MoveFun_Stop(CMoveFun Fun);
    }

    // 資料成員：　Member Data
    String Name;
    CMoveFunListen pListen;

    CCriticalSection CriticalSection = new CCriticalSection();

    // 建構式
    CMoveFun(String Name) {
        this.Name = Name;
    }

    /**
     * Pair each Lock with an Unlock around work on state shared with other callers.
     */
    void MoveFun_Lock() {
        CriticalSection.Lock();
    }

    void MoveFun_CrossPolar() {

    }

    void MoveFun_Unlock() {
        CriticalSection.Unlock();
    }

    String GetName() {
        return this.Name;
    }

    boolean Pause() {
        return false;
    }

    boolean Resume() {
        return false;
    }

    abstract boolean Play(CMoveFunListen Listen);

    abstract void Stop();

    abstract boolean IsPlaying();

    boolean IsLocking() {
        return false;
    }

    /**
     * Per-step hook given the provider, a timestamp and the current eye, centre and up points.
     */
    abstract void MoveFun_Moving(CMoveFunProvider Provider, long TimeStamp, Geo3DPoint Eye, Geo3DPoint Center, Geo3DPoint Up);

    // 輔助函式：
    void AdjustVec(Geo3DPoint vecB, Geo3DPoint vecFlyDir) {
        // If vecB lies within 0.001 of straight up or straight down, vecFlyDir stays unchanged;
        // otherwise it becomes B x (Z x B) normalized, the part of +Z perpendicular to B. Example:
        // vecB (1,0,0) gives Z x B = (0,1,0), and B x (0,1,0) = (0,0,1).
        Geo3DPoint vecU = new Geo3DPoint(0, 0, 1);
        double error = 0.001;
        double dist1 = vecB.Distance(vecU); //z軸向量與b向量的關係
        double dist2 = vecB.Distance(new Geo3DPoint(0, 0, -1));

        if (dist1 > error && dist2 > error) //避免飛行方向與Z軸接近平行
        {
            Geo3DPoint vecX = new Geo3DPoint(0, 0, 1);
            vecX = vecX.CrossProduct(vecB);
            Geo3DPoint vecUp = vecB.CrossProduct(vecX); // 假設此為 Up 向量
            vecFlyDir.CopyFrom(vecUp);
            vecFlyDir.Normalize();
        }
    }
}
