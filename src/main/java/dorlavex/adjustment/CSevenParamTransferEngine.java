/*
 * Fits a seven-parameter transform (three translations, three rotations and one scale) that maps
 * source points onto target points by iterative least squares. U, V and W give the transformed x,
 * y and z of a point as λ·R·p + Δ under the current CAnswer, and the dU_, dV_ and dW_ methods give
 * their partial derivatives with respect to each parameter. CalculateParameter builds a linearised
 * system from those derivatives, solves the normal equations and adds the correction to the
 * caller's CAnswer, repeating until the corrections are small, then fills a CErrorAnalysis with
 * precision figures. The CAnswer passed in is both the starting guess and the result, so it is
 * changed in place.
 */
package dorlavex.adjustment;

import java.util.ArrayList;

import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.matrix.CGeneralMatrix;

/**
 * Holds no state besides Error, so the model and derivative methods depend only on their
 * arguments.
 */
public class CSevenParamTransferEngine {
    /**
     * Message for the last failure of CalculateParameter; it is only assigned on failure and is
     * not cleared by a later success.
     */
    protected String Error;

    /**
     * Partial derivative of U with respect to ThetaX, differentiated term by term from U. At zero
     * angles every term carries sin(ThetaZ) = 0, so the result is 0.
     */
    public double dU_dThetaX(Geo3DPoint p, CAnswer ans) {
        return -ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) * p.x +
                ans.ScaleLambda * java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaZ) * p.y +
                ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) * p.z;
    }

    /**
     * At zero angles this reduces to λ·z; with λ = 2 and z = 5 it gives 10.
     */
    public double dU_dThetaY(Geo3DPoint p, CAnswer ans) {
        return -ans.ScaleLambda * (java.lang.Math.sin(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) + java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ)) * p.x +
                ans.ScaleLambda * (java.lang.Math.cos(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) - java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ)) * p.z;
    }

    /**
     * At zero angles this reduces to -λ·y, since only the y term keeps cos·cos.
     */
    public double dU_dThetaZ(Geo3DPoint p, CAnswer ans) {
        return -ans.ScaleLambda * (java.lang.Math.cos(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) + java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ)) * p.x -
                ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.cos(ans.ThetaZ) * p.y +
                ans.ScaleLambda * (-java.lang.Math.sin(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) + java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ)) * p.z;

    }

    /**
     * Translation derivatives are constants: U, V and W each depend only on their own Delta, with
     * coefficient 1. So only dU_dDeltaX, dV_dDeltaY and dW_dDeltaZ return 1, and the other six
     * return 0.
     */
    public double dU_dDeltaX(Geo3DPoint p, CAnswer ans) {
        return 1;
    }

    public double dU_dDeltaY(Geo3DPoint p, CAnswer ans) {
        return 0;
    }


    public double dU_dDeltaZ(Geo3DPoint p, CAnswer ans) {
        return 0;
    }
    /**
     * Equals U without DeltaX divided by λ when λ is nonzero; at zero angles it is just x.
     */
    public double dU_dScaleLambda(Geo3DPoint p, CAnswer ans) {
        return (java.lang.Math.cos(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) - java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ)) * p.x -
                java.lang.Math.cos(ans.ThetaX) * java.lang.Math.sin(ans.ThetaZ) * p.y +
                (java.lang.Math.sin(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) + java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ)) * p.z;
    }


    /**
     * At zero angles this reduces to -λ·z.
     */
    public double dV_dThetaX(Geo3DPoint p, CAnswer ans) {
        return ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) * p.x -
                ans.ScaleLambda * java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaZ) * p.y -
                ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) * p.z;

    }

    public double dV_dThetaY(Geo3DPoint p, CAnswer ans) {
        return ans.ScaleLambda * (-java.lang.Math.sin(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) + java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ)) * p.x +
                ans.ScaleLambda * (java.lang.Math.cos(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) + java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ)) * p.z;

    }

    /**
     * Equals λ times dU_dScaleLambda; at zero angles it is λ·x.
     */
    public double dV_dThetaZ(Geo3DPoint p, CAnswer ans) {
        return ans.ScaleLambda * (java.lang.Math.cos(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) - java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ)) * p.x -
                ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.sin(ans.ThetaZ) * p.y +
                ans.ScaleLambda * (java.lang.Math.sin(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) + java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ)) * p.z;

    }

    public double dV_dDeltaX(Geo3DPoint p, CAnswer ans) {
        return 0;
    }

    public double dV_dDeltaY(Geo3DPoint p, CAnswer ans) {
        return 1;

    }


    public double dV_dDeltaZ(Geo3DPoint p, CAnswer ans) {
        return 0;
    }
    /**
     * Equals (V - DeltaY) / λ when λ is nonzero; at zero angles it is y.
     */
    public double dV_dScaleLambda(Geo3DPoint p, CAnswer ans) {
        return (java.lang.Math.cos(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) + java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ)) * p.x +
                java.lang.Math.cos(ans.ThetaX) * java.lang.Math.cos(ans.ThetaZ) * p.y +
                (java.lang.Math.sin(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) - java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ)) * p.z;

    }


    /**
     * At zero angles this reduces to λ·y.
     */
    public double dW_dThetaX(Geo3DPoint p, CAnswer ans) {
        return ans.ScaleLambda * java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * p.x +
                ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * p.y -
                ans.ScaleLambda * java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * p.z;

    }

    /**
     * At zero angles this reduces to -λ·x.
     */
    public double dW_dThetaY(Geo3DPoint p, CAnswer ans) {
        return -ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * p.x -
                ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * p.z;

    }

    /**
     * W's coefficients contain no ThetaZ, so the W row of A always has 0 in the ThetaZ column.
     */
    public double dW_dThetaZ(Geo3DPoint p, CAnswer ans) {
        return 0;
    }

    public double dW_dDeltaX(Geo3DPoint p, CAnswer ans) {
        return 0;
    }

    public double dW_dDeltaY(Geo3DPoint p, CAnswer ans) {
        return 0;
    }


    public double dW_dDeltaZ(Geo3DPoint p, CAnswer ans) {
        return 1;
    }

    /**
     * Equals (W - DeltaZ) / λ when λ is nonzero; at zero angles it is z.
     */
    public double dW_dScaleLambda(Geo3DPoint p, CAnswer ans) {
        return -java.lang.Math.cos(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * p.x +
                java.lang.Math.sin(ans.ThetaX) * p.y +
                java.lang.Math.cos(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * p.z;

    }

    /**
     * With all angles zero and λ = 1 this is x + DeltaX; for p = (10, 20, 30) and DeltaX = 5 it
     * gives 15.
     */
    public double U(Geo3DPoint p, CAnswer ans) {
        return ans.ScaleLambda * (java.lang.Math.cos(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) -
                java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ)) * p.x -
                ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.sin(ans.ThetaZ) * p.y +
                ans.ScaleLambda * (java.lang.Math.sin(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ) +
                        java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ)) * p.z + ans.DeltaX;
    }

    /**
     * Uses the same rotation matrix as U and W, taking its second row; at zero angles V = λ·y +
     * DeltaY.
     */
    public double V(Geo3DPoint p, CAnswer ans) {
        return ans.ScaleLambda * (java.lang.Math.cos(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) + java.lang.Math.sin(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ)) * p.x +
                ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.cos(ans.ThetaZ) * p.y +
                ans.ScaleLambda * (java.lang.Math.sin(ans.ThetaY) * java.lang.Math.sin(ans.ThetaZ) - java.lang.Math.sin(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * java.lang.Math.cos(ans.ThetaZ)) * p.z + ans.DeltaY;
    }

    /**
     * At zero angles W = λ·z + DeltaZ; W has no ThetaZ dependence.
     */
    public double W(Geo3DPoint p, CAnswer ans) {
        return -ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.sin(ans.ThetaY) * p.x +
                ans.ScaleLambda * java.lang.Math.sin(ans.ThetaX) * p.y +
                ans.ScaleLambda * java.lang.Math.cos(ans.ThetaX) * java.lang.Math.cos(ans.ThetaY) * p.z + ans.DeltaZ;
    }

    /**
     * Returns true only when the loop converges and all matrix work succeeds; otherwise it sets
     * Error and returns false, and Answer keeps any corrections already added. The caller must
     * start with a nonzero ScaleLambda, because with λ = 0 every rotation column of A is zero.
     */
    public boolean CalculateParameter(ArrayList<CAdjustmentCondition> Conditions, CAnswer Answer, CErrorAnalysis Err) {
        ArrayList<CPointAdjustmentCondition> Points = new ArrayList<CPointAdjustmentCondition>();
        // Only point conditions feed the fit; other condition types in the list are skipped.
        for(int a=0;a<Conditions.size();a++) if(Conditions.get(a) instanceof CPointAdjustmentCondition) Points.add((CPointAdjustmentCondition)Conditions.get(a));

        boolean Ok = false;
        int POINTCOUNTS = Points.size();
        try {
            // Three observation rows per point (x, y, z) and seven columns in the order DeltaX,
            // DeltaY, DeltaZ, ThetaX, ThetaY, ThetaZ, ScaleLambda. A and L are reused across
            // passes and overwritten element by element.
            CGeneralMatrix A = new CGeneralMatrix(POINTCOUNTS *3,7);
            CGeneralMatrix L = new CGeneralMatrix(POINTCOUNTS *3,1);
            CGeneralMatrix K;
            CGeneralMatrix X;
            int calCounts = 0;
            // Each pass linearises at the current Answer, solves for a correction and applies it.
            do {

                //設定矩陣
                for(int a=0;a<POINTCOUNTS;a++)
                {
                    // A holds the negated derivatives and L holds model minus target, so the
                    // normal-equation solution below is the step that moves the model toward the
                    // target points.
                    A.setElement(a*3,0,-dU_dDeltaX(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3,1,-dU_dDeltaY(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3,2,-dU_dDeltaZ(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3,3,-dU_dThetaX(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3,4,-dU_dThetaY(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3,5,-dU_dThetaZ(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3,6,-dU_dScaleLambda(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+1,0,-dV_dDeltaX(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+1,1,-dV_dDeltaY(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+1,2,-dV_dDeltaZ(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+1,3,-dV_dThetaX(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+1,4,-dV_dThetaY(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+1,5,-dV_dThetaZ(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+1,6,-dV_dScaleLambda(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+2,0,-dW_dDeltaX(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+2,1,-dW_dDeltaY(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+2,2,-dW_dDeltaZ(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+2,3,-dW_dThetaX(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+2,4,-dW_dThetaY(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+2,5,-dW_dThetaZ(Points.get(a).SrcPoint,Answer));
                    A.setElement(a*3+2,6,-dW_dScaleLambda(Points.get(a).SrcPoint,Answer));
                    // Misclosure at the current parameters; for example U = 15 against a target x
                    // of 14 gives 1.
                    L.setElement(a*3,0,U(Points.get(a).SrcPoint,Answer) - Points.get(a).TarPoint.x);
                    L.setElement(a*3+1,0,V(Points.get(a).SrcPoint,Answer) - Points.get(a).TarPoint.y);
                    L.setElement(a*3+2,0,W(Points.get(a).SrcPoint,Answer) - Points.get(a).TarPoint.z);
                }

                // Normal equations K·X = B, with K = AᵀA (7×7) and B = AᵀL (7×1).
                K = A.transpose().multiply(A);
                CGeneralMatrix B = A.transpose().multiply(L);
                A.Print();
                L.Print();
                K.Print();
                B.Print();
                // Solved by explicit inversion; any exception raised by the matrix code lands in
                // the catch below.
                X = K.inverse().multiply(B);
                // Corrections go into Answer at once, so the next pass linearises at the updated
                // values.
                Answer.DeltaX += X.getElement(0, 0);
                Answer.DeltaY += X.getElement(1, 0);
                Answer.DeltaZ += X.getElement(2, 0);
                Answer.ThetaX += X.getElement(3, 0);
                Answer.ThetaY += X.getElement(4, 0);
                Answer.ThetaZ += X.getElement(5, 0);
                Answer.ScaleLambda += X.getElement(6, 0);
                // Stops once every translation correction is at most 0.001 and every rotation and
                // scale correction is at most 0.000001. For example, a ThetaX step of 0.000002
                // keeps the loop going even if every other correction is tiny.
                if (!(java.lang.Math.abs(X.getElement(0, 0)) > 0.001 || java.lang.Math.abs(X.getElement(1, 0)) > 0.001 ||
                        java.lang.Math.abs(X.getElement(2, 0)) > 0.001 || java.lang.Math.abs(X.getElement(3, 0)) > 0.000001 ||
                        java.lang.Math.abs(X.getElement(4, 0)) > 0.000001 || java.lang.Math.abs(X.getElement(5, 0)) > 0.000001 ||
                        java.lang.Math.abs(X.getElement(6, 0)) > 0.000001)) {
                    break;
                }

            } while (calCounts++ < 100);
            // The post-increment in the loop test lets at most 101 passes run. A break leaves
            // calCounts at the number of passes minus one, and running out leaves it at 101; this
            // test reports any value of 100 or more as non-convergence.
            if (calCounts >= 100) {
                Error = "無法收斂!";
                return Ok;
            }

            // Residuals come from the final pass's A, L and X, that is, the linearised fit at the
            // parameters before that pass's correction was added.
            CGeneralMatrix V = A.multiply(X).subtract(L);
            CGeneralMatrix Temp = V.transpose().multiply(V);
            double vtpv = Temp.getElement(0, 0);
            // Degrees of freedom are three observations per point minus seven unknowns; 4 points
            // give 12 - 7 = 5, and 2 points give -1.
            Err.FreeRange = POINTCOUNTS* 3 - 7;
            // Unit-weight standard error, sqrt(VᵀV / (3n - 7)).
            Err.StdErr = java.lang.Math.sqrt(vtpv / Err.FreeRange);

            // Covariance of the unknowns: the squared standard error times K⁻¹.
            CGeneralMatrix Cxo = K.inverse().multiply(Err.StdErr * Err.StdErr);
            Err.SpeErrs = new ArrayList<Double>();
            // Square roots of the first six diagonal entries: the standard errors of the three
            // translations and three rotations, in column order.
            for (int a = 0; a < 6; a++) Err.SpeErrs.add(java.lang.Math.sqrt(Cxo.getElement(a, a)));
            Ok = true;
        } catch (Exception ignored) {
            // Any exception from the matrix work ends here, and Ok stays false.
            Error = "內部錯誤:矩陣運算錯誤";
        } finally {
            // Clears only the local list; the caller's Conditions list is unchanged.
            Points.clear();
        }
        return Ok;
    }

    /**
     * Parameter set for the transform, used as both the starting guess and the result; angles are
     * in radians as consumed by Math.sin and Math.cos.
     */
    public static class CAnswer
    {
        public double ScaleLambda;
        public double DeltaX;
        public double DeltaY;
        public double DeltaZ;
        public double ThetaX;
        public double ThetaY;
        public double ThetaZ;
        public double Xm;
        public double Ym;
        public double Zm;
        public CAnswer()
        {

        }
        /**
         * Copies all ten fields, so a starting guess can be kept while CalculateParameter changes
         * its argument in place.
         */
        public CAnswer(CAnswer Ans)
        {
            this.ScaleLambda = Ans.ScaleLambda;
            this.DeltaX = Ans.DeltaX;
            this.DeltaY = Ans.DeltaY;
            this.DeltaZ = Ans.DeltaZ;
            this.ThetaX = Ans.ThetaX;
            this.ThetaY = Ans.ThetaY;
            this.ThetaZ = Ans.ThetaZ;
            this.Xm = Ans.Xm;
            this.Ym = Ans.Ym;
            this.Zm = Ans.Zm;
        }
    }

}
