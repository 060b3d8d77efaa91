/*
 * Plays a camera's live or recorded HLS stream on a zoomable texture view, with a list of the
 * camera's recorded periods beside it. The activity is its own ThreadAdapter: onCreate and list
 * taps set action, show a progress dialog and hand the activity to ThreadWork; run() then fetches
 * JSON from the camera server, and afterRun() turns it into the list, the stream URL and the error
 * label. A player is built only for nowShowUrl, either from the texture listener once a surface
 * exists or directly from afterRun. It is released on back, on destroy and before each switch of
 * stream. The activity also acts as the MediaController's player control by delegating to the
 * current MediaPlayer.
 */
package com.sellavel.tccgra.cctv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

import uzb.uz.PanZoomPlayer.pan.zoom.ZoomableTextureView;

public class CCTVMediaPlayerActivity extends Activity implements MediaController.MediaPlayerControl,ThreadAdapter, View.OnClickListener {

    private ZoomableTextureView videoView;
    private FrameLayout topView;
    private Button ezekBack;
    private ProgressDialog prodig;

    /**
     * Results of run(): the stream URL reply, the camera position/status reply and the
     * recorded-period array. Each is null after its request fails, and afterRun() reads all three.
     */
    private JSONObject nowUrlJsonObject = null ;
    private JSONObject nowStateJsonObject = null;
    private JSONArray historyJsonArray = null;
    private String nowShowUrl = "";
    private SimpleAdapter cameraAdapter;
    private ListView cameraMenuLV;
    /**
     * Entries behind the list rows. Index 0 is the live entry that afterRun adds in front of the
     * converted recorded periods. The list stays null until that first afterRun reaches the list
     * step.
     */
    private LinkedList<HashMap<String, Object>> cameraMenu = null;
    private TextView cctv_title,cctv_error;

    private String cameraName,cameraID;
    private final String TAG = "~cctvPlayer~";

