/*
 * Geo3DPolyline holds an ordered list of Geo3DPoint vertices that are joined by straight segments,
 * and it computes length, point distance, on-line tests and bounding boxes from them. The
 * constructors and CopyFrom fill the list with fresh copies of the source points through
 * CopyGeo3DPointArray, but GetAt and SetAt hand over and store the live point objects. Distance
 * and IsOn build a temporary Geo3DLineSeg for each pair of neighbouring vertices and combine the
 * per-segment answers from it.
 */
package dorlavex.geometry3d;

import java.util.ArrayList;

public class Geo3DPolyline
{
    public final int type = 5;
    public ArrayList<Geo3DPoint> m_Points;

    public Geo3DPolyline() { m_Points = new ArrayList<Geo3DPoint>(); }
    public Geo3DPolyline(ArrayList<Geo3DPoint> Points)
    {
        m_Points = new ArrayList<Geo3DPoint>();
        CopyGeo3DPointArray(m_Points, Points);
    }

    public Geo3DPolyline(Geo3DPolyline Polyline)
    {
        m_Points = new ArrayList<Geo3DPoint>();
        CopyGeo3DPointArray(m_Points, Polyline.m_Points);
    }

    /**
     * Clears Dest first and then adds a new Geo3DPoint for each source entry, so later edits to
     * the source points do not reach Dest.
     */
    protected void CopyGeo3DPointArray(ArrayList<Geo3DPoint> Dest, ArrayList<Geo3DPoint> Sour)
    {
        Dest.clear();
        for (int i = 0; i < Sour.size(); i++)
            Dest.add(new Geo3DPoint(Sour.get(i)));
    }

    public Geo3DPolyline CopyFrom(ArrayList<Geo3DPoint> Points)
    {
        CopyGeo3DPointArray(m_Points, Points);
        return this;
    }

    public Geo3DPolyline CopyFrom(Geo3DPolyline Polyline)
    {
        CopyGeo3DPointArray(m_Points, Polyline.m_Points);
        return this;
    }

    public int size()
    {
        return m_Points.size();
    }

    /**
     * Sums the lengths of neighbouring pairs. With fewer than two points the loop never runs and
     * the result is 0. Points (0,0,0), (3,4,0) and (3,4,12) give 5 + 12 = 17.
     */
    public double GetLength()
    {
        double Ret = 0;
        for (int i = 0; i < m_Points.size() - 1; i++)
            Ret += m_Points.get(i).Distance(m_Points.get(i + 1));
        return Ret;
    }

    public Geo3DPoint GetAt(int index)
    {
        return m_Points.get(index);
    }

    public void SetAt(int index, Geo3DPoint p)
    {
        m_Points.set(index, p);
    }

    /**
     * Returns the smallest segment distance, with -1 meaning no segment produced a result. This
     * happens, for example, when the polyline has fewer than two points.
     */
    public double Distance(Geo3DPoint Pt)
    {
        double min = -1;
        for (int i = 0; i < m_Points.size() - 1; i++)
        {
            Geo3DLineSeg line = new Geo3DLineSeg(m_Points.get(i), m_Points.get(i + 1));
            double dist = line.Distance(Pt);
            // Segments that report -1 are skipped. A distance of 0 cannot be beaten, so it returns
            // at once without checking the remaining segments.
            if (dist != -1)
            {
                if (dist == 0)
                    return 0;
                else if (min == -1 || dist < min)
                    min = dist;
            }
        }
        return min;
    }

    public boolean IsOn(Geo3DPoint Pt)
    {
        int size = m_Points.size();

        // Vertices are tested first with exact equality, so a polyline with a single point can
        // still match.
        for (int i = 0; i < size; i++)
        {
            if (m_Points.get(i).IsEqual(Pt))
                return true;
        }

        if (size >= 2)
        {
            for (int i = 0; i < size - 1; i++)
            {
                Geo3DLineSeg line = new Geo3DLineSeg(m_Points.get(i), m_Points.get(i + 1));
                if (line.IsOn(Pt))
                    return true;
            }
        }

        return false;
    }

    /**
     * The first point seeds both min and max, and each later point only widens them. With no
     * points the box is returned exactly as constructed.
     */
    public Geo3DAABox GetBoundBox()
    {
        Geo3DAABox AABox = new Geo3DAABox();
        for (int i = 0; i < m_Points.size(); i++)
        {
            if (i == 0)
            {
                AABox.m_Min.x = AABox.m_Max.x = m_Points.get(i).x;
                AABox.m_Min.y = AABox.m_Max.y = m_Points.get(i).y;
                AABox.m_Min.z = AABox.m_Max.z = m_Points.get(i).z;
            }
            else
            {
                if (m_Points.get(i).x < AABox.m_Min.x)
                    AABox.m_Min.x = m_Points.get(i).x;
                if (m_Points.get(i).x > AABox.m_Max.x)
                    AABox.m_Max.x = m_Points.get(i).x;

                if (m_Points.get(i).y < AABox.m_Min.y)
                    AABox.m_Min.y = m_Points.get(i).y;
                if (m_Points.get(i).y > AABox.m_Max.y)
                    AABox.m_Max.y = m_Points.get(i).y;

                if (m_Points.get(i).z < AABox.m_Min.z)
                    AABox.m_Min.z = m_Points.get(i).z;
                if (m_Points.get(i).z > AABox.m_Max.z)
                    AABox.m_Max.z = m_Points.get(i).z;
            }
        }
        return AABox;
    }
}
