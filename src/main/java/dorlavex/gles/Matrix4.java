package dorlavex.gles;

import android.opengl.Matrix;

import dorlavex.geometry3d.Geo3DPoint;

/**
 * 4x4 float matrix kept column-major in elements, as android.opengl.Matrix and glUniformMatrix4fv
 * read it. Vectors are columns (v' = M * v); multiply(m) makes this = this * m. Angles are in
 * degrees. A new matrix is the identity.
 */
public class Matrix4 {
	public final float[] elements = new float[16];

	private final float[] temp = new float[16];

	public Matrix4() {
		Matrix.setIdentityM(elements, 0);
	}

	public Matrix4(Matrix4 m) {
		set(m);
	}

	public Matrix4 set(Matrix4 m) {
		System.arraycopy(m.elements, 0, elements, 0, 16);
		return this;
	}

	public boolean IsNotEqual(Matrix4 m) {
		for (int i = 0; i < 16; i++)
			if (elements[i] != m.elements[i])
				return true;
		return false;
	}

	public Matrix4 setIdentity() {
		Matrix.setIdentityM(elements, 0);
		return this;
	}

	/** this = this * m */
	public Matrix4 multiply(Matrix4 m) {
		Matrix.multiplyMM(temp, 0, elements, 0, m.elements, 0);
		System.arraycopy(temp, 0, elements, 0, 16);
		return this;
	}

	public Matrix4 setTranslate(float x, float y, float z) {
		Matrix.setIdentityM(elements, 0);
		elements[12] = x;
		elements[13] = y;
		elements[14] = z;
		return this;
	}

	/** this = this * T(x, y, z) */
	public Matrix4 translate(float x, float y, float z) {
		Matrix.translateM(elements, 0, x, y, z);
		return this;
	}

	public Matrix4 setRotate(float deg, float x, float y, float z) {
		Matrix.setRotateM(elements, 0, deg, x, y, z);
		return this;
	}

	/** this = this * R(deg, x, y, z) */
	public Matrix4 rotate(float deg, float x, float y, float z) {
		Matrix.rotateM(elements, 0, deg, x, y, z);
		return this;
	}

	public Matrix4 setScale(float x, float y, float z) {
		Matrix.setIdentityM(elements, 0);
		elements[0] = x;
		elements[5] = y;
		elements[10] = z;
		return this;
	}

	public Matrix4 setPerspective(float fovy, float aspect, float near, float far) {
		Matrix.perspectiveM(elements, 0, fovy, aspect, near, far);
		return this;
	}

	public Matrix4 setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
							 float upX, float upY, float upZ) {
		Matrix.setLookAtM(elements, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
		return this;
	}

	public Matrix4 setOrtho(float left, float right, float bottom, float top, float near, float far) {
		Matrix.orthoM(elements, 0, left, right, bottom, top, near, far);
		return this;
	}

	/** Inverts in place; a singular matrix stays as it was and false is returned. */
	public boolean invert() {
		if (!Matrix.invertM(temp, 0, elements, 0))
			return false;
		System.arraycopy(temp, 0, elements, 0, 16);
		return true;
	}

	/**
	 * Returns a new array M * v. A 4-vector gives the full homogeneous result; a 3-vector is taken
	 * as a direction (w = 0) and gives 3 values.
	 */
	public float[] multiplyVector(float[] v) {
		float[] in = new float[]{v[0], v[1], v[2], v.length > 3 ? v[3] : 0};
		float[] out = new float[4];
		Matrix.multiplyMV(out, 0, elements, 0, in, 0);
		if (v.length > 3)
			return out;
		return new float[]{out[0], out[1], out[2]};
	}

	/** Transforms p as a point (w = 1) in place and returns p. */
	public Geo3DPoint multiplyGeo3DPointSelf(Geo3DPoint p) {
		float[] m = elements;
		double x = m[0] * p.x + m[4] * p.y + m[8] * p.z + m[12];
		double y = m[1] * p.x + m[5] * p.y + m[9] * p.z + m[13];
		double z = m[2] * p.x + m[6] * p.y + m[10] * p.z + m[14];
		p.x = x;
		p.y = y;
		p.z = z;
		return p;
	}
}