    // Declare variables to store mobile display height and width
    private int displayHeight;
    private int displayWidth;
    /**
     * Position of the tapped row in cameraMenu, or -1 until a row is tapped. run() and afterRun()
     * both read it for the same request.
     */
    private int choiceItem = -1 ;
    /**
     * Values for action. run() and afterRun() test the literal 999, which equals getCameraList.
     */
    private final int getCameraList = 999;
    private final int getNowCameraLUrl = 888;
    /**
     * Selects which branch run() and afterRun() take. afterRun() resets it to -1 in its finally
     * block.
     */
    private int action = -1 ;
    private DisplayMetrics displayMetrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_player_sample);
        topView = (FrameLayout) findViewById(R.id.top_view);
        ezekBack = (Button) findViewById(R.id.ezekBack);
        ezekBack.setOnClickListener(this);
        // Both extras come from the launching intent. cameraID goes into every request URL, while
        // cameraName is used only for the title.
        cameraName = getIntent().getStringExtra("cameraName");
        cameraID = getIntent().getStringExtra("cameraID");
        cctv_title = (TextView) findViewById(R.id.cctv_title);
        cctv_error = (TextView) findViewById(R.id.cctv_error);


        cctv_title.setText(cameraName);

        // The first job loads the recorded periods, the camera status and the live stream URL. The
        // dialog shown here is dismissed in run() and again in afterRun().
        action = getCameraList;
        prodig = ProgressDialog.show(this, "監視器連線中","請稍候...");
        new ThreadWork(CCTVMediaPlayerActivity.this).excute();
    }

    /**
     * Sizes the texture view to the full display in pixels and registers the surface listener. The
     * first available surface then prepares the player for nowShowUrl.
     */
    private void iniVideo(){
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout rightD = (FrameLayout)findViewById(R.id.top_view);
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;


        videoView = (ZoomableTextureView) findViewById(R.id.mp4view);
        FrameLayout.LayoutParams par = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        par.width = displayWidth;
        par.height = displayHeight;

        videoView.setLayoutParams(par);
        videoView.setSurfaceTextureListener(textureListener);
        // The zoomable view gets the same display size that setAspectRatio later uses.
        videoView.setDisplayMetrics(displayWidth, displayHeight);
    }

    @Override
    public void run(){
        String url = GlobalVar.getInstance().getUrlCamera();
        if(action==999) {
            // The recorded-period request has its own try. A failure there leaves historyJsonArray
            // null but still lets the status and stream requests run.
            try {
                // The query uses a fixed start and end time span rather than one derived from the
                // current time.
                String urlToTransport = url + "/api/Camera/GetRecordTimePeriod?" + "cameraid=" +cameraID +"&starttime=2019-01-01T00:00:00.000&endtime=2031-12-31T00:00:00.000";
                historyJsonArray = JsonTool.toJsonArray(TransportFactory.getInstance().transport(urlToTransport));
            }catch(Exception ex){
                historyJsonArray = null;
                Log.e(TAG, "run-歷程清單 ex::"+ Log.getStackTraceString(ex));
            }finally {
                if(prodig!=null)
                    prodig.dismiss();
            }

            try {
                String urlToTransport = url+"/api/Camera/GetPosition?"+"cameraid="+cameraID+"&starttime=";
                String urlToTransport2 = url+"/api/Camera/GetRealtimeStream?"+"cameraid="+cameraID+"&streamtype=HLS";
                // If the status request throws, the stream request is skipped and both objects are
                // set to null.
                nowStateJsonObject = JsonTool.toJsonObject( TransportFactory.getInstance().transport(urlToTransport));
                nowUrlJsonObject  =  JsonTool.toJsonObject(TransportFactory.getInstance().transport(urlToTransport2));
            }catch(Exception ex){
                nowStateJsonObject = null;
                nowUrlJsonObject = null;
                Log.e(TAG, "run-stat ex::"+ Log.getStackTraceString(ex));
            }finally {
                if(prodig!=null)
                    prodig.dismiss();
            }
        }else if(action==getNowCameraLUrl){
            try {
                // The chosen entry's startTime becomes the starttime parameter; for the live row
                // at index 0 that value is the literal "now".
                String stTime = cameraMenu.get(choiceItem).get("startTime").toString();
                String urlToTransport = url+"/api/Camera/GetPasstimeStream?streamtype=HLS&account=passview&cameraid="+cameraID+"&starttime="+stTime;
                nowUrlJsonObject  = JsonTool.toJsonObject(TransportFactory.getInstance().transport(urlToTransport));
            }catch(Exception ex){
                nowUrlJsonObject = null;
                Log.e(TAG, "run-ex::"+ Log.getStackTraceString(ex));
            }
        }
    }

    @Override
    public void afterRun(){
        try{
            if(action==999) {
                // If either request failed, its object is null and getString throws. The catch
                // below then shows the connection-failure text, and no list is built.
                String sm = nowStateJsonObject.getString("message");
                nowShowUrl = nowUrlJsonObject.getString("streamurl");
                cameraMenu = new LinkedList<HashMap<String, Object>>();
                if (historyJsonArray != null) {
                    // The converted array replaces the empty list. When the array is null, the
                    // list holds only the live entry.
                    cameraMenu = (LinkedList<HashMap<String, Object>>) JsonTool.convertJSONArrayToList(historyJsonArray, 0);
                }
                // The live stream is always the first entry of the list
                HashMap<String, Object> m = new HashMap<String, Object>();
                m.put("message", sm);
                m.put("durationMS", "0");
                m.put("startTimeMS", "0");
                m.put("startTime", "now");
                m.put("streamurl", nowShowUrl);
                cameraMenu.addFirst(m);
                // refreshList runs even when the status message is not success, so recorded
                // periods can still be picked.
                refreshList();
                // Only a success message builds the video view; any other message is shown to the
                // user in cctv_error.
                if ("success".equals(sm)) {
                    iniVideo();
                    cctv_error.setVisibility(View.INVISIBLE);
                } else {
                    cctv_error.setText("主機回應訊息:"+sm);
                    cctv_error.setVisibility(View.VISIBLE);
                }
            }else if(action==getNowCameraLUrl){
                nowShowUrl = nowUrlJsonObject.getString("streamurl");
                // HLS playlists end in .m3u8, so a "}.m3u?" in the URL is widened:
                // ".../x}.m3u?a=1" becomes ".../x}.m3u8?a=1". The result no longer contains
                // "}.m3u?", so running it again changes nothing.
                if(nowShowUrl!=null && !"".equals(nowShowUrl) && nowShowUrl.contains("}.m3u?") ){
                    nowShowUrl = nowShowUrl.replace("}.m3u?","}.m3u8?");
                }
                // The old player is released and set to null before iniVideo. A surface that is
                // already there gets no new callback, so the new player is prepared here; without
                // one, the first surface callback prepares it for nowShowUrl.
                if(mediaPlayer!=null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                iniVideo();
                // The status shown is the chosen entry's stored message, not a fresh reply. An
                // entry with no message key makes toString throw into the catch.
                String sm = cameraMenu.get(choiceItem).get("message").toString();
                if ("success".equals(sm)) {
                    if(surface!=null)
                        prepareVideoView();
                    cctv_error.setVisibility(View.INVISIBLE);
                } else {
                    cctv_error.setText("主機回應訊息:"+sm);
                    cctv_error.setVisibility(View.VISIBLE);
                }

            }
        }catch(Exception ex){
            Log.e(TAG, "afterRun-ex::"+ Log.getStackTraceString(ex));
            cctv_error.setText("監視器連線失敗");
            cctv_error.setVisibility(View.VISIBLE);
        }finally {
            // With action reset here, a later run or afterRun without a new request matches
            // neither branch and does nothing.
            action = -1;
            if(prodig!=null)
                prodig.dismiss();
        }
    }

    private MediaController mediacontroller;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * Builds one row per cameraMenu entry showing its startTime, in the same order, so a row
     * position indexes cameraMenu directly. Tapping row i sets choiceItem to i and re-enters
     * run()/afterRun() with the past-stream action.
     */
    private void refreshList(){
        String[] from = new String[]{"cameraName"};
        int[] to = new int[]{R.id.cameraName};
        ArrayList<HashMap<String, Object>> reCamera = new ArrayList<HashMap<String, Object>>();
        try {
            if (cameraMenu != null) {
                Log.e(TAG, "cameraMenu::" + cameraMenu.size());
                for (int i = 0; i < cameraMenu.size(); i++) {
                    String tmp_startTime = cameraMenu.get(i).get("startTime").toString();
                    // Entries whose startTime has no "T", such as the live entry's "now", get the
                    // live-signal label. Timestamps in date-T-time form keep their own text.
                    if(!tmp_startTime.contains("T")){
                        tmp_startTime = "即時訊號";
                    }
                    HashMap<String, Object> temp = new HashMap<String, Object>();
                    temp.put(from[0], tmp_startTime);
                    reCamera.add(temp);
                }
                // A fresh adapter and click listener are set on each call, replacing any previous
                // rows.
                cameraMenuLV = (ListView) findViewById(R.id.cameraMenuLV);
                cameraAdapter = new SimpleAdapter(this, reCamera, R.layout.list_camera_history, from, to);
                cameraMenuLV.setAdapter(cameraAdapter);
                cameraMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.e(TAG, " onItemClick ::" + position);
                        choiceItem = position;
                        action = getNowCameraLUrl;
                        prodig = ProgressDialog.show(CCTVMediaPlayerActivity.this, "監視器連線中","請稍候...");
                        new ThreadWork(CCTVMediaPlayerActivity.this).excute();
                    }
                });
            }
        }catch(Exception ex){
            Log.e(TAG, "ex::"+ex.toString());
            ex.printStackTrace();
        }
    }

    private void setOnPrepare(){
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the stream is prepared. setAspectRatio reads the
                // video size from the player and runs 1000 ms after start.
                try {
                    mediaPlayer.start();
                    mediacontroller.hide();
                    mediacontroller.setEnabled(true);
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            setAspectRatio();
                        }
                    }, 1000);
                }catch(Exception xc){
                    Log.e(TAG, "setOnPrepare-ex::"+ Log.getStackTraceString(xc));
                }
            }
        });
    }

    /**
     * Creates a new player and controller for nowShowUrl, attaches the current surface if there is
     * one, and prepares asynchronously so onPrepared starts playback. The field is overwritten
     * directly, so callers release or null-check any previous player first, as afterRun and the
     * texture listener do.
     */
    private void prepareVideoView() {
        try {
            mediaPlayer = new MediaPlayer();
            mediacontroller = new MediaController(this);
            mediacontroller.setAnchorView(topView);
            videoView.setMediaController(mediacontroller);
            mediacontroller.hide();
            mediacontroller.setMediaPlayer(this);
            // Same widening as in afterRun; it has no effect on a URL that is already widened.
            if(nowShowUrl!=null && !"".equals(nowShowUrl) && nowShowUrl.contains("}.m3u?") ){
                nowShowUrl = nowShowUrl.replace("}.m3u?","}.m3u8?");
            }
            Uri video = Uri.parse(nowShowUrl);

            mediaPlayer.setDataSource(CCTVMediaPlayerActivity.this, video);
            // With no surface yet, the player is prepared without output, and the texture listener
            // attaches one later through setSurface.
            if(surface!=null)
                mediaPlayer.setSurface(surface);
            mediacontroller.hide();
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener, which would finish the activity.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Toast.makeText(CCTVMediaPlayerActivity.this, "Can not read file", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        setOnPrepare();
        setOnCompletion();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Setting the field to null lets the check in onDestroy skip a second release.
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Ties player output to the texture view's lifetime. A new surface either prepares a player or
     * is handed to the existing one, and a destroyed surface is detached and released.
     */
    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {


        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            CCTVMediaPlayerActivity.this.surface = new Surface(surface);
            // With no player yet, one is prepared here for nowShowUrl and given this surface at
            // once.
            if(mediaPlayer==null){
                prepareVideoView();
            }else{
                mediaPlayer.setSurface(CCTVMediaPlayerActivity.this.surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Covers a size change that arrives while no Surface is held. It then re-runs
            // setAspectRatio, which uses the stored display size rather than the width and height
            // passed here.
            if(CCTVMediaPlayerActivity.this.surface==null)
                CCTVMediaPlayerActivity.this.surface = new Surface(surface);
            if(mediaPlayer==null){
                prepareVideoView();
            }
            setAspectRatio();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true tells TextureView to release the SurfaceTexture itself.
            if(mediaPlayer!=null)
                mediaPlayer.setSurface(null);
            // The player is detached first so that it no longer targets the Surface released here.
            if(CCTVMediaPlayerActivity.this.surface!=null){
                CCTVMediaPlayerActivity.this.surface.release();
                CCTVMediaPlayerActivity.this.surface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };

    /*
*   High level logic for setting video aspect ratio
* */
    public final  void setAspectRatio ()
    {
        try {
            // A null mediaPlayer throws here, and the exception is only logged.
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();

            // If videoHeight is 0 the proportion is Infinity, or NaN when width is also 0. Either
            // way the cast below yields a surfaceH of 0.
            float videoProportion = (float) videoWidth / (float) videoHeight;

            int screenWidth = displayWidth;
            int screenHeight = displayHeight;
            final int surfaceW = screenWidth;
            // Only the height is scaled; the width always fills the display. For example, a
            // display width of 1920 with a 1280x720 video gives a proportion of about 1.778, so
            // surfaceH is (int)(1920 / 1.778) = 1080.
            final int surfaceH = (int) (screenWidth / videoProportion);
            int widthOffset = (screenWidth - surfaceW) >> 1;
            int heightOffset = (screenHeight - surfaceH) >> 1;

                // Layout is posted through runOnUiThread, and the view is placed at the top left
                // with full width and the computed height rather than centred.
                runOnUiThread(new Runnable() {
                    public void run() {
                        videoView.layout(0, 0, surfaceW, surfaceH);
                    }
                });




        }catch(Exception ex)
        {
            Log.e(TAG, "setAspectRatio-ex::"+ Log.getStackTraceString(ex));
        }

    }

    private void setOnCompletion(){
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Reaching the end of the stream finishes the activity.
                Log.d("current position: "+mediaPlayer.getCurrentPosition(),
                        "  duration: "+mediaPlayer.getDuration()+" oncompletion");
                CCTVMediaPlayerActivity.this.finish();
            }
        });
    }

    /**
     * Override methods to connect with MediaController class
     */
    @Override
    public void start() {
        // Control calls go straight to mediaPlayer, so they must only arrive while a player
        // exists.
        mediaPlayer.start();
    }
    @Override
    public void pause() {
        mediaPlayer.pause();
    }
    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }
    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }
    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }
    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }
    /**
     * Buffering is reported as 0 percent, and the audio session below as 0, rather than values
     * read from the player.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }
    @Override
    public boolean canPause() {
        return true;
    }
    /**
     * Both seek directions report false, so MediaController disables its rewind and fast-forward
     * buttons, while canPause true keeps the pause button.
     */
    @Override
    public boolean canSeekBackward() {
        return false;
    }
    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void onClick(View view) {
        // The on-screen back button takes the same path as the system back key, so the player is
        // released. The exit animation is then replaced with a left-to-right slide.
        if(view.getId()==R.id.ezekBack) {
            CCTVMediaPlayerActivity.this.onBackPressed();
            overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        }
    }
}
