package dorlavex.gles;

/**
 * 圖層類別資料
 */
public final class ENUM_LAYERTYPE {
	/**
	 * 一般圖層
	 */
	public final static int NORMAL_LAYER = 1;
	/**
	 * 自訂圖層
	 */
	public final static int CUSTOM_LAYER = 2;
	/**
	 * 地形圖層
	 */
	public final static int TERRAIN_LAYER = 3;
	/**
	 * 地形圖層-深度合成階段
	 */
	public final static int TERRAIN_LAYER_DEPTH = 4;
}
