/*
 * Framebuffer storage kinds: three color element types and a depth variant.
 */
package dorlavex.gles;

public enum ENUM_FRAMEBUFFER_TYPE {
	UNSIGNED_BYTE,
	FLOAT,
	UNSIGNED_INT,
	DEPTH
}
