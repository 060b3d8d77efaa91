package dorlavex.gles;

/**
 * 選取資料輸出類別
 */
public final class ENUM_SELECT_OUTPUT {
	/**
	 * 索引
	 */
	public final static int INDEX = 0;
	/**
	 * 指定圖層
	 */
	public final static int LAYER = 1;
}
