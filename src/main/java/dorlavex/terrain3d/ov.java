package dorlavex.terrain3d;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import dorlavex.adjustment.CAdjustmentCondition;
import dorlavex.adjustment.CErrorAnalysis;
import dorlavex.adjustment.CPointAdjustmentCondition;
import dorlavex.adjustment.CSevenParamTransferEngine;
import dorlavex.common.CFileLoader;
import dorlavex.common.CGPSHelper;
import dorlavex.common.CSensorHelper;
import dorlavex.common.EPSGEngine;
import dorlavex.geometry.GeoBoundary;
import dorlavex.geometry.GeoPoint;
import dorlavex.geometry.GeoPolygonSet;
import dorlavex.geometry.GeoPolyline;
import dorlavex.geometry3d.Geo3DPoint;
import dorlavex.geometry3d.Geo3DPolyline;
import dorlavex.gles.GLCOLOR;
import dorlavex.serialize.VarStruct;
import dorlavex.terrain3d.independent_rendering.BackgroundRenderer;
import dorlavex.terrain3d.independent_rendering.ObjectRenderer;
import dorlavex.terrain3d.independent_rendering.PlaneRenderer;
import dorlavex.terrain3d.independent_rendering.ShaderUtil;

/**
 * Serves only as a namespace for the nested public API types; the private constructor means no
 * instance is made outside the class.
 */
public class ov
{
    private ov()
    {
    }

    /**
     * Holder for network settings; getInstance creates the single instance on its first call and
     * returns that same object on every later call.
     */
    public static class NetworkManager
    {
        private NetworkManager()
        {
        }

        private static NetworkManager instance = null;

        public static NetworkManager getInstance()
        {
            if (instance == null)
            {
                instance = new NetworkManager();
            }
            return instance;
        }

        /**
         * The setting goes into CFileLoader's static retry policy, so it applies to loading in
         * general rather than to this instance.
         */
        public void setRequestRetryPolicy(int timeout_ms, int retries_count)
        {
            CFileLoader.SetRetryPolicy(timeout_ms, retries_count);
        }
    }

    /**
     * Public view class: most members read or write fields and methods of the inherited
     * TerrainEngine. It also owns the ARCore session and display rotation helper that an
     * ARHelper_ArCore borrows, and it passes itself as the CTerrainViewListen when opening
     * terrain.
     */
    public static class TerrainView extends CTerrainView implements CTerrainViewListen
    {
        /**
         * getTerrainDrawSetting casts the engine's stored setting to this class, so that getter
         * works only when the stored object is one of these.
         */
        public static class DrawSetting extends CTerrainLayer.DrawSetting
        {
        }

        /**
         * Kept for the ARCore calls in onResume, which cast it to Activity, so the view needs an
         * Activity context whenever an ARHelper_ArCore is installed.
         */
        Context mContext;

        public TerrainView(Context context)
        {
            super(context);
            mContext = context;
        }

        public TerrainView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            mContext = context;
        }

        /**
         * The engine's listener callbacks are accepted and ignored; these empty bodies exist to
         * satisfy CTerrainViewListen.
         */
        @Override
        public void TerrainView_MoveFun_Stop()
        {
        }

        @Override
        public void TerrainView_CameraPosChanged(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up)
        {

        }

        public boolean openTerrain(String ip, int port, String terrainLayerName, OpenTerranViewListener callback)
        {
            return openTerrain(ip, port, terrainLayerName, callback, null);
        }

        /**
         * Starts opening through the inherited Open with this view as listener; the returned flag
         * is Open's immediate result, and the real outcome arrives later in OpenCompleted. On
         * success the engine layer is wrapped in a new TerrainLayer bound to this view; on failure
         * the callback gets false and null. The callback is invoked without a null check, so it
         * must not be null.
         */
        public boolean openTerrain(String ip, int port, String terrainLayerName, OpenTerranViewListener callback, VarStruct layerSetting)
        {
            // Captured so the anonymous callback can hand this view to the wrapper's constructor.
            final TerrainView view = this;
            boolean Rtn = Open(ip, port, terrainLayerName, this, new OpenCompletedCallback()
            {
                @Override
                public void OpenCompleted(CLayerInterface Layer, boolean Succeeded)
                {
                    if (Succeeded)
                    {
                        TerrainLayer terrainView = new TerrainLayer(view);
                        terrainView.setLayer(Layer);
                        callback.Open(true, terrainView);
                    } else
                    {
                        callback.Open(false, null);
                    }
                }
            }, layerSetting);
            return Rtn;
        }


        public void close()
        {
            Close();
        }

        public boolean isOpen()
        {
            return IsOpen();
        }


        public void addAcute3DLayer(String ip, int port, String layerName, AddLayerListener callback)
        {
            addAcute3DLayer(ip, port, layerName, callback, null);
        }

        /**
         * Does nothing while no terrain is open, and the callback is then never invoked. Otherwise
         * the engine adds the layer asynchronously; on success it is wrapped in an Acute3DLayer,
         * and the callback, if given, receives true with the wrapper or false with null.
         */
        public void addAcute3DLayer(String ip, int port, String layerName, AddLayerListener callback, VarStruct extraSetting)
        {
            if (isOpen())
            {
                final TerrainView view = this;
                TerrainEngine.AddAcute3DLayer(ip, port, layerName, new OpenCompletedCallback()
                {
                    @Override
                    public void OpenCompleted(CLayerInterface Layer, boolean Succeeded)
                    {
                        Layer ovLayer = null;
                        if (Succeeded)
                        {
                            ovLayer = new Acute3DLayer(view);
                            ovLayer.setLayer(Layer);
                        }
                        if (callback != null)
                        {
                            callback.AddLayer(ovLayer != null, ovLayer);
                        }
                    }
                }, extraSetting);
            }
        }

        public void addPipelineLayer(String ip, int port, String layerName, AddLayerListener callback)
        {
            addPipelineLayer(ip, port, layerName, callback, null);
        }

        /**
         * Same flow as addAcute3DLayer, but through AddPipelineLayer and with a PipelineLayer
         * wrapper, whose methods cast to CPipelineLayer.
         */
        public void addPipelineLayer(String ip, int port, String layerName, AddLayerListener callback, VarStruct extraSetting)
        {
            if (isOpen())
            {
                final TerrainView view = this;
                TerrainEngine.AddPipelineLayer(ip, port, layerName, new OpenCompletedCallback()
                {
                    @Override
                    public void OpenCompleted(CLayerInterface Layer, boolean Succeeded)
                    {
                        Layer ovLayer = null;
                        if (Succeeded)
                        {
                            ovLayer = new PipelineLayer(view);
                            ovLayer.setLayer(Layer);
                        }
                        if (callback != null)
                        {
                            callback.AddLayer(ovLayer != null, ovLayer);
                        }
                    }
                }, extraSetting);
            }
        }

        public void addModelSetLayer(String ip, int port, String layerName, AddLayerListener callback)
        {
            addModelSetLayer(ip, port, layerName, callback, null);
        }

        /**
         * Model sets are added through AddCityMesh2Layer and wrapped as ModelSetLayer, the same
         * pairing getLayers uses for CCityMesh2Layer.
         */
        public void addModelSetLayer(String ip, int port, String layerName, AddLayerListener callback, VarStruct extraSetting)
        {
            if (isOpen())
            {
                final TerrainView view = this;
                TerrainEngine.AddCityMesh2Layer(ip, port, layerName, new OpenCompletedCallback()
                {
                    @Override
                    public void OpenCompleted(CLayerInterface Layer, boolean Succeeded)
                    {
                        Layer ovLayer = null;
                        if (Succeeded)
                        {
                            ovLayer = new ModelSetLayer(view);
                            ovLayer.setLayer(Layer);
                        }
                        if (callback != null)
                        {
                            callback.AddLayer(ovLayer != null, ovLayer);
                        }
                    }
                }, extraSetting);
            }
        }

        public void setBaseLayer(VarStruct setting)
        {
            TerrainEngine.SetBaseLayer(setting);
        }

        public void addTerrainWMTSOverlay(VarStruct setting, int index, TerrainLayer.UpdateListen listen)
        {
            TerrainEngine.AddWMTSOverlayLayer(setting, index, listen);
        }

        /**
         * Unlike the network-backed layers, this adds the layer synchronously, has no isOpen
         * check, and returns the new wrapper directly.
         */
        public CustomLayer addCustomLayer(String layerName)
        {
            CCustomLayer layer = TerrainEngine.AddCustomLayer(layerName);
            CustomLayer customLayer = new CustomLayer(this);
            customLayer.setLayer(layer);
            return customLayer;
        }

        /**
         * Returns false for a null wrapper; otherwise the engine decides by the wrapped mLayer,
         * since the view keeps no record of the wrappers it hands out.
         */
        public boolean removeLayer(Layer layer)
        {
            if (layer != null)
            {
                return TerrainEngine.RemoveLayer(layer.mLayer);
            }
            return false;
        }

        public void removeTerrainOverlay(Object obj)
        {
            TerrainEngine.TerrainLayer.RemoveOverlay(obj);
        }

        public boolean moveTerrainOverlay(Object oldIndex, Object newIndex)
        {
            return TerrainEngine.TerrainLayer.MoveOverlay(oldIndex, newIndex);
        }

        public boolean swapTerrainOverlay(Object firstIndex, Object secondIndex)
        {
            return TerrainEngine.TerrainLayer.SwapOverlay(firstIndex, secondIndex);
        }

        /**
         * Builds new wrappers on every call, choosing the wrapper class from each engine layer's
         * runtime type; anything that is not a pipeline, CityMesh2 or Acute3D layer becomes a
         * plain Layer. Two calls therefore return different wrapper objects for the same engine
         * layer.
         */
        public Layer[] getLayers()
        {
            List<CLayerInterface> Layers = TerrainEngine.GetLayers();
            List<Layer> Rtn = new ArrayList<>();
            for (CLayerInterface layer : Layers)
            {
                // The checks run in this order, so an engine class that extends more than one of
                // these types would get the first matching wrapper.
                if (layer instanceof CPipelineLayer)
                {
                    PipelineLayer ovLayer = new PipelineLayer(this);
                    ovLayer.setLayer(layer);
                    Rtn.add(ovLayer);
                } else if (layer instanceof CCityMesh2Layer)
                {
                    ModelSetLayer ovLayer = new ModelSetLayer(this);
                    ovLayer.setLayer(layer);
                    Rtn.add(ovLayer);
                } else if (layer instanceof CAcute3DLayer)
                {
                    Acute3DLayer ovLayer = new Acute3DLayer(this);
                    ovLayer.setLayer(layer);
                    Rtn.add(ovLayer);
                } else
                {
                    Layer ovLayer = new Layer(this);
                    ovLayer.setLayer(layer);
                    Rtn.add(ovLayer);
                }
            }
            return Rtn.toArray(new Layer[0]);
        }

        /**
         * Same type mapping as getLayers for a single name; returns null when the engine has no
         * layer by that name.
         */
        public Layer getLayer(String layerName)
        {
            CLayerInterface layer = TerrainEngine.GetLayer(layerName);
            Layer ovLayer = null;
            if (layer != null)
            {
                if (layer instanceof CPipelineLayer)
                {
                    ovLayer = new PipelineLayer(this);
                    ovLayer.setLayer(layer);
                } else if (layer instanceof CCityMesh2Layer)
                {
                    ovLayer = new ModelSetLayer(this);
                    ovLayer.setLayer(layer);
                } else if (layer instanceof CAcute3DLayer)
                {
                    ovLayer = new Acute3DLayer(this);
                    ovLayer.setLayer(layer);
                } else
                {
                    ovLayer = new Layer(this);
                    ovLayer.setLayer(layer);
                }
            }
            return ovLayer;
        }

        public String getTerrainLayerName()
        {
            return TerrainEngine.TerrainLayer.GetName();
        }

        /**
         * Returns an empty string rather than querying the terrain layer while nothing is open.
         */
        public String getTerrainLayerUrl()
        {
            String ret = "";
            if (isOpen())
            {
                ret = TerrainEngine.TerrainLayer.GetUrl();
            }
            return ret;
        }


        public double getFPS()
        {
            return TerrainEngine.FPS;
        }

        public boolean getAutoUpdate()
        {
            return IsAutoUpdate;
        }

        public void setAutoUpdate(boolean value)
        {
            IsAutoUpdate = value;
        }

        public int getTerrainEPSG()
        {
            return TerrainEngine.TerrainLayer.Epsg;
        }

