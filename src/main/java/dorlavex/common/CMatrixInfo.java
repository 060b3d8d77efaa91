/*
 * Holds an Id, a GeoPoint LT_Point, a Size, Dim and Resolution. Both package-private constructors
 * build new String, GeoPoint and Size objects instead of keeping the caller's references. A null
 * Id throws NullPointerException.
 */
package dorlavex.common;

import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.Size;

public class CMatrixInfo {
    public String Id;
    public GeoPoint LT_Point;
    public Size MatrixSize;
    public int Dim;
    public double Resolution;

    CMatrixInfo(String Id, GeoPoint LT_Point, Size MatrixSize, int Dim, double Resolution)
    {
        this.Id = new String(Id);
        this.LT_Point = new GeoPoint(LT_Point);
        this.MatrixSize = new Size(MatrixSize);
        this.Dim = Dim;
        this.Resolution = Resolution;
    }

    CMatrixInfo(CMatrixInfo MatrixInfo)
    {
        this.Id = new String(MatrixInfo.Id);
        this.LT_Point = new GeoPoint(MatrixInfo.LT_Point);
        this.MatrixSize = new Size(MatrixInfo.MatrixSize);
        this.Dim = MatrixInfo.Dim;
        this.Resolution = MatrixInfo.Resolution;
    }
}
