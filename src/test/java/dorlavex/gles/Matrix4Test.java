/*
 * Builds the same projection × view × world matrix with android.opengl.Matrix and with Matrix4's
 * chained calls. It checks that the elements, vector products, inverse and point translation
 * agree.
 */
package dorlavex.gles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlavex.geometry3d.Geo3DPoint;

@RunWith(RobolectricTestRunner.class)
public class Matrix4Test
{
	@Test
	public void projViewWorldMatchesOpenGLMatrixAndInverts()
	{
		float[] p = new float[16], v = new float[16], w = new float[16], pv = new float[16], pvw = new float[16];
		Matrix.perspectiveM(p, 0, 45, 1.5f, 0.1f, 100);
		Matrix.setLookAtM(v, 0, 1, 2, 3, 0, 0, -10, 0, 1, 0);
		Matrix.setIdentityM(w, 0);
		Matrix.translateM(w, 0, 4, -2, 1);
		Matrix.rotateM(w, 0, 30, 0, 0, 1);
		Matrix.multiplyMM(pv, 0, p, 0, v, 0);
		// pvw = p·v·w, so a vector is transformed by w first, then v, then p.
		Matrix.multiplyMM(pvw, 0, pv, 0, w, 0);
		float[] expected = new float[4];
		Matrix.multiplyMV(expected, 0, pvw, 0, new float[]{1, 2, -3, 1}, 0);

		// Like translateM and rotateM, each chained call multiplies on the right, so the order
		// matches w above.
		Matrix4 world = new Matrix4().translate(4, -2, 1).rotate(30, 0, 0, 1);
		Matrix4 m = new Matrix4().setPerspective(45, 1.5f, 0.1f, 100)
				.multiply(new Matrix4().setLookAt(1, 2, 3, 0, 0, -10, 0, 1, 0)).multiply(world);
		assertArrayEquals(pvw, m.elements, 1e-5f);
		assertArrayEquals(expected, m.multiplyVector(new float[]{1, 2, -3, 1}), 1e-4f);

		Matrix4 inv = new Matrix4(m);
		inv.invert();
		float[] back = inv.multiplyVector(expected);
		// The inverse maps the clip-space vector back to the original point; rounding through both
		// matrices needs the looser tolerance.
		assertArrayEquals(new float[]{1, 2, -3, 1}, back, 1e-3f);

		Geo3DPoint q = new Geo3DPoint(1, 0, 0);
		new Matrix4().setTranslate(1, 2, 3).multiplyGeo3DPointSelf(q);
		// (1,0,0) moved by (1,2,3) becomes (2,2,3).
		assertEquals(2, q.x, 0);
		assertEquals(3, q.z, 0);
	}
}
