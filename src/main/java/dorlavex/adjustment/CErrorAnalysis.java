package dorlavex.adjustment;

import java.util.ArrayList;

/**
 * Error figures of an adjustment: redundancy, unit-weight standard error and the parameters'
 * standard errors.
 */
public class CErrorAnalysis {
    public int FreeRange;
    public double StdErr;
    public ArrayList<Double> SpeErrs = new ArrayList<Double>();

    public CErrorAnalysis() {

    }
}
