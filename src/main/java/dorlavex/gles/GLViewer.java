/*
 * A GLSurfaceView base that asks for a GLES 3 or 2 context, builds a DEVICE when the surface is
 * created and drives subclass hooks from the GL thread. Each frame, onDrawFrame runs file-loader
 * callbacks first, then drains messages other threads queued with SendToOpenGLThreadMsg, then
 * calls Callback on every registered CThread, and only then calls OnPaint once the device reports
 * it is initialised. Touch input is reduced to at most two tracked pointers and passed to the
 * OnMouse hooks. ThreadMap and the message buffer are each locked on their own monitor because
 * they are shared between threads.
 */
package dorlavex.gles;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import dorlavex.common.CFileLoader;
import dorlavex.common.CThread;
import dorlavex.serialize.VarStruct;

public abstract class GLViewer extends GLSurfaceView implements CThread.ThreadListen {
    //region Declaration
    private static final int INVALID_ID = -1;

    /**
     * Filled by any thread and drained and cleared on the GL thread in CallOpenGLThreadMsg; every
     * access holds this list's monitor.
     */
    protected ArrayList<MSG> ChangeToOpenGLThreadBuffer = new ArrayList<>();

    protected GLRenderer Renderer = null;
    /**
     * Null until the surface is created and Init runs; GetDevice, onDrawFrame and the
     * FileLoader_GetData methods use it without a check, so they need Init to have run, while IsOk
     * handles null.
     */
    protected DEVICE Device = null;
    protected CFileLoader FileLoader;

    /**
     * Key and value are the same CThread, so the map acts as a set of live threads: Thread_Init
     * adds, Thread_DeInit removes, and onDrawFrame walks it every frame.
     */
    private HashMap<CThread, CThread> ThreadMap = new HashMap<>();

    /**
     * These store pointer ids, which stay fixed for a finger, not indices, which can change
     * between events; INVALID_ID means no finger is tracked in that slot.
     */
    private int FirstPointerId = INVALID_ID;
    private int SecondaryPointerId = INVALID_ID;


    //endregion

    //region Constructor

    public GLViewer(Context context) {
        super(context);
        // Starts at GLES 2 and is raised to 3 only when hasGLES30 reports support.
        int Version = 2;

        // Check GLES3.0 or GLES2.0
        if (hasGLES30(context))
            Version = 3;

        // Create an OpenGL ES 3.0 or 2.0 context
        setEGLContextClientVersion(Version);

        // R8 G8 B8 A0 D24 S8
        setEGLConfigChooser(8, 8, 8, 0, 24, 8);

        // Asks GLSurfaceView to keep the EGL context across onPause so GL objects can survive; the
        // platform may still drop it, in which case onSurfaceCreated runs Init again.
        setPreserveEGLContextOnPause(true);

        // setRenderer must come after setEGLContextClientVersion and the config chooser, as
        // GLSurfaceView requires; it also starts the GL thread that calls the renderer.
        Renderer = new GLRenderer(this);
        setRenderer(Renderer);

        Utility.EnableAlert(context);

        CFileLoader.SetContextForVolley(context);
    }

    public GLViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the other constructor, this one requests version 3 without calling hasGLES30,
        // keeps the default config chooser and does not call Utility.EnableAlert.
        setEGLContextClientVersion(3);

        setPreserveEGLContextOnPause(true);

        Renderer = new GLRenderer(this);
        setRenderer(Renderer);

