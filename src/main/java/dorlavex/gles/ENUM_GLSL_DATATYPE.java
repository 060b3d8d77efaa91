/*
 * Turns the GLES20 codes for GLSL variable types and for plain data types into one Java enum that
 * callers can switch on. Scalar GLSL float and int variables report GL_FLOAT and GL_INT, so they
 * share FLOAT and INT with the data types.
 */
package dorlavex.gles;

import android.opengl.GLES20;

public enum ENUM_GLSL_DATATYPE {
	UNKNOW,
	FLOAT_VEC2,
	FLOAT_VEC3,
	FLOAT_VEC4,
	INT_VEC2,
	INT_VEC3,
	INT_VEC4,
	BOOL ,
	BOOL_VEC2 ,
	BOOL_VEC3 ,
	BOOL_VEC4 ,
	FLOAT_MAT2 ,
	FLOAT_MAT3 ,
	FLOAT_MAT4 ,
	SAMPLER_2D ,
	SAMPLER_CUBE ,

	BYTE ,
	UNSIGNED_BYTE ,
	SHORT ,
	UNSIGNED_SHORT ,
	INT ,
	UNSIGNED_INT ,
	FLOAT ;

	/**
	 * Translates a GL type constant with a single switch; for example, GLES20.GL_FLOAT_MAT4 gives
	 * FLOAT_MAT4.
	 */
	public static ENUM_GLSL_DATATYPE ValueOf(int Type) {
		switch (Type) {
			case GLES20.GL_FLOAT_VEC2:
				return FLOAT_VEC2;
			case GLES20.GL_FLOAT_VEC3:
				return FLOAT_VEC3;
			case GLES20.GL_FLOAT_VEC4:
				return FLOAT_VEC4;
			case GLES20.GL_INT_VEC2:
				return INT_VEC2;
			case GLES20.GL_INT_VEC3:
				return INT_VEC3;
			case GLES20.GL_INT_VEC4:
				return INT_VEC4;
			case GLES20.GL_BOOL:
				return BOOL;
			case GLES20.GL_BOOL_VEC2:
				return BOOL_VEC2;
			case GLES20.GL_BOOL_VEC3:
				return BOOL_VEC3;
			case GLES20.GL_BOOL_VEC4:
				return BOOL_VEC4;
			case GLES20.GL_FLOAT_MAT2:
				return FLOAT_MAT2;
			case GLES20.GL_FLOAT_MAT3:
				return FLOAT_MAT3;
			case GLES20.GL_FLOAT_MAT4:
				return FLOAT_MAT4;
			case GLES20.GL_SAMPLER_2D:
				return SAMPLER_2D;
			case GLES20.GL_SAMPLER_CUBE:
				return SAMPLER_CUBE;

			case GLES20.GL_BYTE:
				return BYTE ;
			case GLES20.GL_UNSIGNED_BYTE:
				return UNSIGNED_BYTE ;
			case GLES20.GL_SHORT:
				return SHORT ;
			case GLES20.GL_UNSIGNED_SHORT:
				return UNSIGNED_SHORT ;
			case GLES20.GL_INT:
				return INT ;
			case GLES20.GL_UNSIGNED_INT:
				return UNSIGNED_INT ;
			case GLES20.GL_FLOAT:
				return FLOAT ;
			// Unlisted codes, such as GLES30 sampler types, return UNKNOW rather than throwing.
			default:
				return UNKNOW;
		}
	}
}
