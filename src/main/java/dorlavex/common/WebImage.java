/*
 * Fetches an image by URL through a CFileLoader and reports the resulting RawBitmap or an error to
 * the public Listen callback. SetUrl starts the load.
 */
package dorlavex.common;

public class WebImage
{

    public interface LoadImageListen
    {
        void onLoad(RawBitmap image);

        void onError();
    }

    /**
     * Read when the loader calls back, not when SetUrl runs; if still null then, the result is
     * dropped without notice.
     */
    public LoadImageListen Listen = null;
    private CFileLoader FileLoader = null;

    public WebImage()
    {
        // Without an argument the shared instance from CFileLoader.GetInstance is used.
        FileLoader = CFileLoader.GetInstance();
    }

    public WebImage(CFileLoader FileLoader)
    {
        this.FileLoader = FileLoader;
    }

    public void SetUrl(String Url)
    {
        FileLoader.GetData(true, Url, CFileLoader.FILELOADER_DATA.RAW_IMAGE_RGB, new CFileLoader.CFileLoaderCallback()
        {

            @Override
            public void FileLoader_Callback(Object Data, Object Obj)
            {
                if (WebImage.this.Listen != null)
                {
                    // The loader's Data is cast to RawBitmap, and a null result is reported
                    // through onError rather than onLoad.
                    RawBitmap rawBitmap = (RawBitmap)Data;

                    if (rawBitmap != null)
                    {
                        WebImage.this.Listen.onLoad(rawBitmap);
                    }
                    else
                    {
                        WebImage.this.Listen.onError();
                    }
                }
            }

        }, null, false);
    }
}
