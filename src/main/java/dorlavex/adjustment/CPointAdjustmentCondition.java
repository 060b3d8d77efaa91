package dorlavex.adjustment;

import dorlavex.geometry3d.Geo3DPoint;

/**
 * A control point: SrcPoint should land on TarPoint after the transform.
 */
public class CPointAdjustmentCondition extends CAdjustmentCondition {
    public Geo3DPoint SrcPoint = new Geo3DPoint(), TarPoint = new Geo3DPoint();

    public CPointAdjustmentCondition() {

    }
}
