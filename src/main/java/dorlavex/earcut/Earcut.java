package dorlavex.earcut;

import java.util.ArrayList;
import java.util.List;

/**
 * Polygon triangulation over earcut4j. pPolygon[0] is the outer ring and pPolygon[1..] are holes;
 * each point is {x, y}. Returns the triangles as coordinates, three points each, wound clockwise
 * when pClockwise is set and counter-clockwise otherwise (x to the right, y up). An empty list
 * when nothing can be triangulated.
 */
public class Earcut
{
    public static List<float[][]> earcut(float[][][] pPolygon, boolean pClockwise)
    {
        int count = 0;
        for (float[][] ring : pPolygon) count += ring.length;
        double[] data = new double[count * 2];
        int[] holeIndices = new int[pPolygon.length - 1];
        int n = 0;
        for (int r = 0; r < pPolygon.length; r++)
        {
            if (r > 0) holeIndices[r - 1] = n;
            for (float[] p : pPolygon[r])
            {
                data[n * 2] = p[0];
                data[n * 2 + 1] = p[1];
                n++;
            }
        }

        List<Integer> indices = earcut4j.Earcut.earcut(data, holeIndices, 2);
        List<float[][]> triangles = new ArrayList<float[][]>(indices.size() / 3);
        EWindingOrder wanted = pClockwise ? EWindingOrder.CW : EWindingOrder.CCW;
        for (int i = 0; i + 2 < indices.size(); i += 3)
        {
            float[] a = point(data, indices.get(i)), b = point(data, indices.get(i + 1)), c = point(data, indices.get(i + 2));
            EWindingOrder order = windingOrder(a, b, c);
            if (order != EWindingOrder.COLINEAR && order != wanted)
                triangles.add(new float[][]{a, c, b});
            else
                triangles.add(new float[][]{a, b, c});
        }
        return triangles;
    }

    private static float[] point(double[] data, int index)
    {
        return new float[]{(float) data[index * 2], (float) data[index * 2 + 1]};
    }

    private static EWindingOrder windingOrder(float[] a, float[] b, float[] c)
    {
        double cross = ((double) b[0] - a[0]) * ((double) c[1] - a[1]) - ((double) b[1] - a[1]) * ((double) c[0] - a[0]);
        if (cross > 0) return EWindingOrder.CCW;
        if (cross < 0) return EWindingOrder.CW;
        return EWindingOrder.COLINEAR;
    }
}
