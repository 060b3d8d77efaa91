package dorlavex.terrain3d;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Session;

/**
 * Tells the AR session the display's rotation and the GL viewport size, so its camera picture and
 * projection match the screen. Either changes when the surface is resized or the display turns.
 */
class DisplayRotationHelper implements DisplayManager.DisplayListener
{
    private final Context context;
    private final Display display;
    private boolean viewportChanged = false;
    private int viewportWidth;
    private int viewportHeight;

    DisplayRotationHelper(Context context)
    {
        this.context = context;
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Listens for display changes while the view is resumed; call on the UI thread.
     */
    void onResume()
    {
        ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(this, null);
    }

    void onPause()
    {
        ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(this);
    }

    void onSurfaceChanged(int width, int height)
    {
        viewportWidth = width;
        viewportHeight = height;
        viewportChanged = true;
    }

    /**
     * Passes rotation and size on once after each change; call on the GL thread before the
     * session's update.
     */
    void updateSessionIfNeeded(Session session)
    {
        if (viewportChanged)
        {
            session.setDisplayGeometry(display.getRotation(), viewportWidth, viewportHeight);
            viewportChanged = false;
        }
    }

    @Override
    public void onDisplayAdded(int displayId)
    {
    }

    @Override
    public void onDisplayRemoved(int displayId)
    {
    }

    @Override
    public void onDisplayChanged(int displayId)
    {
        viewportChanged = true;
    }
}
