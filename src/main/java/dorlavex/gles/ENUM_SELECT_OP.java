package dorlavex.gles;

/**
 * 選取資料類別
 */
public final class ENUM_SELECT_OP {
	/**
	 * 無
	 */
	public final static int NONE = 0;
	/**
	 * 物件ID
	 */
	public final static int ID = 1;
	/**
	 * 紋理X
	 */
	public final static int TP_X = 2;
	/**
	 * 紋理Y
	 */
	public final static int TP_Y = 3;
	/**
	 * 自訂變數
	 */
	public final static int UNIFORM = 4;
}