        /**
         * Reports the terrain EPSG only for an open spherical terrain and -1 otherwise;
         * getTerrainEPSG reads the same field without either check.
         */
        public int getSphericalEPSG()
        {
            if (TerrainEngine.IsOpen() && getIsSpherical() == true)
            {
                return TerrainEngine.TerrainLayer.Epsg;
            }
            return -1;
        }

        /**
         * Returns a new Camera whose three points GetCameraInfo fills in place.
         */
        public Camera getCamera()
        {
            Camera camera = new Camera();
            GetCameraInfo(camera.pos, camera.v, camera.up, true);
            return camera;
        }

        public float getTerrainAlpha()
        {

            return TerrainEngine.TerrainLayer.GetTerrainAlpha();
        }

        public void setTerrainAlpha(float value)
        {
            TerrainEngine.TerrainLayer.SetTerrainAlpha(value);
        }

        public boolean getFreezeUpdate()
        {
            return TerrainEngine.FreezeUpdate;
        }

        public void setFreezeUpdate(boolean value)
        {
            TerrainEngine.FreezeUpdate = value;
        }

        /**
         * KeepDraw maps to a static field of CTerrainEngine, so it is shared by every engine
         * instance rather than belonging to this view.
         */
        public boolean getKeepDraw()
        {
            return CTerrainEngine.WithoutBreak;
        }

        public void setKeepDraw(boolean value)
        {
            CTerrainEngine.WithoutBreak = value;
        }

        public void setTerrainDrawSetting(TerrainView.DrawSetting Setting)
        {
            TerrainEngine.TerrainLayer.SetDrawSetting(Setting);
        }

        public DrawSetting getTerrainDrawSetting()
        {
            return (TerrainView.DrawSetting) (TerrainEngine.TerrainLayer.DrawSetting);
        }

        public double getMaxVisualDistance()
        {
            return TerrainEngine.MaxVisualDistance;

        }

        public void setMaxVisualDistance(double distance)
        {
            TerrainEngine.MaxVisualDistance = distance;
        }

        /**
         * The minimum visual distance is stored as the engine's MinHeightAboveGround, so this pair
         * reads and writes that height limit.
         */
        public double getMinVisualDistance()
        {
            return TerrainEngine.MinHeightAboveGround;
        }

        public void setMinVisualDistance(double distance)
        {
            TerrainEngine.MinHeightAboveGround = distance;
        }

        /**
         * Returns a new LightProperty built from the engine's current values; reassigning its
         * fields does not touch the engine until it is passed to setLightProperty, which replaces
         * the engine's CLightProperty with a new one.
         */
        public LightProperty getLightProperty()
        {
            return new LightProperty(TerrainEngine.LightProperty.AzimuthAngle,
                    TerrainEngine.LightProperty.ZenithAngle,
                    TerrainEngine.LightProperty.Color);
        }

        public void setLightProperty(LightProperty value)
        {
            TerrainEngine.LightProperty = new CLightProperty(
                    value.azimuthAngle, value.zenithAngle, value.color);
        }

        public boolean getEnableLight()
        {
            return TerrainEngine.EnableLight;
        }

        /**
         * Unlike the other flag setters here, this one also calls UpdateScreenByFlag after storing
         * the flag.
         */
        public void setEnableLight(boolean value)
        {
            TerrainEngine.EnableLight = value;
            UpdateScreenByFlag();
        }

        public boolean getIsSpherical()
        {
            return TerrainEngine.IsSpherical();
        }

        public double getAtomphereRatio()
        {
            return TerrainEngine.AtmophereRatio;
        }

        public void setAtomphereRatio(double value)
        {
            TerrainEngine.AtmophereRatio = value;
        }

        public double getEarthRatio()
        {
            return TerrainEngine.EarthRatio;
        }

        public void setEarthRatio(double value)
        {
            TerrainEngine.EarthRatio = value;
        }

        /**
         * Through-surface is the inverse of the engine's AutoCorrectZ: enabling it turns that
         * correction off, and the getter negates it back.
         */
        public boolean getEnableThroughSurface()
        {
            return !TerrainEngine.AutoCorrectZ;
        }

        public void setEnableThroughSurface(boolean value)
        {
            TerrainEngine.AutoCorrectZ = !value;
        }

        public void updateScreen()
        {
            UpdateScreen();
        }

        /**
         * No-op while closed. jump selects Goto with the camera's three points; otherwise
         * SetCameraInfo receives them.
         */
        public void gotoCamera(Camera camera, boolean jump)
        {
            if (isOpen())
            {
                if (jump)
                {
                    Goto(camera.pos, camera.v, camera.up);
                } else
                {
                    SetCameraInfo(camera.pos, camera.v, camera.up, true);
                }
            }
        }

        public void goTo(GeoPoint p, double distance, boolean keepPosture)
        {
            if (isOpen())
            {
                Goto(p, distance, keepPosture);
            }
        }

        /**
         * Calls the five-argument Goto with a final argument of 0.
         */
        public void goTo(GeoPoint p, double distance, boolean keepPosture, boolean useZValue)
        {
            if (isOpen())
            {
                Goto(p, distance, keepPosture, useZValue, 0);
            }
        }

        public void goStraigt(GeoPoint p, double distance, double maxSpeed, double minSpeed, boolean keepPosture)
        {
            if (isOpen())
            {
                GotoStright(p, distance, maxSpeed, minSpeed, keepPosture);
            }
        }

        public void rotateBy(Geo3DPoint center, double rotSpeed, double maxRotArg, boolean lookAtCenter)
        {
            if (isOpen())
            {
                RotateBy(center, rotSpeed, maxRotArg, lookAtCenter);
            }
        }

        public void setDrawOuterSpace(boolean drawOuterSpace)
        {
            TerrainEngine.DrawOuterSpace = drawOuterSpace;
        }

        public void setDrawUndergroundSurface(boolean drawUndergroundSurface)
        {
            TerrainEngine.DrawUnderGroundSurface = drawUndergroundSurface;
        }

        public void setDrawAtmosphere(boolean drawAtmosphere)
        {
            TerrainEngine.EnableAtmoSky = drawAtmosphere;
        }

        public double getAboveGroundHeight()
        {
            return TerrainEngine.GetHeightAboveGround();
        }

        public double getMinNodeDiagonalLength()
        {
            return TerrainEngine.TerrainLayer.MinNodeDiagonalLength;
        }

        public double getNear()
        {
            return TerrainEngine.Near;
        }

        public double getFar()
        {
            return TerrainEngine.Far;
        }

        public void setNearFar(double near, double far)
        {
            SetNearFar(near, far);
        }

        public void setUseMoveFun(boolean useMoveFun)
        {
            TerrainEngine.UseMoveFun = useMoveFun;
        }

        public void setClickToleranceInPixel(int toleranceInPixel)
        {
            ClickToleranceInPixel = toleranceInPixel;
        }

        /**
         * Converts millimetres to pixels as mm times DEFINE.INCH_PER_MILLIMETER times dpi and
         * truncates with the int cast; for 3 mm and a GetDpi of 400 the result is the integer part
         * of 1200 times INCH_PER_MILLIMETER. It overwrites the same field as
         * setClickToleranceInPixel, so whichever is called last wins.
         */
        public void setClickToleranceInMilliMeter(int toleranceInMilliMeter)
        {
            double dpi = GetDpi();
            ClickToleranceInPixel =
                    (int) (toleranceInMilliMeter * DEFINE.INCH_PER_MILLIMETER * dpi);
        }

        public float getViewportResolutionFactor()
        {
            return GetViewportResolutionFactor();
        }

        public void setViewportResolutionFactor(float factor)
        {
            SetViewportResolutionFactor(factor);
        }

        /**
         * Returns the same figure it added, so the caller can keep using the object it passed in.
         */
        public Figure addFigure(Figure figure)
        {
            TerrainEngine.AddFigure(figure);
            return figure;
        }


        public int getCameraTextureId()
        {
            return TerrainEngine.CamScreen.GetTextureId();
        }


        /**
         * Writes into the engine's existing BkColor through CopyFrom instead of replacing the
         * object; the getter returns a new GLCOLOR built from it, so callers never hold the
         * engine's own object.
         */
        public void setBackgroundColor(GLCOLOR color)
        {
            TerrainEngine.BkColor.CopyFrom(color);
        }

        public GLCOLOR getBackgroundColor()
        {
            return new GLCOLOR(TerrainEngine.BkColor);
        }

        /**
         * Order matters: the helper receives the engine first, because ARHelper_BuildIn's setup
         * uses TerrainEngine and ARHelper_ArCore's onSetToTerrainView reads this view's ARCore
         * fields. Passing null closes whatever helper the engine currently holds and then clears
         * it.
         */
        public void setARHelper(ARHelper arHelper)
        {
            if (arHelper == null)
            {
                ARHelper oldHelper = TerrainEngine.GetARHelper();
                if (oldHelper != null)
                {
                    oldHelper.close();
                }
            } else
            {
                arHelper.setTerrainEngine(TerrainEngine);
                arHelper.onSetToTerrainView(this);
                arHelper.setup();
            }
            TerrainEngine.SetARHelper(arHelper);

        }

        public ARHelper getARHelper()
        {
            return TerrainEngine.GetARHelper();
        }

        /**
         * Created lazily in onResume only while an ARHelper_ArCore is installed, and borrowed by
         * that helper through onSetToTerrainView and resume; this view resumes and pauses it.
         */
        private Session session;
        /**
         * Becomes true once ARCore reports that it requested an install, so the next
         * requestInstall call passes false.
         */
        private boolean installRequested;
        /**
         * Created on the first onResume, so an ARHelper_ArCore attached before then receives null
         * and takes the real helper on its next resume.
         */
        private DisplayRotationHelper displayRotationHelper;

        @Override
        public void onResume()
        {
            super.onResume();

            if (displayRotationHelper == null)
            {
                displayRotationHelper = new DisplayRotationHelper(mContext);
            }

            // Only an ARCore helper uses the session; the built-in helper needs the camera for
            // itself, so with it (or none) the session is neither made nor resumed.
            if (!(TerrainEngine.ARHelper instanceof ARHelper_ArCore))
            {
                // With the built-in helper or none, resuming that helper is the only AR step.
                if (TerrainEngine.ARHelper != null)
                {
                    TerrainEngine.ARHelper.resume();
                }
                return;
            }

            // A non-null message after the try block marks a failed session creation; the
            // exception is logged and the message goes nowhere else.
            String message = null;
            Exception exception = null;
            // The session is created and configured once; later resumes reuse it and go straight
            // to resuming it.
            if (session == null)
            {
                try
                {
                    // When ARCore starts its install flow this resume stops here; the next resume
                    // asks again with the flag false instead of true.
                    switch (ArCoreApk.getInstance().requestInstall(
                            (Activity) mContext, !installRequested))
                    {
                        case INSTALL_REQUESTED:
                            installRequested = true;
                            return;

                        case INSTALLED:
                            break;
                        default:
                            break;
                    }

                    // Create a new ARCore session.
                    session = new Session(mContext);

                } catch (UnavailableArcoreNotInstalledException
                        | UnavailableUserDeclinedInstallationException e)
                {
                    message = "Please install ARCore";
                    exception = e;
                } catch (UnavailableApkTooOldException e)
                {
                    message = "Please update ARCore";
                    exception = e;
                } catch (UnavailableSdkTooOldException e)
                {
                    message = "Please update this app";
                    exception = e;
                } catch (Exception e)
                {
                    message = "This device does not support AR";
                    exception = e;
                }

                // On any failure the method returns early: the session stays null, so the next
                // onResume retries creation, and the helper's resume is skipped this time.
                if (message != null)
                {
                    Log.e("ContentValues", "Exception creating session", exception);
                    return;
                }

                // Create session config and check is supported.
                Config config = new Config(session);
                session.isSupported(config);
                session.configure(config);
            }

            try
            {
                // Connect current session and start session
                session.resume();
            } catch (CameraNotAvailableException e)
            {
                // The camera may be in use by another app; log and go on.
                Log.e("ContentValues", "Exception creating session", e);
            }
            // Take care about the surfaceview resume
            displayRotationHelper.onResume();
            // Runs after the session exists, so an ARHelper_ArCore's resume can take this view's
            // session and rotation helper.
            if (TerrainEngine.ARHelper != null)
            {
                TerrainEngine.ARHelper.resume();
            }
        }

        /**
         * Pauses the helper before the ARCore session; the rotation helper is paused only when a
         * session exists, matching onResume, which resumes it only on the ARCore path.
         */
        @Override
        public void onPause()
        {
            super.onPause();
            if (TerrainEngine.ARHelper != null)
            {
                TerrainEngine.ARHelper.pause();
            }
            if (session != null)
            {
                displayRotationHelper.onPause();
                session.pause();
            }
        }