        CFileLoader.SetContextForVolley(context);
    }

    //endregion

    //region GLViewerThreadMsgListen
    public interface GLViewerThreadMsgListen {

        /**
         * Called on the GL thread for a queued message that named this listener.
         */
        public void GLViewer_ThreadMsg(int What, Object wParam, Object lParam);
    }
    //endregion

    //region ThreadListen

    final public void Thread_Init(CThread pThread) {
        // Locked so that registration cannot interleave with the per-frame loop in onDrawFrame,
        // which holds the same monitor.
        synchronized (ThreadMap) {
            try {
                ThreadMap.put(pThread, pThread);

            } catch (Exception e) {
            }

        }
    }

    final public void Thread_DeInit(CThread pThread) {
        synchronized (ThreadMap) {
            try {
                ThreadMap.remove(pThread);

            } catch (Exception e) {
            }

        }

    }

    //endregion

    //region MSG
    protected class MSG {
        /**
         * What, wParam and lParam are passed through unchanged to the handler; pListen chooses the
         * handler, and null routes to ThreadMsg.
         */
        public int What;
        public Object wParam;
        public Object lParam;
        public GLViewerThreadMsgListen pListen;


        public MSG(int What, Object wParam, Object lParam, GLViewerThreadMsgListen pListen) {
            this.What = What;
            this.wParam = wParam;
            this.lParam = lParam;
            this.pListen = pListen;
        }


    }
    //endregion

    //region Renderer

    class GLRenderer implements GLSurfaceView.Renderer {
        GLViewer Viewer = null;

        public GLRenderer(GLViewer Viewer) {

            this.Viewer = Viewer;
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // Runs on the GL thread whenever a surface and context are created, so Device and
            // FileLoader are rebuilt each time.
            Viewer.Init();

        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            // Called on the GL thread with the new surface size in pixels, after onSurfaceCreated
            // and again on each resize.
            Viewer.OnSize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 unused) {

            Viewer.onDrawFrame();
        }

    }
    //endregion

    //region Override GLViewer

    protected void ThreadMsg(int What, Object wParam, Object lParam) {
        // The default throws, so a subclass that posts messages without a listener must override
        // this.
        throw new RuntimeException("GLViewer.ThreadMsg not implement !");
    }

    protected void Initialize() {
    }


    /**
     * draw on every frames.
     */
    protected abstract void OnPaint();

    protected void InitFailure() {

    }


    protected void OnSize(int cx, int cy) {
    }


    protected boolean OnMouseDown(int ID, int x, int y) {
        return false;
    }

    protected boolean OnMouseMove(int ID, int x, int y) {
        return false;
    }

    protected boolean OnMouseMove(int x1, int y1, int x2, int y2) {
        return false;
    }

    protected boolean OnMouseUp(int ID, int x, int y) {
        return false;
    }

    protected boolean OnMouseOutside(int ID, int x, int y) {
        return false;
    }

    protected boolean OnMouseCancel(int ID, int x, int y) {
        return false;
    }

    //endregion

    //region OnDrawFrame

    /**
     * android call back on every frames
     */
    protected final void onDrawFrame() {
        long start = android.os.SystemClock.uptimeMillis();

        //File callback
        FileLoader.Callback(true);

        // Use OpenGL Thread to Run Function
        CallOpenGLThreadMsg();

        // Each registered CThread's Callback runs here on the GL thread with ThreadMap locked, so
        // other threads that try to register or remove a thread wait until the loop ends.
        synchronized (ThreadMap) {
            if (ThreadMap.size() > 0) {
                for (Map.Entry<CThread, CThread> m : ThreadMap.entrySet()) {
                    m.getValue().Callback();
                }


            }
        }


        long dtms = android.os.SystemClock.uptimeMillis() - start;
        // Drawing waits until Device has initialised; an exception from OnPaint is shown as an
        // alert and the frame ends, instead of the exception escaping onto the render thread.
        if (Device.IsInit()) {
            try {
                OnPaint();
            } catch (Exception ex) {
                dorlavex.common.Utility.alert("draw", ex.getMessage());
            }
        }
    }

    //endregion

    //region Init

    final protected void Init() {
        // A new DEVICE is made on each surface creation, replacing any earlier one.
        Device = new DEVICE(this);
        Context context = getContext();
        FileLoader = CFileLoader.GetInstance();
        // Initialize runs only when Device.Init succeeds; otherwise InitFailure is called instead.
        if (Device.Init(context)) {
            try {
                Initialize();
            } catch (Exception ex) {
                dorlavex.common.Utility.alert("init", ex.getMessage());
            }
        } else {
            InitFailure();

        }

    }
    //endregion

    //region Method

    /**
     * Request to refresh the display.
     */
    final public void Invalidate() {
        // The render mode is not changed here, so GLSurfaceView keeps its default of continuous
        // drawing and this call only matters if a subclass switches to RENDERMODE_WHEN_DIRTY.
        requestRender();
    }

    /**
     * Get this OpenGL Device
     *
     * @return OpenGL Device
     */
    final public DEVICE GetDevice() {
        return Device;
    }

    /**
     * Check the Device is OK?
     *
     * @return True/False
     */
    final public boolean IsOk() {
        return (Device != null) ? Device.IsInit() : false;
    }
    //endregion

    //region Static Method

    /**
     * Check the Device can support GLES2.0
     */
    final public static boolean hasGLES20(Context mContext) {
        android.app.ActivityManager am = (android.app.ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        android.content.pm.ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x20000 is 2.0.
        return (info.reqGlEsVersion >= 0x20000);
    }

    final public static boolean hasGLES30(Context mContext) {
        android.app.ActivityManager am = (android.app.ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        android.content.pm.ConfigurationInfo info = am.getDeviceConfigurationInfo();
        double Ver = Double.parseDouble(info.getGlEsVersion());
        // Same test as hasGLES20, with 0x30000 standing for 3.0.
        return (info.reqGlEsVersion >= 0x30000);
    }

    //endregion

    //region Thread Method
    final public void SendToOpenGLThreadMsg(int What, Object wParam, Object lParam, GLViewerThreadMsgListen pListen) {
        // Safe to call from any thread; the message is handled on the GL thread during the next
        // onDrawFrame, in the order posted.
        synchronized (ChangeToOpenGLThreadBuffer) {
            ChangeToOpenGLThreadBuffer.add(new MSG(What, wParam, lParam, pListen));
        }
    }

    final protected void CallOpenGLThreadMsg() {
        synchronized (ChangeToOpenGLThreadBuffer) {
            if (ChangeToOpenGLThreadBuffer.size() > 0) {
                // size() is read again on every pass, so a message posted by a handler during this
                // loop (same thread, reentrant lock) is handled in the same pass. Other threads
                // block on the lock until the whole drain and clear finish.
                for (int i = 0; i < ChangeToOpenGLThreadBuffer.size(); i++) {
                    MSG e = ChangeToOpenGLThreadBuffer.get(i);
                    if (e.pListen != null)
                        e.pListen.GLViewer_ThreadMsg(e.What, e.wParam, e.lParam);
                    else
                        ThreadMsg(e.What, e.wParam, e.lParam);
                }
                // Cleared only after every handler has run, so a handler that throws leaves the
                // whole batch queued and it is handled again on the next frame.
                ChangeToOpenGLThreadBuffer.clear();
            }
        }
    }

    //endregion

    //region FileLoader Method
    final public int FileLoader_GetData(String[] Urls, CFileLoader.FILELOADER_DATA[] Types, CFileLoader.CFileLoaderCallback Callback, Object Obj, boolean AdjustTextureTo2N) {
        // Each overload tags the request with the device's thread id and forwards to the shared
        // loader, so Init must already have set Device and FileLoader.
        return FileLoader.GetData(Device.GetDeviceThreadId(), Urls, Types, Callback, Obj, AdjustTextureTo2N);

    }

    final public int FileLoader_GetData(ArrayList<String> Urls, ArrayList<CFileLoader.FILELOADER_DATA> Types, CFileLoader.CFileLoaderCallback Callback, Object Obj, boolean AdjustTextureTo2N) {
        return FileLoader.GetData(Device.GetDeviceThreadId(), Urls, Types, Callback, Obj, AdjustTextureTo2N);
    }

    final public int FileLoader_GetData(String Url, CFileLoader.FILELOADER_DATA Type, CFileLoader.CFileLoaderCallback Callback, Object Obj, boolean AdjustTextureTo2N) {
        return FileLoader.GetData(Device.GetDeviceThreadId(), Url, Type, Callback, Obj, AdjustTextureTo2N);
    }

    final public int FileLoader_GetData(String Url, CFileLoader.FILELOADER_DATA Type, CFileLoader.CFileLoaderCallback Callback, Object Obj, boolean AdjustTextureTo2N, VarStruct PostData) {
        return FileLoader.GetData(Device.GetDeviceThreadId(), Url, Type, Callback, Obj, AdjustTextureTo2N, PostData);
    }

    final public boolean FileLoader_Abort(int CmdId) {
        return FileLoader.Abort(CmdId);
    }


    //endregion

    //region New Thread
    final public CThread NewThread(CThread.ThreadCallback thread, CThread.ThreadCallback callback) {
        // If Init fails, the thread is de-initialised and null is returned, so callers must check
        // for null.
        CThread Thread = new CThread(this);
        if (!Thread.Init(thread, callback, false)) {
            Thread.DeInit();
            Thread = null;
        }
        return Thread;
    }
    //endregion

    //region Get Method

    final public Rect GetClientRect() {
        // Uses the view's own coordinates, with its origin at 0,0 and the view's current pixel
        // size.
        return new Rect(0, 0, getWidth(), getHeight());

    }

    //endregion

    //region Touch Event

    final public boolean onTouchEvent(android.view.MotionEvent event) {

        // Tracks at most two fingers by id. The hooks receive a pointer index, not the id, and a
        // third finger going down is handled as a move.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {

                // For ACTION_DOWN the action index is 0, so the first finger always reports index
                // 0.
                int pointerIndex = event.getActionIndex();
                FirstPointerId = event.getPointerId(pointerIndex);
                int x = (int) MotionEventCompat.getX(event, pointerIndex);
                int y = (int) MotionEventCompat.getY(event, pointerIndex);

                return OnMouseDown(pointerIndex, x, y);
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Both ACTION_UP and ACTION_POINTER_UP end tracking of both fingers: lifting any
                // finger reports OnMouseUp for each tracked pointer and then resets both ids. For
                // example, lifting only the second of two fingers still reports the first as up.
                if (FirstPointerId != INVALID_ID) {
                    int pointerIndex = event.findPointerIndex(FirstPointerId);
                    int x = (int) MotionEventCompat.getX(event, pointerIndex);
                    int y = (int) MotionEventCompat.getY(event, pointerIndex);

                    OnMouseUp(pointerIndex, x, y);
                }
                if (SecondaryPointerId != INVALID_ID) {

                    int pointerIndex = MotionEventCompat.findPointerIndex(event, SecondaryPointerId);
                    int x = (int) MotionEventCompat.getX(event, pointerIndex);
                    int y = (int) MotionEventCompat.getY(event, pointerIndex);
                    OnMouseUp(pointerIndex, x, y);
                }
                FirstPointerId = INVALID_ID;
                SecondaryPointerId = INVALID_ID;
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // With a second finger already tracked, control falls through into ACTION_MOVE
                // because this case has no break.
                if (SecondaryPointerId == INVALID_ID) {
                    int pointerIndex = event.getActionIndex();
                    SecondaryPointerId = event.getPointerId(pointerIndex);
                    int x = (int) event.getX(pointerIndex);
                    int y = (int) event.getY(pointerIndex);

                    return OnMouseDown(pointerIndex, x, y);
                }
            }
            // Further pointers are handled as a move
            case MotionEvent.ACTION_MOVE: {

                // INVALID_ID (-1) also serves as "not found", matching what findPointerIndex
                // returns for an unknown id.
                int PointerIndex_0 = INVALID_ID;
                int PointerIndex_1 = INVALID_ID;

                if (FirstPointerId != INVALID_ID && SecondaryPointerId != INVALID_ID) {
                    PointerIndex_0 = event.findPointerIndex(FirstPointerId);
                    PointerIndex_1 = MotionEventCompat.findPointerIndex(event, SecondaryPointerId);
                } else if (FirstPointerId != INVALID_ID)
                    PointerIndex_0 = event.findPointerIndex(FirstPointerId);

                else if (SecondaryPointerId != INVALID_ID)
                    PointerIndex_0 = MotionEventCompat.findPointerIndex(event, SecondaryPointerId);


                // When both tracked fingers are present, the four-argument OnMouseMove is used;
                // with one, the single-point overload gets that pointer's index.
                if (PointerIndex_0 >= 0 && PointerIndex_1 >= 0) {
                    int x1 = (int) MotionEventCompat.getX(event, PointerIndex_0);
                    int y1 = (int) MotionEventCompat.getY(event, PointerIndex_0);
                    int x2 = (int) MotionEventCompat.getX(event, PointerIndex_1);
                    int y2 = (int) MotionEventCompat.getY(event, PointerIndex_1);

                    return OnMouseMove(x1, y1, x2, y2);

                } else if (PointerIndex_0 >= 0) {
                    int x = (int) MotionEventCompat.getX(event, PointerIndex_0);
                    int y = (int) MotionEventCompat.getY(event, PointerIndex_0);

                    return OnMouseMove(PointerIndex_0, x, y);

                }

            }
            // Reached when no tracked pointer is found in the event, so it goes to the superclass
            // handler.
            break;
            case MotionEvent.ACTION_CANCEL: {

                // Cancels the second finger first and the first finger last; only the first
                // finger's OnMouseCancel result is returned.
                if (SecondaryPointerId != INVALID_ID) {
                    int pointerIndex = MotionEventCompat.findPointerIndex(event, SecondaryPointerId);
                    int x = (int) MotionEventCompat.getX(event, pointerIndex);
                    int y = (int) MotionEventCompat.getY(event, pointerIndex);
                    SecondaryPointerId = INVALID_ID;
                    OnMouseCancel(pointerIndex, x, y);
                }
                if (FirstPointerId != INVALID_ID) {
                    int pointerIndex = event.findPointerIndex(FirstPointerId);
                    int x = (int) MotionEventCompat.getX(event, pointerIndex);
                    int y = (int) MotionEventCompat.getY(event, pointerIndex);
                    FirstPointerId = INVALID_ID;
                    return OnMouseCancel(pointerIndex, x, y);
                }
            }
            break;
            case MotionEvent.ACTION_OUTSIDE: {
                // Only the first finger is reported for an outside touch; with no finger tracked,
                // the event goes to the superclass.
                if (FirstPointerId != INVALID_ID) {
                    int pointerIndex = event.findPointerIndex(FirstPointerId);
                    int x = (int) MotionEventCompat.getX(event, pointerIndex);
                    int y = (int) MotionEventCompat.getY(event, pointerIndex);

                    return OnMouseOutside(pointerIndex, x, y);
                }
            }
            break;
        }
        // Events that are not handled above get GLSurfaceView's default touch handling.
        return super.onTouchEvent(event);

    }

    //endregion

}
