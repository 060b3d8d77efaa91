package dorlavex.gles;

import dorlavex.common.CFileLoader;
import dorlavex.common.Utility;

/**
 * The GL thread's part of a frame for tests. Robolectric's GLSurfaceView never gets a surface, so
 * its GL thread waits and never draws; this runs what onDrawFrame does before drawing (file loader
 * callbacks, GL-thread messages, the layers' thread callbacks) on the calling thread, with a device
 * that, like one without a GPU, is never initialised, so nothing is drawn.
 */
public final class GLThreadForTest {
    private GLThreadForTest() {
    }

    public static void frame(GLViewer viewer) {
        if (viewer.Device == null) {
            // What Init does before Device.Init, which needs a GL context.
            viewer.Device = new DEVICE(viewer);
            viewer.Device.ThreadId = Utility.GetCurrentThreadId();
            viewer.FileLoader = CFileLoader.GetInstance();
        }
        viewer.onDrawFrame();
    }
}