        /**
         * Returns true only for SUPPORTED_INSTALLED; a device that supports ARCore but lacks it,
         * and any other availability, gives false.
         */
        public boolean checkARAvailability()
        {
            boolean Rtn = false;
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(mContext);
            if (availability.isSupported())
            {
                Log.i("AR's availability", "Is Supported");
                if (availability == ArCoreApk.Availability.SUPPORTED_INSTALLED)
                {
                    Rtn = true;
                }
            } else
            {
                Log.i("AR's availability", "Is Not Supported");
            }
            return Rtn;
        }

        public void setFOVofPerspective(float fov)
        {
            TerrainEngine.SetFOV(fov);
        }

        public void setRatioOfWidthnHeight(float ratioOfWidthnHeight)
        {
            TerrainEngine.SetRatioOfWidthHeight(ratioOfWidthnHeight);
        }

        /**
         * These three counters are static fields of CTerrainEngine, so they are not specific to
         * this view's engine.
         */
        public long getPipelineVertexByteLength()
        {
            return CTerrainEngine.PipelineVertexByteLength;
        }

        public long getPipeline3DVertexByteLength()
        {
            return CTerrainEngine.Pipeline3dVertexByteLength;
        }

        public long getPipelineIndexByteLength()
        {
            return CTerrainEngine.PipelineIndexByteLength;
        }
    }

    /**
     * Wrapper handed out by openTerrain for the base terrain layer; it adds only the overlay
     * update listener type.
     */
    public static class TerrainLayer extends Layer
    {
        public interface UpdateListen extends CTerrainLayer.UpdateListen
        {
        }

        public TerrainLayer(TerrainView terrainView)
        {
            super(terrainView);
        }
    }


    /**
     * Wraps a CCityMesh2Layer; each setter casts mLayer to that type and then calls UpdateScreen
     * on the owning view.
     */
    public static class ModelSetLayer extends Layer
    {
        public ModelSetLayer(TerrainView terrainView)
        {
            super(terrainView);
        }

        public void setDrawMode(int MeshType, int DrawMode)
        {
            ((CCityMesh2Layer) mLayer).SetDrawMode(MeshType, DrawMode);
            mTerrainView.UpdateScreen();

        }

        public void setFloorModeScale(double scale)
        {
            ((CCityMesh2Layer) mLayer).SetFloorModeScale(scale);
            mTerrainView.UpdateScreen();
        }
    }

    /**
     * Wraps a CPipelineLayer; every method casts mLayer to it, so the wrapper must be bound only
     * to pipeline layers, as addPipelineLayer, getLayers and getLayer do.
     */
    public static class PipelineLayer extends Layer
    {
        public PipelineLayer(TerrainView terrainView)
        {
            super(terrainView);
        }

        public String[] getPipelineAttrName()
        {
            return ((CPipelineLayer) mLayer).GetPipelineAttrName();
        }

        public String[] getPipelineOrgName()
        {
            return ((CPipelineLayer) mLayer).GetPipelineOrgName();
        }

        public boolean getTypeFilter(int type)
        {
            return ((CPipelineLayer) mLayer).GetTypeFilter(type);
        }

        public void setTypeFilter(boolean enable, int type)
        {
            ((CPipelineLayer) mLayer).SetTypeFilter(enable, type);
        }

        public Map<String, Boolean> getOrgFilter()
        {
            return ((CPipelineLayer) mLayer).GetOrgFilter();
        }

        public void setOrgFilter(boolean enable, String org)
        {
            ((CPipelineLayer) mLayer).SetOrgFilter(enable, org);
        }

        public void setTooltipAttrName(String name)
        {
            ((CPipelineLayer) mLayer).SetTooltipAttrName(name);
        }

        /**
         * Adapts the engine listener: only the attribute string reaches the callback, and ErrorMsg
         * is not passed on, so the caller cannot tell a failure apart except by what Attr holds.
         */
        public void getAttr(int id, String fieldName, final GetAttrListener callback)
        {
            ((CPipelineLayer) mLayer).GetAttr(id, fieldName, new CPipelineLayer.CPipelineLayer_GetAttrListen()
            {
                @Override
                public void DealWithAttr(String Attr, String ErrorMsg)
                {
                    callback.Attr(Attr);
                }
            });
        }

        /**
         * Reports through the Attrs method of the same listener type, again without the error
         * message.
         */
        public void getAttrs(int id, final GetAttrListener callback)
        {
            ((CPipelineLayer) mLayer).GetAttrs(id, new CPipelineLayer.CPipilineLayer_GetAttrSetListen()
            {
                @Override
                public void DealWithAttrs(Map<String, String> Attrs, String ErrorMsg)
                {
                    callback.Attrs(Attrs);
                }
            });
        }

        public void makeProfile(GeoPolyline polyline, CFileLoader.CFileLoaderCallback callback)
        {
            ((CPipelineLayer) mLayer).MakeProfile(polyline, callback);
        }

        public void searchBySQL(String sql, CFileLoader.CFileLoaderCallback callback)
        {
            ((CPipelineLayer) mLayer).SearchBySQL(sql, callback);
        }

        public void searchByInclude(int epsg, Object geo, String sql, CFileLoader.CFileLoaderCallback callback)
        {
            ((CPipelineLayer) mLayer).SearchByInclude(epsg, geo, sql, callback);
        }

        public void searchByDistance(int epsg, Object geo, double distance, String sql, CFileLoader.CFileLoaderCallback callback)
        {
            ((CPipelineLayer) mLayer).SearchByDistance(epsg, geo, distance, sql, callback);
        }

        /**
         * Selecting an id goes to the engine's OnEntitySelected for this layer.
         */
        public void setSelectedId(int Id)
        {
            ((CPipelineLayer) mLayer).OnEntitySelected(Id);
        }

        public float getVisibleDistance()
        {
            return ((CPipelineLayer) mLayer).GetVisibleDistance();
        }

        public void setVisibleDistance(float distance)
        {
            ((CPipelineLayer) mLayer).SetVisibleDistance(distance);
        }

        /**
         * Writes a static CPipelineLayer field, so it changes the value for every pipeline layer,
         * not only this one.
         */
        public void setScale_For_IsResolutionOk(double scale_for_isResolutionOk)
        {
            CPipelineLayer.ScaleFor_IsResolutionOK = scale_for_isResolutionOk;
        }
    }

    /**
     * Adds nothing to Layer; neither getLayers nor getLayer produces this type.
     */
    public static class PointCloudLayer extends Layer
    {
        public PointCloudLayer(TerrainView terrainView)
        {
            super(terrainView);
        }
    }

    public static class Acute3DLayer extends Layer
    {
        public Acute3DLayer(TerrainView terrainView)
        {
            super(terrainView);
        }
    }

    /**
     * Wraps a CCustomLayer; each add method returns Entities.size() - 1 after the add, which is
     * the new entity's index when the engine appends it.
     */
    public static class CustomLayer extends Layer
    {
        public int addPoint(Geo3DPoint p, String color, float opacity, int size, boolean absHeight, String textureUrl, int epsg)
        {
            return addPoint(p, color, opacity, size, absHeight, textureUrl, epsg, null);
        }

        /**
         * For example, if Entities held 3 entries and the add appends one, the method returns 3.
         */
        public int addPoint(Geo3DPoint p, String color, float opacity, int size, boolean absHeight, String textureUrl, int epsg, VarStruct label)
        {
            ((CCustomLayer) mLayer).AddPointEntity(p, color, opacity, size, absHeight, textureUrl, epsg, label);
            return ((CCustomLayer) mLayer).Entities.size() - 1;
        }

        public int addPolyline(Geo3DPolyline pl, String color, float opacity, int size, int epsg)
        {
            ((CCustomLayer) mLayer).AddPolylineEntity(pl, color, opacity, size, epsg);
            return ((CCustomLayer) mLayer).Entities.size() - 1;
        }

        public int addSurfacePolyline(GeoPolyline pl, String color, float opacity, int size, int epsg)
        {
            ((CCustomLayer) mLayer).AddSurfacePolylineEntity(pl, color, opacity, size, epsg);
            return ((CCustomLayer) mLayer).Entities.size() - 1;
        }

        public int addSurfacePolygonSet(GeoPolygonSet pgs, String color, float opacity, int epsg)
        {
            ((CCustomLayer) mLayer).AddSurfacePolygonSetEntity(pgs, color, opacity, epsg);
            return ((CCustomLayer) mLayer).Entities.size() - 1;
        }

        public void removeEntity(int entityId)
        {
            ((CCustomLayer) mLayer).RemoveEntity(entityId);
        }

        public void removeAllEntities()
        {
            ((CCustomLayer) mLayer).RemoveAllEntity();
        }

        public CustomLayer(TerrainView terrainView)
        {
            super(terrainView);
        }
    }

    /**
     * Base wrapper that binds an engine layer, set through the package-private setLayer, to the
     * view that made it. mLayer starts null and the getters and setters call into it unchecked, so
     * they need setLayer to have run; goTo is the only method that tolerates a null layer.
     */
    public static class Layer
    {
        CLayerInterface mLayer = null;
        TerrainView mTerrainView;

        public Layer(TerrainView terrainView)
        {
            mTerrainView = terrainView;
        }

        void setLayer(CLayerInterface Layer)
        {
            mLayer = Layer;
        }

        public String getName()
        {
            return mLayer.GetName();
        }

        public String getIP()
        {
            return mLayer.GetIP();
        }

        public int getPort()
        {
            return mLayer.GetPort();
        }

        public boolean getShow()
        {
            return mLayer.IsShow();
        }

        public void setShow(boolean show)
        {
            mLayer.EnableShow(show);
        }

        public GeoBoundary getBoundary()
        {
            return mLayer.GetBoundary();
        }

        /**
         * Flies to the layer's boundary center from 1.1 times the larger of its width and height,
         * keeping posture: a 200 by 100 boundary gives a distance of 220. On a spherical terrain
         * the center is first passed to WorldMapToMap.
         */
        public void goTo()
        {
            if (mLayer != null)
            {
                GeoBoundary boundary = mLayer.GetBoundary();
                if (boundary != null)
                {
                    GeoPoint pos = boundary.GetCenter();
                    if (mTerrainView.TerrainEngine.IsSpherical() == true)
                    {
                        mTerrainView.WorldMapToMap(pos);
                    }
                    double dis = (boundary.GetWidth() > boundary.GetHeight() ? boundary.GetWidth() : boundary.GetHeight()) * 1.1;
                    mTerrainView.Goto(pos, dis, true);
                }
            }
        }

        /**
         * These members cast mLayer to CLayer, so they assume the bound engine layer is one.
         */
        public void setOnClickEntity(OnClickEntityListener callback)
        {
            ((CLayer) mLayer).SetOnClickEntity(callback);
        }
        public void enableDraw(boolean enable)
        {
            ((CLayer)mLayer).EnableDraw(enable);
        }
        public void enableAdjustNodes(boolean enable)
        {
            ((CLayer)mLayer).EnableAdjustNodes(enable);
        }
        public void enableReleaseResourceForTest(boolean releaseResourceForTest){
            ((CLayer)mLayer).ReleaseResourceForTest =releaseResourceForTest;
        }
        public void enableDrawBoundingVolumn(boolean enable){
            ((CLayer)mLayer).ShowBoundingVolume = enable;
        }
        /**
         * Counts the nodes currently held in the engine layer's CurrentDrawNodes list.
         */
        public int getCurrentDrwNodesCount()
        {
            return ((CLayer)mLayer).CurrentDrawNodes.size();
        }
        public void setConsiderDistanceForCheckingVisible(boolean considerDistanceForCheckingVisible)
        {
            ((CLayer)mLayer).ConsiderDistance = considerDistanceForCheckingVisible;
        }
    }

    public interface AddLayerListener
    {
        public void AddLayer(boolean succeeded, Layer layer);
    }

    public interface OpenTerranViewListener
    {
        public void Open(boolean succeeded, TerrainLayer layer);
    }

    public interface GetAttrListener
    {
        public void Attr(String attr);

        public void Attrs(Map<String, String> attrs);
    }

    /**
     * Re-exports the package's own listener type under the ov namespace for setOnClickEntity.
     */
    public interface OnClickEntityListener
            extends dorlavex.terrain3d.OnClickEntityListener
    {
    }

    /**
     * Plain value holder: the no-argument form starts both angles at 0 with a default GLCOLOR, and
     * the full constructor builds a new GLCOLOR from its argument instead of keeping the caller's
     * object.
     */
    public static class LightProperty
    {
        public LightProperty()
        {
            azimuthAngle = 0.0;
            zenithAngle = 0.0;
            color = new GLCOLOR();
        }

        public LightProperty(double azimuthAngle, double zenithAngle,
                             GLCOLOR color)
        {
            this.azimuthAngle = azimuthAngle;
            this.zenithAngle = zenithAngle;
            this.color = new GLCOLOR(color);
        }

        public double azimuthAngle;
        public double zenithAngle;
        public GLCOLOR color;
    }

    /**
     * Camera pose as three points: position, view direction and up. The fields start as new
     * default points, and the three-argument constructor builds new points from its arguments
     * rather than keeping the caller's objects.
     */
    public static class Camera
    {
        public Camera()
        {
        }

        public Camera(Geo3DPoint Pos, Geo3DPoint V, Geo3DPoint Up)
        {
            pos = new Geo3DPoint(Pos);
            v = new Geo3DPoint(V);
            up = new Geo3DPoint(Up);
        }

        public Geo3DPoint pos = new Geo3DPoint();
        public Geo3DPoint v = new Geo3DPoint();
        public Geo3DPoint up = new Geo3DPoint();
    }

    /**
     * Thin wrapper over CFigure that gives its alpha setter a lower-case name.
     */
    public static class Figure extends CFigure
    {
        public Figure(Rect DrawRect, String Url)
        {
            super(DrawRect, Url);
        }

        public Figure(Rect DrawRect, Bitmap Bitmap)
        {
            super(DrawRect, Bitmap);
        }

        public void setAlpha(float alpha)
        {
            SetAlpha(alpha);
        }
    }

    /**
     * Contract between the view and a pose source: TerrainView.setARHelper injects the engine
     * through the package-private setTerrainEngine and then calls onSetToTerrainView and setup,
     * while resume and pause follow the view's lifecycle. The three GL hooks do nothing unless a
     * subclass overrides them.
     */
    public abstract static class ARHelper
    {
        protected CTerrainEngine TerrainEngine;
        /**
         * Set by onSetToTerrainView; ARHelper_ArCore.resume checks it before taking the view's
         * session.
         */
        protected boolean hasSetToTerrrainView = false;

        void setTerrainEngine(CTerrainEngine engine)
        {
            TerrainEngine = engine;
        }

        protected android.content.Context Context;

        public ARHelper(android.content.Context context)
        {
            Context = context;
        }

        public abstract Camera getCamera();

        public abstract boolean isSetup();

        protected abstract void resume();

        protected abstract void pause();

        protected abstract void setup();

        protected abstract void close();

        public void drawOnGlThread()
        {
        }

        public void onSizeChangedOnGlThread(int width, int height)
        {

        }

        public void initOnGlThread()
        {

        }

        /**
         * Subclasses that override this must call super so the flag is set, as ARHelper_ArCore
         * does.
         */
        public void onSetToTerrainView(TerrainView terrainView)
        {
            hasSetToTerrrainView = true;
        }
    }

    /**
     * Pose source built from the device's rotation quaternions from CSensorHelper, GPS fixes from
     * CGPSHelper, and the engine's camera preview drawn behind the scene. Sensor and location
     * callbacks write V and Up or Pos under their locks and raise flags; getCamera consumes the
     * flags and uses the engine's current camera for any part not freshly updated.
     */
    public static class ARHelper_BuildIn extends ARHelper implements CSensorHelper.CSensorListener, LocationListener
    {
        CSensorHelper SensorHelper;
        CGPSHelper GPSHelper;
        /**
         * Starting position; getCamera reads Pos only after onLocationChanged has overwritten it
         * and raised the flag, so this value is never returned.
         */
        Geo3DPoint Pos = new Geo3DPoint(120.641702, 24.148274, 67.68456268);
        Geo3DPoint V = new Geo3DPoint();
        Geo3DPoint Up = new Geo3DPoint();

        Geo3DPoint CorrectionV = new Geo3DPoint(0.0, 0.0, -1.0);
        Geo3DPoint CorrectionUp = new Geo3DPoint(0.0, 1.0, 0.0);
        /**
         * Horizontal heading captured once from the engine camera; while it is non-zero the
         * derived CorrectionMatrix is reused, and close zeroes it so the next session derives it
         * again.
         */
        Geo3DPoint CurrentV = new Geo3DPoint();
        boolean IsUpdatedPositionByGps = false;
        boolean IsUpdatedV_UpBySensor = false;
        boolean IsSetup = false;
        boolean IsNeedCorrection = false;
        /**
         * Heading correction applied to every rotated sample; recomputed periodically when
         * pointing north is enabled, or once from the engine camera when it is not.
         */
        final float[] CorrectionMatrix = new float[16];
        float[] RotatoinMatrixForLandScapeScreen = null;
        /**
         * Tick count of the last north correction; it is 0 at start and after updatePointingNorth,
         * so the next sample compares the current tick against 0.
         */
        double mLastCheckUpdateTickCount = 0.0;
        boolean canPointingNorth = false;
        /**
         * Interval between north corrections: 10 times 60 times 1000 is 600000 ms, ten minutes,
         * unless setUpdatePointingNorthInterval changes it.
         */
        int UPDATE_TIME_MS = 10 * 60 * 1000;
        /**
         * PositionLock guards Pos and PoseLock guards V and Up between the callbacks that write
         * them and getCamera, which reads them.
         */
        final Object PositionLock = new Object();
        final Object PoseLock = new Object();
        boolean IsEnableManualCorrection = false;

        /**
         * Manual heading state: the bias is the heading to hold, and the delta is the rotation
         * about z that keeps the view on it; the delta stays applied after correction ends.
         */
        private double ManualCorrectingBiasArg = 0.0;
        private double ManualCorrectingDeltaArg = 0.0;
        private boolean IsManualCorrecting = false;
        private boolean ManualCorrectingGetBias = false;
        /**
         * Snapshot of the portrait view vector after the heading correction but before manual
         * correction and normalization; landscape samples leave it unchanged.
         */
        private float[] VBeforeManualCorrection = new float[3];

        public void enableManualCorrection(boolean enable)
        {
            IsEnableManualCorrection = enable;
        }

        /**
         * Ignored unless manual correction is enabled; clearing ManualCorrectingGetBias makes the
         * next sensor sample capture a new bias.
         */
        public void startManualCorrection()
        {
            if (!IsEnableManualCorrection)
            {
                return;
            }
            IsManualCorrecting = true;
            ManualCorrectingGetBias = false;
        }

        /**
         * Stops updating the delta; the last delta keeps being applied to every later sample.
         */
        public void endManualCorrection()
        {
            if (!IsEnableManualCorrection)
            {
                return;
            }
            IsManualCorrecting = false;
        }

        /**
         * Each part of the pose is taken from a sensor or GPS value once: the flag is cleared as
         * it is read, and later calls use the engine's current camera for that part until a new
         * value arrives. With no engine and no fresh values, the result is three default points.
         */
        public Camera getCamera()
        {
            Geo3DPoint pos = new Geo3DPoint();
            Geo3DPoint v = new Geo3DPoint();
            Geo3DPoint up = new Geo3DPoint();

            if (IsUpdatedPositionByGps == true)
            {
                synchronized (PositionLock)
                {
                    pos.CopyFrom(Pos);
                    IsUpdatedPositionByGps = false;
                }
            } else if (TerrainEngine != null)
            {
                // Fills v and up as well, but they are replaced below when a sensor value is
                // fresh.
                TerrainEngine.GetCameraInfo(pos, v, up, true);
            }
            if (IsUpdatedV_UpBySensor == true)
            {
                synchronized (PoseLock)
                {
                    v.CopyFrom(V);
                    up.CopyFrom(Up);
                    IsUpdatedV_UpBySensor = false;
                }
            } else if (TerrainEngine != null)
            {
                // A throwaway point receives the position so that the GPS position chosen above is
                // kept.
                TerrainEngine.GetCameraInfo(new Geo3DPoint(), v, up, true);
            }
            return new Camera(pos, v, up);
        }

        /**
         * Starts the sensors and GPS and turns the camera preview on; it needs the engine, which
         * setARHelper supplies before calling it.
         */
        @Override
        protected void setup()
        {
            openSensor();
            openGPS();
            TerrainEngine.CamScreen.EnableCamera(true);
            IsSetup = true;
        }

        /**
         * Reverses setup and zeroes CurrentV, so the next setup derives the heading correction
         * from the camera again.
         */
        @Override
        protected void close()
        {
            closeSensor();
            closeGPS();
            TerrainEngine.CamScreen.EnableCamera(false);
            CurrentV.CopyFrom(0, 0, 0);
            IsSetup = false;
        }

        /**
         * Creates the sensor helper at most once and registers this object for quaternion
         * callbacks; closeSensor releases it and drops the reference, so a later openSensor makes
         * a new one.
         */
        public void openSensor()
        {
            if (SensorHelper == null)
            {
                SensorHelper = new CSensorHelper(Context);
                SensorHelper.SetListener(this);
            }
        }

        public void closeSensor()
        {
            if (SensorHelper != null)
            {
                SensorHelper.Release();
                SensorHelper.SetListener(null);
                SensorHelper = null;
            }
        }

        /**
         * The GPS helper is created with this object and kept for its lifetime; closeGPS only
         * stops it, whereas closeSensor discards the sensor helper.
         */
        public ARHelper_BuildIn(final android.content.Context context)
        {
            super(context);
            GPSHelper = new CGPSHelper(Context);
            GPSHelper.setLocationListener(this);
        }

        /**
         * Without location permission it only requests it and does not start GPS; a later call,
         * such as from resume, starts GPS once permission is granted and GPS is not already
         * running.
         */
        public void openGPS()
        {
            if (GPSHelper == null)
            {
                return;
            }
            if (!GPSHelper.checkPermissions()) {
                GPSHelper.requestPermissions();
            } else if (!GPSHelper.isStartGPS()) {
                GPSHelper.startGPS();
            }
        }

        public void setGPSCondition(int timeGap, float minDistance)
        {
            if (GPSHelper != null)
            {
                GPSHelper.setTimeGap(timeGap);
                GPSHelper.setMinDistance(minDistance);
            }
        }

        public void closeGPS()
        {
            if (GPSHelper != null)
            {
                GPSHelper.stopGPS();
            }
        }

        @Override
        public boolean isSetup()
        {
            return IsSetup;
        }

        /**
         * Restarts only GPS and the preview; the sensor helper stays open across pause.
         */
        @Override
        protected void resume()
        {
            openGPS();
            TerrainEngine.CamScreen.EnableCamera(true);
        }

        @Override
        protected void pause()
        {
            closeGPS();
            TerrainEngine.CamScreen.EnableCamera(false);
        }

        /**
         * Draws the camera preview with depth testing and depth writes off, so the preview neither
         * is hidden by nor hides other geometry through the depth buffer, then turns both back on.
         */
        @Override
        public void drawOnGlThread()
        {
            super.drawOnGlThread();
            TerrainEngine.Device.EnableDepthTest(false);
            TerrainEngine.Device.EnableDepthWritable(false);
            TerrainEngine.CamScreen.DoDraw(TerrainEngine.Device, TerrainEngine.TerrainView.GetClientRect().width(), TerrainEngine.TerrainView.GetClientRect().height(), true);
            TerrainEngine.CamScreen.Invalidate();

            TerrainEngine.Device.EnableDepthTest(true);
            TerrainEngine.Device.EnableDepthWritable(true);
        }

        /**
         * Turns each sensor sample into a view direction and up vector: a rotation matrix built
         * from the quaternion is applied to forward (0,0,-1) and up (0,1,0), then the heading
         * correction, then in landscape a fixed -90 degree turn about z, then manual correction,
         * and the result is published under PoseLock. A sample with either quaternion null is
         * dropped.
         */
        @Override
        public void onOrientaionChangeInQuaternion(float[] Quaternion, float[] QuaternionWithMagnetic)
        {
            //Receive Quaternion
            if (Quaternion == null || QuaternionWithMagnetic == null)
            {
                return;
            }
            // The extracted angle and axis are used only in the debug log below.
            float[] info = extractInfoFromQuaternion(Quaternion);
            //Test for adjust camera's orientation
            Log.d("ContentValues", String.format(Locale.ENGLISH, "extractInfoFromQuaternion:x=%f, y=%f, z=%f, angle=%f", info[1], info[2], info[3], info[0]));
            // The vectors carry w = 0, so multiplyMV applies only the rotation part of each 4x4
            // matrix.
            float[] rotaionMatrix = new float[16];
            float[] v = new float[]{0, 0, -1, 0};
            float[] up = new float[]{0, 1, 0, 0};
            float[] rotatedV = new float[4];
            float[] rotatedUp = new float[4];
            // The orientation is read on every sample, so rotating the device switches between the
            // landscape and portrait paths at once.
            if (Context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Landscape remaps each quaternion to (-y, x, z, w): the rotation axis is turned a
                // quarter turn about z while the angle is kept, matching the rotated screen axes.
                // The magnetic quaternion is remapped the same way so both are compared in one
                // frame.
                float[] QuaternionForLandscape = new float[]{-Quaternion[1], Quaternion[0], Quaternion[2], Quaternion[3]};
                float[] QuaternionForLandscapeWithMagnetic = new float[]{-QuaternionWithMagnetic[1], QuaternionWithMagnetic[0], QuaternionWithMagnetic[2], QuaternionWithMagnetic[3]};
                obtainMatrixFromQuaternion(rotaionMatrix, 0, QuaternionForLandscape);
                Matrix.multiplyMV(rotatedV, 0, rotaionMatrix, 0, v, 0);
                Matrix.multiplyMV(rotatedUp, 0, rotaionMatrix, 0, up, 0);

                long NowTickCount = dorlavex.common.Utility.GetTickCount();
                if (canPointingNorth == true) {
                    // A negative stamp disables the periodic check; otherwise the correction is
                    // recomputed once UPDATE_TIME_MS has passed since the last one.
                    if (mLastCheckUpdateTickCount >= 0 && NowTickCount - mLastCheckUpdateTickCount > UPDATE_TIME_MS) {
                        calculateCorrectionMatrix(QuaternionForLandscape, QuaternionForLandscapeWithMagnetic);
                        mLastCheckUpdateTickCount = NowTickCount;
                    }
                } else {
                    // With pointing north off, the correction is derived once from the engine
                    // camera and reused while CurrentV stays non-zero.
                    if (CurrentV.x == 0 && CurrentV.y == 0 && CurrentV.z == 0) {
                        Geo3DPoint _temp1 = new Geo3DPoint();
                        Geo3DPoint _v = new Geo3DPoint();
                        Geo3DPoint _up = new Geo3DPoint();
                        TerrainEngine.GetCameraInfo(_temp1, _v, _up, true);
                        CurrentV.CopyFrom(_v);
                        // A camera looking straight down or up has no horizontal part in its view
                        // vector, so its up vector supplies the heading instead.
                        if (_v.x == 0 && _v.y == 0) {
                            CurrentV.CopyFrom(_up);
                        }
                        CurrentV.z = 0;
                        CurrentV.Normalize();
                        double x = CurrentV.x;
                        // Angle from +y to the heading, signed by x: heading (1,0,0) gives acos(0)
                        // = 90 and stays +90 because x > 0, while heading (-1,0,0) gives -90. This
                        // landscape matrix turns by -angle + 90, so heading (1,0,0) gives 0
                        // degrees.
                        float correction_angle = (float) Math.toDegrees(Math.acos(CurrentV.y));
                        if (!(x > 0))
                        {
                            correction_angle = -correction_angle;
                        }
                        Matrix.setRotateM(CorrectionMatrix, 0, -correction_angle + 90, 0, 0, 1);
                    }
                }
                Matrix.multiplyMV(rotatedV, 0, CorrectionMatrix, 0, rotatedV, 0);
                Matrix.multiplyMV(rotatedUp, 0, CorrectionMatrix, 0, rotatedUp, 0);

                // The -90 degree screen turn about z is built on first landscape use and reused
                // afterwards.
                if (RotatoinMatrixForLandScapeScreen == null)
                {
                    RotatoinMatrixForLandScapeScreen = new float[16];
                    Matrix.setRotateM(RotatoinMatrixForLandScapeScreen, 0, -90, 0, 0, 1);
                }

                Matrix.multiplyMV(rotatedV, 0, RotatoinMatrixForLandScapeScreen, 0, rotatedV, 0);
                Matrix.multiplyMV(rotatedUp, 0, RotatoinMatrixForLandScapeScreen, 0, rotatedUp, 0);
            } else
            {
                obtainMatrixFromQuaternion(rotaionMatrix, 0, Quaternion);
                Matrix.multiplyMV(rotatedV, 0, rotaionMatrix, 0, v, 0);
                Matrix.multiplyMV(rotatedUp, 0, rotaionMatrix, 0, up, 0);

                long NowTickCount = dorlavex.common.Utility.GetTickCount();
                if (canPointingNorth == true) {
                    if (mLastCheckUpdateTickCount >= 0 && NowTickCount - mLastCheckUpdateTickCount > UPDATE_TIME_MS) {
                        calculateCorrectionMatrix(Quaternion, QuaternionWithMagnetic);
                        mLastCheckUpdateTickCount = NowTickCount;
                    }
                } else {
                    if (CurrentV.x == 0 && CurrentV.y == 0 && CurrentV.z == 0) {
                        Geo3DPoint _temp1 = new Geo3DPoint();
                        Geo3DPoint _v = new Geo3DPoint();
                        Geo3DPoint _up = new Geo3DPoint();
                        TerrainEngine.GetCameraInfo(_temp1, _v, _up, true);
                        CurrentV.CopyFrom(_v);
                        if (_v.x == 0 && _v.y == 0) {
                            CurrentV.CopyFrom(_up);
                        }
                        CurrentV.z = 0;
                        CurrentV.Normalize();
                        double x = CurrentV.x;
                        float correction_angle = (float) Math.toDegrees(Math.acos(CurrentV.y));
                        if (!(x > 0))
                        {
                            correction_angle = -correction_angle;
                        }
                        // Portrait uses -angle - 90 where landscape uses -angle + 90; since
                        // landscape then adds its -90 degree screen turn, the total turn about z
                        // is -angle there and -angle - 90 here, so heading (1,0,0) gives -180
                        // degrees.
                        Matrix.setRotateM(CorrectionMatrix, 0, -correction_angle - 90, 0, 0, 1);
                    }
                }
                Matrix.multiplyMV(rotatedV, 0, CorrectionMatrix, 0, rotatedV, 0);
                Matrix.multiplyMV(rotatedUp, 0, CorrectionMatrix, 0, rotatedUp, 0);

                // Only the portrait path records this snapshot.
                VBeforeManualCorrection[0] = rotatedV[0];
                VBeforeManualCorrection[1] = rotatedV[1];
                VBeforeManualCorrection[2] = rotatedV[2];
            }

            // Both vectors are made unit length before manual correction and before they are
            // published.
            Geo3DPoint finalV = new Geo3DPoint(rotatedV[0], rotatedV[1], rotatedV[2]).Normalize();
            Geo3DPoint finalUp = new Geo3DPoint(rotatedUp[0], rotatedUp[1], rotatedUp[2]).Normalize();

            if (IsEnableManualCorrection)
            {
                doManualCorrection(finalV, finalUp);
            }

            // V and Up are written together under PoseLock, and getCamera reads them under the
            // same lock, so a direction is never paired with an up vector from a different sample.
            synchronized (PoseLock)
            {
                V.CopyFrom(finalV);
                Up.CopyFrom(finalUp);
                IsUpdatedV_UpBySensor = true;
            }
        }

        /**
         * While correcting, the first sample after start records the bias; every later sample sets
         * the delta to the bias minus its own heading (PolarAngle of x and y through DEG_to_ARG)
         * and rotates V and Up by it about z, so the published heading holds at the bias as the
         * device turns. For example, a bias of 0.5 and a sample heading of 0.2 give a delta of
         * 0.3. Outside correction the last delta is applied unchanged.
         */
        private void doManualCorrection(Geo3DPoint V, Geo3DPoint Up)
        {
            if (IsManualCorrecting)
            {
                if (ManualCorrectingGetBias)
                {
                    double now = dorlavex.geometry.Utility.PolarAngle(V.x, V.y);

                    double angle = ManualCorrectingBiasArg - dorlavex.common.Utility.DEG_to_ARG(now);
                    ManualCorrectingDeltaArg = angle;
                    V.RotateBy(new Geo3DPoint(0, 0, 1), ManualCorrectingDeltaArg);
                    Up.RotateBy(new Geo3DPoint(0, 0, 1), ManualCorrectingDeltaArg);
                } else
                {
                    ManualCorrectingBiasArg = dorlavex.geometry.Utility.PolarAngle(V.x, V.y);
                    ManualCorrectingBiasArg = dorlavex.common.Utility.DEG_to_ARG(ManualCorrectingBiasArg);
                    // Adding the current delta makes the bias the heading already on screen, so a
                    // second correction starts from where the view already is.
                    ManualCorrectingBiasArg += ManualCorrectingDeltaArg;
                    ManualCorrectingGetBias = true;
                }
            } else
            {
                V.RotateBy(new Geo3DPoint(0, 0, 1), ManualCorrectingDeltaArg);
                Up.RotateBy(new Geo3DPoint(0, 0, 1), ManualCorrectingDeltaArg);
            }
        }

        /**
         * Measures the gap between the sensor heading and the magnetic one: north (0,1,0) is
         * rotated by each quaternion into two slots of one 32-float array, both results are
         * flattened to the xy plane and normalized, the angle comes from acos of their dot product
         * and the axis from their cross product, which lies along z. For example, flattened
         * vectors (0,1) and (1,0) give 90 degrees about (0,0,-1).
         */
        private void calculateCorrectionMatrix(float[] Quaternion, float[] QuaternionWithMagnetic)
        {
            float[] rotationMatrix = new float[16 + 16];
            float[] pointToNorthVector = new float[]{0, 1, 0, 0};
            float[] rotatedNorthVector = new float[8];
            obtainMatrixFromQuaternion(rotationMatrix, 0, Quaternion);
            obtainMatrixFromQuaternion(rotationMatrix, 16, QuaternionWithMagnetic);
            Matrix.multiplyMV(rotatedNorthVector, 0, rotationMatrix, 0, pointToNorthVector, 0);
            Matrix.multiplyMV(rotatedNorthVector, 4, rotationMatrix, 16, pointToNorthVector, 0);
            Geo3DPoint vector1 = new Geo3DPoint(rotatedNorthVector[0], rotatedNorthVector[1], 0);
            Geo3DPoint vector2 = new Geo3DPoint(rotatedNorthVector[4], rotatedNorthVector[5], 0);
            vector1.Normalize();
            vector2.Normalize();
            float correction_angle = (float) Math.toDegrees(Math.acos(vector1.DotProduct(vector2)));
            Geo3DPoint crossProduct = vector1.CrossProduct(vector2);
            float rotation_axis[] = new float[]{(float) crossProduct.x, (float) crossProduct.y, (float) crossProduct.z};
            Matrix.setRotateM(CorrectionMatrix, 0, correction_angle, rotation_axis[0], rotation_axis[1], rotation_axis[2]);
        }

        /**
         * Reads x, y, z at indexes 0 to 2 and w at index 3, and returns {angle in degrees, axis x,
         * axis y, axis z} with angle = 2 acos(w) and axis = (x, y, z) / sin(acos(w)). For w =
         * 0.7071 the half angle is 45 degrees, giving 90, and each axis component is divided by
         * about 0.7071. Null or short input returns null.
         */
        private float[] extractInfoFromQuaternion(float[] Quaternion)
        {
            if (Quaternion == null)
            {
                return null;
            }
            if (Quaternion.length < 4)
            {
                return null;
            }
            float rotationHalfThetaInRadian = (float) Math.acos(Quaternion[3]);
            float sineOfHalfTheta = (float) Math.sin(rotationHalfThetaInRadian);
            float rotatoinAxis_x = Quaternion[0] / sineOfHalfTheta;
            float rotaionAxis_y = Quaternion[1] / sineOfHalfTheta;
            float rotaionAxis_z = Quaternion[2] / sineOfHalfTheta;
            float rotaionThetaInDegrees = (float) Math.toDegrees(2 * rotationHalfThetaInRadian);
            return new float[]{rotaionThetaInDegrees, rotatoinAxis_x, rotaionAxis_y, rotaionAxis_z};
        }

        /**
         * Writes 16 floats starting at offset, so the array must hold at least offset + 16; a null
         * or short quaternion leaves it unchanged.
         */
        private void obtainMatrixFromQuaternion(float[] resultMatrix, int offset, float[] Quaternion)
        {
            if (Quaternion == null)
            {
                return;
            }
            if (Quaternion.length < 4)
            {
                return;
            }
            float[] infoFromQuaternion = extractInfoFromQuaternion(Quaternion);
            float rotaionThetaInDegrees = infoFromQuaternion[0];
            float rotatoinAxis_x = infoFromQuaternion[1];
            float roataionAxis_y = infoFromQuaternion[2];
            float roataionAxis_z = infoFromQuaternion[3];
            Matrix.setRotateM(resultMatrix, offset, rotaionThetaInDegrees, rotatoinAxis_x, roataionAxis_y, roataionAxis_z);
        }

        /**
         * Returns the internal array itself, so the caller sees later portrait samples overwrite
         * it.
         */
        public float[] getVBeforeManualCorrection()
        {
            return VBeforeManualCorrection;
        }

        private boolean checkOk(Geo3DPoint normalizedV, Geo3DPoint normalizedUp)
        {
            if (Double.isNaN(normalizedV.x) || Double.isNaN(normalizedV.y) || Double.isNaN(normalizedV.z))
            {
                return false;
            }
            if (Double.isNaN(normalizedUp.x) || Double.isNaN(normalizedUp.y) || Double.isNaN(normalizedUp.z))
            {
                return false;
            }
            return true;
        }

        private float restrictAngle(float tmpAngle)
        {
            while (tmpAngle >= 180)
            {
                tmpAngle -= 360;
            }
            while (tmpAngle < -180)
            {
                tmpAngle += 360;
            }
            return tmpAngle;
        }

        /**
         * Keeps a fix only if GPSHelper rates it better, an engine is attached and the terrain
         * layer is loaded. The height comes from the terrain layer's GetAbsHeight at that
         * longitude and latitude in EPSG 4326, and a failed lookup drops the fix rather than
         * publishing a height of 0.
         */
        @Override
        public void onLocationChanged(Location location)
        {
            if (!GPSHelper.isBetterLocation(location))
            {
                return;
            }
            if (TerrainEngine == null)
            {
                return;
            }
            if (TerrainEngine.TerrainLayer.IsLoad() == false)
            {
                return;
            }
            // Longitude becomes x and latitude y, the order in which the GeoPoint below and Pos
            // receive them.
            final double x = location.getLongitude();
            final double y = location.getLatitude();

            float height = 0;
            try
            {
                height = TerrainEngine.TerrainLayer.GetAbsHeight(new GeoPoint(x, y), 4326);
            } catch (Exception e)
            {
                return;
            }

            synchronized (PositionLock)
            {
                Pos.CopyFrom(x, y, height);
                IsUpdatedPositionByGps = true;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        private void doCorrection(final float Azimuth_Filterd, final float Pitch_Filterd, final float Roll_Filterd)
        {
            Geo3DPoint axis_x = new Geo3DPoint(1, 0, 0);
            Geo3DPoint axis_y = new Geo3DPoint(0, 1, 0);
            Geo3DPoint axis_z = new Geo3DPoint(0, 0, 1);
            int orientation = Context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                if (dorlavex.geometry3d.Utility.CanRotate(axis_z, CorrectionV))
                {
                    CorrectionV.RotateBy(axis_z, Math.toRadians(Azimuth_Filterd));
                }
                if (dorlavex.geometry3d.Utility.CanRotate(axis_x, CorrectionV))
                {
                    CorrectionV.RotateBy(axis_x, Math.toRadians(Pitch_Filterd));
                }
                if (dorlavex.geometry3d.Utility.CanRotate(axis_y, CorrectionV))
                {
                    CorrectionV.RotateBy(axis_y, Math.toRadians(Roll_Filterd));
                }

                if (dorlavex.geometry3d.Utility.CanRotate(axis_z, CorrectionUp))
                {
                    CorrectionUp.RotateBy(axis_z, Math.toRadians(Azimuth_Filterd));
                }
                if (dorlavex.geometry3d.Utility.CanRotate(axis_x, CorrectionUp))
                {
                    CorrectionUp.RotateBy(axis_x, Math.toRadians(Pitch_Filterd));
                }
                if (dorlavex.geometry3d.Utility.CanRotate(axis_y, CorrectionUp))
                {
                    CorrectionUp.RotateBy(axis_y, Math.toRadians(Roll_Filterd));
                }
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if (dorlavex.geometry3d.Utility.CanRotate(axis_z, CorrectionV))
                {
                    float angle = Azimuth_Filterd + 90;
                    angle = restrictAngle(angle);
                    CorrectionV.RotateBy(axis_z, Math.toRadians(angle));
                }
                if (dorlavex.geometry3d.Utility.CanRotate(axis_x, CorrectionV))
                {
                    CorrectionV.RotateBy(axis_x, -Math.toRadians(Roll_Filterd));
                }
                if (dorlavex.geometry3d.Utility.CanRotate(axis_y, CorrectionV))
                {
                    CorrectionV.RotateBy(axis_y, Math.toRadians(Pitch_Filterd));
                }

                if (dorlavex.geometry3d.Utility.CanRotate(axis_z, CorrectionUp))
                {
                    float angle = Azimuth_Filterd + 90;
                    angle = restrictAngle(angle);
                    CorrectionUp.RotateBy(axis_z, Math.toRadians(angle));

                }
                if (dorlavex.geometry3d.Utility.CanRotate(axis_x, CorrectionUp))
                {
                    CorrectionUp.RotateBy(axis_x, -Math.toRadians(Roll_Filterd));
                }
                if (dorlavex.geometry3d.Utility.CanRotate(axis_y, CorrectionUp))
                {
                    CorrectionUp.RotateBy(axis_y, Math.toRadians(Pitch_Filterd));
                }
            }
        }

        public void correction(Geo3DPoint cameraV, Geo3DPoint cameraUp)
        {
            CorrectionV.CopyFrom(cameraV);
            CorrectionUp.CopyFrom(cameraUp);
            IsNeedCorrection = true;
        }

        @Override
        public void initOnGlThread() {
            super.initOnGlThread();
            Log.i("","");
        }

        @Override
        public void onSizeChangedOnGlThread(int width, int height) {
            super.onSizeChangedOnGlThread(width, height);
            Log.i("","");
        }

        public CGPSHelper getGPSHelper()
        {
            return GPSHelper;
        }

        public CSensorHelper getSensorHelper()
        {
            return SensorHelper;
        }

        /**
         * Needs the engine that setARHelper supplies and throws before that.
         */
        public void setUseLowerResolutionPreviewOfCamera(boolean useLowerResolutionPreviewOfCamera) throws Exception
        {
            if (TerrainEngine == null) {
                throw new Exception("Not yet set to terrainView's arhelper");
            }
            TerrainEngine.CamScreen.SetUseLowerResolution(useLowerResolutionPreviewOfCamera);
        }

        /**
         * A vertical angle of -1 is taken to mean the camera is not set up yet, whereas the
         * horizontal getter below treats 0 that way.
         */
        public float getVerticalFOVofCamera() throws Exception
        {
            if (TerrainEngine == null) {
                throw new Exception("Not yet set to terrainView's arhelper");
            }
            float angle = TerrainEngine.CamScreen.GetVerticalViewAngle();
            if (angle == -1) {
                throw new Exception("Camera not yet setup");
            }
            return angle;
        }

        public float getHorizontalFOVofCamera() throws Exception
        {
            if (TerrainEngine == null) {
                throw new Exception("Not yet set to terrainView's arhelper");
            }
            float angle = TerrainEngine.CamScreen.GetHorizontalViewAngle();
            if (angle == 0) {
                throw new Exception("Camera not yet setup");
            }
            return angle;
        }

        /**
         * Resetting the stamp to 0 makes the next sample recompute the north correction, provided
         * pointing north is enabled.
         */
        public void updatePointingNorth()
        {
            mLastCheckUpdateTickCount = 0.0;
        }

        public void setUpdatePointingNorthInterval(int updateInterval_MilliSecond)
        {
            UPDATE_TIME_MS = updateInterval_MilliSecond;
        }

        /**
         * When disabled, samples use the heading derived once from the engine camera instead of
         * the periodic magnetic correction.
         */
        public void setEnablePointingNorth(boolean enable)
        {
            canPointingNorth = enable;
        }
    }

    /**
     * Pose source backed by ARCore. While not set up, taps on the view create anchors whose
     * positions collect in arPoints, and the caller adds matching map points; calculateParam fits
     * a seven-parameter transform between them and records residuals. Each GL frame then maps the
     * ARCore camera into map space through that transform plus a residual correction, and
     * getCamera returns the result with its position converted to EPSG 4326. Subclasses supply the
     * UI and camera-change callbacks.
     */
    public abstract static class ARHelper_ArCore extends ARHelper
    {
        //ArCore Support
        private TerrainView terrainView;
        /**
         * Becomes true once a fitted transform is accepted on the GL thread; while false, taps are
         * collected and planes and anchors are drawn.
         */
        private boolean isSetup = false;

        ///ARCore Experiment
        private DisplayRotationHelper displayRotationHelper;

        /**
         * Borrowed from TerrainView, which creates, resumes and pauses it; this class reads frames
         * from it but never pauses or resumes it.
         */
        private Session session;

        // Render related variables
        private final BackgroundRenderer backgroundRenderer = new BackgroundRenderer();
        private final PlaneRenderer planeRenderer = new PlaneRenderer();
        private final ObjectRenderer virtualObject = new ObjectRenderer();
        private final ObjectRenderer virtualObjectShadow = new ObjectRenderer();

        // Temporary matrix allocated here to reduce number of allocations for each frame.
        private final float[] anchorMatrix = new float[16];

        // A flag to determine if onSurfaceCreated has been called
        private boolean hasInitializedOnGlThread = false;

        // A flag to determine if the input(Google Mapk or other) point to be used for adjustment
        private boolean isUseForAdjustment = true;

        // Tap handling and UI.
        private final ArrayBlockingQueue<MotionEvent> queuedSingleTaps = new ArrayBlockingQueue<>(3);
        /**
         * Anchors kept for drawing; each is detached when it is dropped or the list is cleared.
         */
        private final ArrayList<Anchor> anchors = new ArrayList<>();

        /**
         * AR-space anchor positions in tap order; calculateParam pairs entry i with mapPoints
         * entry i, so both lists must be filled in the same order.
         */
        private final ArrayList<Geo3DPoint> arPoints = new ArrayList<>();
        /**
         * Map-space control points; calculateParam shifts them in place by subtracting their mean.
         */
        private final ArrayList<Geo3DPoint> mapPoints = new ArrayList<>();

        //Adjustment
        CSevenParamTransferEngine paramTransferEngine = new CSevenParamTransferEngine();
        /**
         * Every use adds Xm, Ym and Zm to the engine's U, V and W results, undoing the centering
         * of the map points done in calculateParam.
         */
        CSevenParamTransferEngine.CAnswer answer = new CSevenParamTransferEngine.CAnswer();
        CErrorAnalysis errorAnalysis = new CErrorAnalysis();
        /**
         * Set by calculateParam, and cleared when the per-frame check fails or unSetup runs.
         */
        boolean hasCalculatedTransform = false;
        final ArrayList<CAdjustmentCondition> conditionList = new ArrayList<>();
        /**
         * Residuals stored in pairs: an even index holds a control point in map space and the next
         * odd index holds that point minus its transformed AR point; adjustError relies on this
         * layout.
         */
        final ArrayList<Geo3DPoint> recoredErrors = new ArrayList<>();

        // Provide for Multi-Thread Camera-position getter and setter

        final Object cameraLock = new Object();
        /**
         * Latest raw ARCore pose, overwritten every frame on the GL thread.
         */
        final Geo3DPoint arPos = new Geo3DPoint();
        final Geo3DPoint arV = new Geo3DPoint();
        final Geo3DPoint arUp = new Geo3DPoint();
        /**
         * Map-space pose built each frame once the transform exists; getCamera reads it under
         * cameraLock.
         */
        final Geo3DPoint pos = new Geo3DPoint();
        final Geo3DPoint v = new Geo3DPoint();
        final Geo3DPoint up = new Geo3DPoint();
        /**
         * Raised after each map pose is published and cleared by getCamera, so each pose is
         * returned once.
         */
        boolean hasUpdatedPositionByArcore = false;

        public ARHelper_ArCore(android.content.Context context)
        {
            super(context);

        }

        /**
         * If this hook runs, the renderers are made here; drawOnGlThread makes them itself when it
         * has not run, and the flag keeps them from being made twice.
         */
        @Override
        public void initOnGlThread()
        {
            super.initOnGlThread();
            initOnGlThreadForRenderer();

            hasInitializedOnGlThread = true;
        }

        /**
         * Each renderer loads its assets separately, so a missing plane texture or model file is
         * logged and the remaining renderers are still created; the background renderer's texture
         * is handed to the session every frame.
         */
        private void initOnGlThreadForRenderer()
        {
            // Create the texture and pass it to ARCore session to be filled during update().
            try
            {
                ShaderUtil.checkGLError("ContentValues", "Program creation");
            } catch (Exception e)
            {
            }
            backgroundRenderer.createOnGlThread(Context);

            // Prepare the other rendering objects.
            try
            {
                planeRenderer.createOnGlThread(Context, "trigrid.png");
            } catch (IOException e)
            {
                Log.e("ContentValues", "Failed to read plane texture");
            }

            try
            {
                virtualObject.createOnGlThread(Context, "andy.obj", "andy.png");
                virtualObject.setMaterialProperties(0.0f, 3.5f, 1.0f, 6.0f);
                virtualObjectShadow.createOnGlThread(Context, "andy_shadow.obj", "andy_shadow.png");
                virtualObjectShadow.setBlendMode(ObjectRenderer.BlendMode.Shadow);
                virtualObjectShadow.setMaterialProperties(1.0f, 0.0f, 0.0f, 1.0f);
            } catch (IOException e)
            {
                Log.e("ContentValues", "Failed to read obj file");
            }
        }

        /**
         * Forwards the surface size to the borrowed rotation helper, which must already be set
         * when this is called.
         */
        @Override
        public void onSizeChangedOnGlThread(int width, int height)
        {
            super.onSizeChangedOnGlThread(width, height);
            displayRotationHelper.onSurfaceChanged(width, height);
        }

        /**
         * Per frame: bind the camera texture, update the session, record the AR pose, handle at
         * most one queued tap, check and apply the transform, then draw the camera background and,
         * while not set up, planes and anchors. Exceptions are caught at the end and logged so the
         * GL thread keeps running.
         */
        @Override
        public void drawOnGlThread()
        {
            super.drawOnGlThread();
            if (hasInitializedOnGlThread == false) {
                initOnGlThreadForRenderer();
                hasInitializedOnGlThread = true;
            }

            // Without a session from the view nothing is drawn, not even the camera background.
            if (session == null)
            {
                return;
            }
            // Called before session.update so that a changed display rotation or size applies to
            // this frame.
            displayRotationHelper.updateSessionIfNeeded(session);

            try
            {
                // Must be set before update so ARCore fills the background renderer's texture.
                session.setCameraTextureName(backgroundRenderer.getTextureId());

                // Obtain the current frame from ARSession. When the configuration is set to
                // UpdateMode.BLOCKING (it is by default), this will throttle the rendering to the
                // camera framerate.
                Frame frame = session.update();
                com.google.ar.core.Camera camera = frame.getCamera();

                // The position is the pose's origin, the negated Z axis becomes the view direction
                // below, and the Y axis becomes the up vector.
                float[] _pos = camera.getDisplayOrientedPose().transformPoint(new float[]{0, 0, 0});
                float[] _v =    camera.getDisplayOrientedPose().getZAxis();
                float[] _up =   camera.getDisplayOrientedPose().getYAxis();

                // The camera looks along the negative Z axis.
                arPos.CopyFrom( _pos[0],_pos[1],_pos[2]);
                arV.CopyFrom(   ( new Geo3DPoint(-_v[0],  -_v[1],  -_v[2])).Normalize());
                arUp.CopyFrom(  ( new Geo3DPoint(_up[0],  _up[1],  _up[2])).Normalize());

                onARCameraChanged(arPos,arV,arUp);

                // Handle one tap per frame.
                MotionEvent tap = queuedSingleTaps.poll();		//Take and remove a tap from the front of the queue.
                // The tap is removed from the queue even when tracking is lost, so taps made while
                // not tracking are discarded.
                if (tap != null && camera.getTrackingState() == TrackingState.TRACKING)
                {
                    for (HitResult hit : frame.hitTest(tap))
                    {
                        // Check if any plane was hit, and if it was hit inside the plane polygon
                        Trackable trackable = hit.getTrackable();
                        // Creates an anchor if a plane or an oriented point was hit.
                        if ((trackable instanceof Plane
                                && ((Plane) trackable).isPoseInPolygon(hit.getHitPose()))
                                || (trackable instanceof Point
                                && ((Point) trackable).getOrientationMode()
                                == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL))
                        {
                            // Keep at most 20 anchors.
                            if (anchors.size() >= 20)
                            {
                                anchors.get(0).detach();
                                anchors.remove(0);
                            }
                            // Adding an Anchor tells ARCore that it should track this position in
                            // space. This anchor is created on the Plane to place the 3D model
                            // in the correct position relative both to the world and to the plane.
                            Anchor anchor = hit.createAnchor();
                            // Only the anchor's position is recorded as a control point; its
                            // orientation is not used.
                            float[] buffer = anchor.getPose().transformPoint(new float[]{0, 0, 0});
                            arPoints.add(new Geo3DPoint(buffer[0], buffer[1], buffer[2]));
                            anchors.add(anchor);

                            // The count update is posted to the UI thread because this code runs
                            // on the GL thread.
                            updateCountOfArPointsOnUiThread();
                            // Hits are sorted by depth. Consider only closest hit on a plane or oriented point.
                            break;
                        }
                    }
                }

                // While a transform exists but has not been accepted, the assignment stores the
                // result of the check; if the check fails the flag becomes false, the failure is
                // reported, and the block below is skipped. A passing check falls through to
                // accept the transform.
                if (hasCalculatedTransform
                        &&!isSetup
                        &&!(hasCalculatedTransform= verifyParameterOk(answer, camera)))
                {
                    onTransformAdjustmentVerified(dorlavex.common.Utility.ScanForActivity(Context), hasCalculatedTransform);
                }

                if (hasCalculatedTransform)
                {
                    // The first accepted frame sets isSetup, which stops tap collection and the
                    // plane and anchor drawing, and reports success once.
                    if (!isSetup) // Decide the first time
                    {
                        isSetup = true;
                        onTransformAdjustmentVerified(dorlavex.common.Utility.ScanForActivity(Context), hasCalculatedTransform);
                    }

                    synchronized (cameraLock)
                    {
                        // Direction and up are turned into points 100 units from the camera,
                        // transformed like positions and subtracted afterwards, so the rotation
                        // and scale of the transform act on them while its translation cancels
                        // out.
                        int adjustment = 100;

                        Geo3DPoint pos = new Geo3DPoint(
                                arPos.x + arV.x*adjustment,
                                arPos.y + arV.y*adjustment,
                                arPos.z + arV.z*adjustment);
                        Geo3DPoint up = new Geo3DPoint(
                                arPos.x + arUp.x*adjustment,
                                arPos.y + arUp.y*adjustment,
                                arPos.z + arUp.z*adjustment);

                        this.pos.CopyFrom(      paramTransferEngine.U(arPos,answer)+answer.Xm,
                                paramTransferEngine.V(arPos,answer)+answer.Ym,
                                paramTransferEngine.W(arPos,answer)+answer.Zm);
                        Geo3DPoint center = new Geo3DPoint(
                                paramTransferEngine.U(pos,answer)+answer.Xm,
                                paramTransferEngine.V(pos,answer)+answer.Ym,
                                paramTransferEngine.W(pos,answer)+answer.Zm);
                        Geo3DPoint above = new Geo3DPoint(
                                paramTransferEngine.U(up,answer)+answer.Xm,
                                paramTransferEngine.V(up,answer)+answer.Ym,
                                paramTransferEngine.W(up,answer)+answer.Zm);


                        // Each of the three points is shifted by the residual correction before
                        // the directions are taken from their differences.
                        adjustError(this.pos);
                        adjustError(center);
                        adjustError(above);

                        Geo3DPoint cameraV = center.Sub(this.pos);
                        Geo3DPoint cameraUp = above.Sub(this.pos);

                        cameraV.Normalize();
                        cameraUp.Normalize();

                        // Re-orthogonalizes: side = V x Up, then Up = side x V, which for a unit V
                        // leaves Up minus its part along V, so the final up is perpendicular to V
                        // and on the same side as before.
                        Geo3DPoint cameraAngleDirection = cameraV.CrossProduct(cameraUp);
                        cameraAngleDirection.Normalize();
                        cameraUp = cameraAngleDirection.CrossProduct(cameraV);
                        cameraUp.Normalize();

                        v.CopyFrom(cameraV);
                        this.up.CopyFrom(cameraUp);

                        hasUpdatedPositionByArcore = true;
                    }
                }

                try{
                    // Draw background.
                    ShaderUtil.checkGLError("ContentValues", "Draw");
                }catch(Exception e)
                {
                    Log.e("BEFORE BG",e.getMessage());
                }
                // The background is drawn even when tracking is paused; only the 3D overlays below
                // depend on tracking.
                backgroundRenderer.draw(frame);
                // If not tracking, don't draw 3d objects.
                if (camera.getTrackingState() == TrackingState.PAUSED)
                {
                    return;
                }

                // Get projection matrix.
                float[] projmtx = new float[16];
                // Near 0.1 and far 100 apply only to the plane and anchor drawing here.
                camera.getProjectionMatrix(projmtx, 0, 0.1f, 100.0f);

                // Get camera matrix and draw.
                float[] viewmtx = new float[16];
                camera.getViewMatrix(viewmtx, 0);

                final float lightIntensity = frame.getLightEstimate().getPixelIntensity();
                //When not adjusting
                if(!isSetup) {
                    // Visualize planes.
                    planeRenderer.drawPlanes(
                            session.getAllTrackables(Plane.class), camera.getDisplayOrientedPose(), projmtx);

                    // Visualize anchors created by touch.
                    float scaleFactor = 1.0f;
                    // Anchors that are not tracking are skipped instead of being drawn at a stale
                    // pose.
                    for (Anchor anchor : anchors) {
                        if (anchor.getTrackingState() != TrackingState.TRACKING)
                        {
                            continue;
                        }
                        // Get the current pose of an Anchor in world space. The Anchor pose is updated
                        // during calls to session.update() as ARCore refines its estimate of the world.
                        anchor.getPose().toMatrix(anchorMatrix, 0);

                        // Update and draw the model and its shadow.
                        virtualObject.updateModelMatrix(anchorMatrix, scaleFactor);
                        virtualObjectShadow.updateModelMatrix(anchorMatrix, scaleFactor);
                        virtualObject.draw(viewmtx, projmtx, lightIntensity);
                        virtualObjectShadow.draw(viewmtx, projmtx, lightIntensity);
                    }
                }

            } catch (Throwable t) {
                // Avoid crashing the application due to unhandled exceptions.
                Log.e("ContentValues", "Exception on the OpenGL thread", t);
            }
        }

        // Corrects a point by the recorded errors, weighted by distance to their map points.
        private void adjustError(Geo3DPoint point)
        {
            double totalDistance = 0.0;
            ArrayList<Double> distances = new ArrayList<>();
            ArrayList<Double> ws = new ArrayList<>();
            for (int i = 0 ; i<(recoredErrors.size()/2);i++)
            {
                Geo3DPoint originalMapPoint = recoredErrors.get(i*2);
                double dis = point.DistanceByPoint(originalMapPoint);
                distances.add(dis);
                totalDistance += dis;
            }
            // A zero distance would divide by zero in the weight, so the first exactly matching
            // control point gets weight 1 and all others 0, and the point takes that residual
            // alone.
            boolean hasZero = false;
            int index = -1;
            for (int i = 0 ; i<distances.size();i++)
            {
                if(distances.get(i)==0)
                {
                    index = i;
                    hasZero = true;
                    break;
                }
            }
            if(hasZero)
            {
                for (int i = 0 ; i<distances.size();i++)
                {
                    if(i == index)
                    {
                        ws.add(1.0);
                    }
                    else {
                        ws.add(0.0);
                    }
                }
            }
            else { for (int i = 0 ; i<distances.size();i++){ ws.add(totalDistance/distances.get(i)); } }
            // Example: distances 1 and 3 give a total of 4 and weights 4 and 4/3; residual x
            // values of 3 and 0 then shift x by (12 + 0) / (16/3) = 2.25, nearer the residual of
            // the closer control point.
            double totalweight = 0.0;
            double dU = 0.0;
            double dV = 0.0;
            double dW = 0.0;
            for (int i = 0; i<ws.size(); i++)
            {
                dU += ws.get(i)*recoredErrors.get(i*2+1).x;
                dV += ws.get(i)*recoredErrors.get(i*2+1).y;
                dW += ws.get(i)*recoredErrors.get(i*2+1).z;
                totalweight += ws.get(i);
            }
            dU = dU/totalweight;
            dV = dV/totalweight;
            dW = dW/totalweight;

            point.x += dU;
            point.y += dV;
            point.z += dW;
        }

        /**
         * Checks that looking up or down in AR space still looks up or down after the transform:
         * the camera position and a point 100 units ahead are both transformed, and the z of the
         * mapped forward direction is compared in sign with the y of the AR forward direction, the
         * negated Z axis.
         */
        private boolean verifyParameterOk(CSevenParamTransferEngine.CAnswer answer,com.google.ar.core.Camera camera)
        {
            float[] arTransformedAxis_Z = camera.getDisplayOrientedPose().getZAxis();
            float[] _pos = camera.getDisplayOrientedPose().transformPoint(new float[]{0, 0, 0});
            float[] _v =    camera.getDisplayOrientedPose().getZAxis();
            Geo3DPoint pos = new Geo3DPoint(_pos[0], _pos[1], _pos[2]);

            Geo3DPoint v = new Geo3DPoint(-_v[0], -_v[1], -_v[2]).Normalize();

            Geo3DPoint _3dCenter = new Geo3DPoint(
                    pos.x + v.x * 100,
                    pos.y + v.y * 100,
                    pos.z + v.z * 100);

            Geo3DPoint _pos3d = new Geo3DPoint(
                    paramTransferEngine.U(pos, answer) + answer.Xm,
                    paramTransferEngine.V(pos, answer) + answer.Ym,
                    paramTransferEngine.W(pos, answer) + answer.Zm);
            Geo3DPoint _3dCenter3d = new Geo3DPoint(
                    paramTransferEngine.U(_3dCenter, answer) + answer.Xm,
                    paramTransferEngine.V(_3dCenter, answer) + answer.Ym,
                    paramTransferEngine.W(_3dCenter, answer) + answer.Zm);

            Geo3DPoint real3dV = _3dCenter3d.Sub(_pos3d).Normalize();
            // D_Z is positive only when both components share a sign; a horizontal AR view gives 0
            // and is rejected.
            double D_Z = real3dV.z*-arTransformedAxis_Z[1];

            return D_Z > 0;
        }

        /**
         * Returns null until the GL thread has published a new map pose, and null again once that
         * pose has been read. Only the position is converted from EPSG 3826 to EPSG 4326, while v
         * and up are returned as computed; onCameraChanged receives the raw AR pose and the
         * converted map pose before the return.
         */
        @Override
        public Camera getCamera()
        {
            Geo3DPoint arP = new Geo3DPoint();
            Geo3DPoint arV = new Geo3DPoint();
            Geo3DPoint arUp = new Geo3DPoint();
            Geo3DPoint p = new Geo3DPoint();
            Geo3DPoint v = new Geo3DPoint();
            Geo3DPoint up = new Geo3DPoint();
            if (hasUpdatedPositionByArcore)
            {
                synchronized (cameraLock)
                {
                    arP.CopyFrom(arPos);
                    arV.CopyFrom(this.arV);
                    arUp.CopyFrom(this.arUp);

                    p.CopyFrom(pos);
                    v.CopyFrom(this.v);
                    up.CopyFrom(this.up);
                }
                hasUpdatedPositionByArcore = false;
                //Transform To WGS84
                long mapEpsg =3826;
                long rtnEpsg = 4326;
                // A new client is generated on every call for the fixed pair of codes, and p is
                // passed to its Transfer.
                EPSGEngine.Client client = EPSGEngine.getInstance().GenerateClient(mapEpsg, rtnEpsg);
                client.Transfer(p);

                onCameraChanged(arP,arV,arUp,p,v,up);
                return new Camera(p, v, up);
            }
            else
            {
                return null;
            }
        }

        @Override
        public boolean isSetup()
        {
            return isSetup;
        }

        /**
         * Re-reads the view's rotation helper and session, because the view creates them in its
         * onResume, possibly after this helper was attached and received nulls; this happens only
         * once the helper has been attached to a view.
         */
        @Override
        protected void resume()
        {
            if(hasSetToTerrrainView && terrainView!= null)
            {
                setDisplayRotationHelper(terrainView.displayRotationHelper);
                setSession(terrainView.session);
            }
        }

        /**
         * Session pausing is left to TerrainView.onPause.
         */
        @Override
        protected void pause()
        {
        }

        /**
         * Takes the view's current session and rotation helper, which are null if the view has not
         * resumed yet, and installs the tap handler on the view.
         */
        @Override
        public void onSetToTerrainView(TerrainView terrainView)
        {
            super.onSetToTerrainView(terrainView);
            this.terrainView = terrainView;

            setDisplayRotationHelper(terrainView.displayRotationHelper);
            setSession(terrainView.session);
            setupTap(terrainView);
        }

        void setDisplayRotationHelper(DisplayRotationHelper displayRotationHelper)
        {
            this.displayRotationHelper = displayRotationHelper;
        }

        void setSession(Session session)
        {
            this.session = session;
        }

        /**
         * Subclass hooks: onARCameraChanged runs on the GL thread with the raw pose every frame,
         * onCameraChanged runs inside getCamera, the transform hooks receive the Activity found
         * from Context, and the count hooks run on the UI thread.
         */
        public abstract void onCameraChanged(Geo3DPoint ArP,Geo3DPoint arV,Geo3DPoint arUp,Geo3DPoint p,Geo3DPoint v,Geo3DPoint up);
        public abstract void onARCameraChanged(Geo3DPoint ArP,Geo3DPoint arV,Geo3DPoint arUp);
        public abstract void onTransformAdjustmentCalculated(Activity activity,boolean hasCalculatedTransform);
        public abstract void onTransformAdjustmentVerified(Activity activity,boolean hasCalculatedTransform);
        public abstract void updateCountOfArPointsOnUiThread(ArrayList<Geo3DPoint> arPoints);
        public abstract void updateCountOfMapPointsOnUiThread(ArrayList<Geo3DPoint> mapPoints);

        /**
         * The posted runnable hands over the live arPoints list, which the GL thread may change
         * again before or after the callback reads it.
         */
        private void updateCountOfArPointsOnUiThread()
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateCountOfArPointsOnUiThread(arPoints);
                }
            });
        }

        private void updateCountOfMapPointsOnUiThread()
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateCountOfMapPointsOnUiThread(mapPoints);
                }
            });
        }

        private void showToast(final String toast)
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(Context, toast, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * If no Activity can be found from Context the runnable is dropped, so the UI callbacks
         * then never run.
         */
        private void runOnUiThread(Runnable runnable)
        {
            Activity activity = dorlavex.common.Utility.ScanForActivity(Context);
            if (activity != null)
            {
                activity.runOnUiThread(runnable);
            }
        }

        /**
         * Replaces the view's touch listener. Before setup, events go to the gesture detector,
         * whose onDown returns true so the down event is claimed and the rest of the gesture
         * arrives, letting onSingleTapUp fire; after setup the listener returns false and the
         * view's own touch handling takes over.
         */
        private void setupTap(TerrainView terrainView)
        {
            //SingleTap
            final GestureDetector gestureDetector =
                    new GestureDetector(
                            Context,
                            new GestureDetector.SimpleOnGestureListener()
                            {
                                @Override
                                public boolean onSingleTapUp(MotionEvent e)
                                {
                                    onSingleTap(e);
                                    return true;
                                }
                                @Override
                                public boolean onDown(MotionEvent e)
                                {
                                    return true;
                                }
                            });

            terrainView.setOnTouchListener(
                    new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            return isSetup()==false?gestureDetector.onTouchEvent(event):false;
                        }
                    });
        }
        private void onSingleTap(MotionEvent e)
        {
            // Queue tap if there is space. Tap is lost if queue is full.
            pushTap(e);
        }

        /**
         * Public entry point for taps; the queue is thread-safe, and the GL thread consumes at
         * most one queued tap per frame.
         */
        public void pushTap(MotionEvent motionEvent)
        {
            queuedSingleTaps.offer(motionEvent);
        }

        /**
         * Stores a new point rather than the caller's object, because calculateParam later shifts
         * the stored points in place.
         */
        public void addMapPointForAdjustment(Geo3DPoint point)
        {
            mapPoints.add(new Geo3DPoint(point));
            updateCountOfMapPointsOnUiThread();
        }

        /**
         * Every anchor is detached before the list is cleared, so ARCore stops tracking them.
         */
        public void clearArPoints()
        {
            arPoints.clear();
            for (Anchor anchor : anchors)
            {
                anchor.detach();
            }
            anchors.clear();
        }

        public void clearMapPoints()
        {
            mapPoints.clear();
        }

        /**
         * Resets both flags, so taps are collected and overlays drawn again and no map pose is
         * produced until a new fit succeeds; the recorded residuals and the old answer stay.
         */
        public void unSetup()
        {
            isSetup = false;
            hasCalculatedTransform = false;
        }

        public void clearSetup()
        {
            clearArPoints();
            clearMapPoints();
            unSetup();
            updateCountOfArPointsOnUiThread();
            updateCountOfMapPointsOnUiThread();
        }

        /**
         * Fits only when both lists have the same length; otherwise nothing changes and the
         * current flag is returned. Map points are centered on their mean, which goes into Xm, Ym
         * and Zm: map x values of 10 and 20 give a mean of 15 and centered values of -5 and 5.
         * Each AR point i and centered map point i then form one condition.
         */
        public boolean calculateParam()
        {
            if (arPoints.size() != mapPoints.size())
            {
                return hasCalculatedTransform;
            }
            int COUNT_OF_POINT = arPoints.size();
            //Calculate The translation of the local Coordinates
            answer.Xm = 0;
            answer.Ym = 0;
            answer.Zm = 0;

            for (int i = 0; i < COUNT_OF_POINT; i++)
            {
                answer.Xm += mapPoints.get(i).x;
                answer.Ym += mapPoints.get(i).y;
                answer.Zm += mapPoints.get(i).z;
            }
            answer.Xm /= COUNT_OF_POINT;
            answer.Ym /= COUNT_OF_POINT;
            answer.Zm /= COUNT_OF_POINT;

            for (int i = 0; i < COUNT_OF_POINT; i++)
            {
                mapPoints.get(i).x -= answer.Xm;
                mapPoints.get(i).y -= answer.Ym;
                mapPoints.get(i).z -= answer.Zm;
            }

            conditionList.clear();
            for (int i = 0; i < COUNT_OF_POINT; i++)
            {
                CPointAdjustmentCondition condition = new CPointAdjustmentCondition();
                condition.SrcPoint.CopyFrom(arPoints.get(i));
                condition.TarPoint.CopyFrom(mapPoints.get(i));
                conditionList.add(condition);
            }

            // The unknowns are reset to the same fixed starting values on every call rather than
            // starting from the previous answer.
            answer.DeltaX = 0;
            answer.DeltaY = 0;
            answer.DeltaZ = 0;
            answer.ThetaX = Math.PI / 3;
            answer.ThetaY = Math.PI / 3;
            answer.ThetaZ = Math.PI / 3;
            answer.ScaleLambda = 2;

            // Only a failure is reported here; success is reported from the GL thread once
            // verifyParameterOk has accepted the fit.
            hasCalculatedTransform = paramTransferEngine.CalculateParameter(conditionList, answer, errorAnalysis);
            if (!hasCalculatedTransform)
            {
                onTransformAdjustmentCalculated(dorlavex.common.Utility.ScanForActivity(Context), hasCalculatedTransform);
            }
            // Residuals must be recorded before the lists are cleared, since recordError reads
            // both; the map points it reads are still centered, and it adds the mean back.
            recordError(arPoints, mapPoints, answer);
            clearArPoints();
            clearMapPoints();
            updateCountOfArPointsOnUiThread();
            updateCountOfMapPointsOnUiThread();
            return hasCalculatedTransform;
        }

        /**
         * For each pair, stores the map point with its mean restored and, next to it, that point
         * minus the transformed AR point, the error the fit left behind. For example, a map point
         * of (15, 0, 0) whose AR point transforms to (14, 0, 0) stores (15, 0, 0) and then (1, 0,
         * 0).
         */
        private void recordError(final ArrayList<Geo3DPoint> arPoints,final ArrayList<Geo3DPoint> mapPoints,final CSevenParamTransferEngine.CAnswer answer)
        {
            // Residuals from any earlier fit are discarded, so only the latest control points
            // correct later poses.
            recoredErrors.clear();
            for (int i=0; i <arPoints.size();i++)
            {
                Geo3DPoint point = new Geo3DPoint(
                        paramTransferEngine.U(arPoints.get(i),answer)+answer.Xm,
                        paramTransferEngine.V(arPoints.get(i),answer)+answer.Ym,
                        paramTransferEngine.W(arPoints.get(i),answer)+answer.Zm);

                Geo3DPoint mapPoint = mapPoints.get(i).Plus(new Geo3DPoint(answer.Xm,answer.Ym,answer.Zm));
                recoredErrors.add(mapPoint);
                recoredErrors.add(mapPoint.Sub(point));
            }
        }

    }



}
