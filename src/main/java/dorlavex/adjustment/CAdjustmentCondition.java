package dorlavex.adjustment;

/**
 * One condition of an adjustment; CSevenParamTransferEngine uses the CPointAdjustmentCondition
 * ones.
 */
public abstract class CAdjustmentCondition {
}
