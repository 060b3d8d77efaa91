package dorlavex.geometry;

/**
 * GeoException
 */
public class GeoException extends Exception {
    /**
     * 坐標數目不足
     */
    static String COOR_NOT_ENOUGH = "坐標數目不足";
    /**
     * 格式錯誤
     */
    static String FORMAT_ERROR = "格式錯誤";
    /**
     * 找不到必要的鍵
     */
    static String NOT_FIND_KEY = "找不到必要的鍵: ";

    /**
     * Creates a new GeoException with the given detail message.
     */
    GeoException(String Message) {
        // Package-private, so code outside dorlavex.geometry can catch this checked exception but
        // not construct it.
        super(Message);
    }
}
