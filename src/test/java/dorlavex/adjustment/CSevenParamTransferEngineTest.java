/*
 * Checks that the seven-parameter transform engine recovers a known set of translations, rotations
 * and scale from control points made with those same parameters. It also checks that the engine
 * fails with a matrix error when there are too few points. conditions maps each source point
 * through the engine's own U, V and W with the known answer, so the targets fit exactly. start
 * gives the guess that CalculateParameter refines in place.
 */
package dorlavex.adjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSevenParamTransferEngineTest
{
	/**
	 * Each target is computed by the engine's forward formulas rather than given, so the solution
	 * must reproduce the known parameters up to rounding.
	 */
	private static ArrayList<CAdjustmentCondition> conditions(CSevenParamTransferEngine engine, CSevenParamTransferEngine.CAnswer known, double[][] src)
	{
		ArrayList<CAdjustmentCondition> list = new ArrayList<CAdjustmentCondition>();
		for (double[] s : src)
		{
			CPointAdjustmentCondition c = new CPointAdjustmentCondition();
			c.SrcPoint.CopyFrom(s[0], s[1], s[2]);
			c.TarPoint.CopyFrom(engine.U(c.SrcPoint, known), engine.V(c.SrcPoint, known), engine.W(c.SrcPoint, known));
			list.add(c);
		}
		return list;
	}

	private static CSevenParamTransferEngine.CAnswer start()
	{
		CSevenParamTransferEngine.CAnswer a = new CSevenParamTransferEngine.CAnswer();
		// Only the scale is set before solving; CalculateParameter writes the solved values back
		// into this same object.
		a.ScaleLambda = 1;
		return a;
	}

	@Test
	public void recoversAKnownTransformFromControlPoints()
	{
		CSevenParamTransferEngine engine = new CSevenParamTransferEngine();
		CSevenParamTransferEngine.CAnswer known = new CSevenParamTransferEngine.CAnswer();
		known.DeltaX = 12.5; known.DeltaY = -7; known.DeltaZ = 3;
		known.ThetaX = 0.1; known.ThetaY = -0.2; known.ThetaZ = 0.7;
		known.ScaleLambda = 1.3;
		ArrayList<CAdjustmentCondition> list = conditions(engine, known, new double[][]{
				{0, 0, 0}, {10, 0, 1}, {0, 12, -2}, {5, 5, 8}, {-6, 3, 2}});
		CSevenParamTransferEngine.CAnswer ans = start();
		CErrorAnalysis err = new CErrorAnalysis();

		assertTrue(engine.CalculateParameter(list, ans, err));
		assertEquals(12.5, ans.DeltaX, 1e-3);
		assertEquals(-7, ans.DeltaY, 1e-3);
		assertEquals(3, ans.DeltaZ, 1e-3);
		assertEquals(0.1, ans.ThetaX, 1e-6);
		assertEquals(-0.2, ans.ThetaY, 1e-6);
		assertEquals(0.7, ans.ThetaZ, 1e-6);
		assertEquals(1.3, ans.ScaleLambda, 1e-6);
		// Five points give 15 coordinate equations, and solving for 7 parameters leaves 15 - 7 =
		// 8.
		assertEquals(8, err.FreeRange);
		// The targets are exact, so the residuals and the standard error are close to zero.
		assertEquals(0, err.StdErr, 1e-4);
		assertEquals(6, err.SpeErrs.size());
	}

	@Test
	public void tooFewPointsIsReportedAsAMatrixError()
	{
		CSevenParamTransferEngine engine = new CSevenParamTransferEngine();
		CSevenParamTransferEngine.CAnswer known = new CSevenParamTransferEngine.CAnswer();
		known.ScaleLambda = 1;
		// Two points give only 6 equations for 7 unknowns, so the solve cannot invert its matrix
		// and reports that through Error.
		ArrayList<CAdjustmentCondition> list = conditions(engine, known, new double[][]{{0, 0, 0}, {10, 0, 1}});

		assertFalse(engine.CalculateParameter(list, start(), new CErrorAnalysis()));
		assertEquals("內部錯誤:矩陣運算錯誤", engine.Error);
	}
}
