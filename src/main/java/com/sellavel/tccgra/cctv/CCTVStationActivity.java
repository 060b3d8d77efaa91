/*
 * Plays one camera's HLS video and lists its recorded periods, so the user can switch between the
 * live stream and past footage. onCreate sets action to the list request and starts a ThreadWork
 * on this activity: run fetches the camera state, the live stream URL and the record periods over
 * HTTP into fields, and afterRun turns them into the list and the player. Tapping a row sets
 * action to the past-stream request and starts another ThreadWork, whose run fetches that row's
 * stream URL and whose afterRun swaps the player. The action field is the switch shared by these
 * phases and is reset to -1 after every afterRun; the VTPS presenter is built in createVideoFrame,
 * restarted in onResume and released in onPause.
 */
package com.sellavel.tccgra.cctv;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.base.CpamiDVHeaderView;
import ezek.base.NavigationBar;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import jp.satorufujiwara.player.VideoSource;
import jp.satorufujiwara.player.VideoTexturePresenter;
import jp.satorufujiwara.player.VideoTextureView;
import jp.satorufujiwara.player.hls.HlsVideoSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class CCTVStationActivity extends CpamiDVHeaderView implements ThreadAdapter
{
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // The navigation bar goes into contentView first and the player layout below it; that
        // layout must hold the views named cctv_error1 and videoTextureView1, which
        // createVideoFrame looks up by name.
        NavigationBar nb = new NavigationBar(this);
        //設定左側按鈕為返回
        nb.setLeftBarButton("返回");
        //設定navigationBar的Title
        nb.setBarTitle("監視器");
        nb.setNavigationBarListener(this);
        contentView.addView(nb);
        LayoutInflater factory2 = LayoutInflater.from(this);
        View v2 = factory2.inflate(R.layout.fragment_player_sample, null);
        contentView.addView(v2);

        // cameraID goes into every request URL built in run; cameraName is only stored.
        cameraName = getIntent().getStringExtra("cameraName");
        cameraID = getIntent().getStringExtra("cameraID");
        action = getCameraList;

        // The dialog is dismissed in run's finally block for both actions, so it closes whether
        // the requests succeed or fail.
        prodig = ProgressDialog.show(this, "監視器連線中","請稍候...");
        new ThreadWork(this).excute();
    }

    @Override
    protected void onResume() {
        // Only a presenter already made by createVideoFrame is restarted; onPause destroyed it, so
        // onCreate, prepare and play are all called again, in that order.
        for (int i = 0; i < VTPS.length; i++) {
            if(VTPS[i]!=null){
                VTPS[i].onCreate();
                VTPS[i].prepare();
                VTPS[i].play();
            }
        }
        super.onResume();
    }
    @Override
    protected void onPause() {
        // Releasing each presenter stops playback while the activity is hidden, and the array slot
        // keeps the object so onResume can start it again.
        for (int i = 0; i < VTPS.length; i++) {
            if(VTPS[i]!=null){
                VTPS[i].release();
                VTPS[i].onDestroy();
            }
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
    /********************************************************************************/
    public void keepVideoAlive(){

    }
    //顯示畫面
    private void createVideoFrame(String shoURL,String status) {
        try {
            int streamIndex =1;
            // The address comes from the nowShowUrl field, which both callers also pass as shoURL;
            // a path ending in }.m3u? is rewritten, e.g. .../{x}.m3u?t=1 becomes .../{x}.m3u8?t=1,
            // before it is parsed.
            if(nowShowUrl!=null && !"".equals(nowShowUrl) && nowShowUrl.contains("}.m3u?")) nowShowUrl = nowShowUrl.replace("}.m3u?","}.m3u8?");
            // streamIndex 1 selects the views with ids cctv_error1 and videoTextureView1 and
            // presenter slot 0.
            int errorID = getResources().getIdentifier("cctv_error" + streamIndex, "id", getPackageName());
            TextView cctv_error = (TextView) findViewById(errorID);
            int resId = getResources().getIdentifier("videoTextureView" + streamIndex, "id", getPackageName());
            VideoTextureView videoTextureView = (VideoTextureView) findViewById(resId);

            Log.e("~ezekYao~","status::"+status);
            Log.e("~ezekYao~","nowShowUrl::"+nowShowUrl);
            String hostStatus = status;
            // Any status other than success, such as the host's message from GetPosition, is shown
            // as text and no player is built; a null status throws here and is only logged.
            if(!hostStatus.equals("success")){
                cctv_error.setText("主機回應訊息:"+hostStatus);
                cctv_error.setVisibility(View.VISIBLE);
            }else {
                // The stream starts here; after a pause onResume prepares and plays it again.
                VTPS[streamIndex - 1] = new VideoTexturePresenter(videoTextureView);
                VideoSource source = HlsVideoSource.newBuilder(Uri.parse(nowShowUrl), "UserAgent").build();
                VTPS[streamIndex - 1].setSource(source);
                VTPS[streamIndex - 1].onCreate();
                VTPS[streamIndex - 1].prepare();
                VTPS[streamIndex - 1].play();
                cctv_error.setText("");
                cctv_error.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(),"createVideoFrame ex::"+Log.getStackTraceString(ex));
        }
    }
    /********************************************************************************/
    public class timerTask extends TimerTask {

        @Override
        public void run() {
            // Posting through handler makes keepVideoAlive run on the thread that created the
            // handler instead of the Timer's thread.
            handler.post(updateData);
        }
    }
    /**
     * One slot, since only streamIndex 1 is used; index 0 holds the current presenter, or null
     * before the first stream.
     */
    private VideoTexturePresenter[] VTPS = new VideoTexturePresenter[1];

    private Timer timer = new Timer(true);
    private Handler handler = new Handler();
    private int TimerTaskSec = 60000;
    private Runnable updateData = new Runnable() {
        @Override
        public void run() {
            keepVideoAlive();
        }
    };

    /*******************************************************************************/

    //值變數
    private final int getCameraList = 999;
    private final int getNowCameraLUrl = 888;
    private int action = -1;
    private JSONObject nowUrlJsonObject = null;
    private JSONObject nowStateJsonObject = null;
    private JSONArray historyJsonArray = null;
    private String nowShowUrl = "";

    private ListView cameraMenuLV;
    /**
     * cameraMenu holds the record periods converted from JSON, with a now entry at index 0, so a
     * list position indexes straight into it.
     */
    private LinkedList<HashMap<String, Object>> cameraMenu = null;
    private SimpleAdapter cameraAdapter;
    private final String TAG = "~ezekYao~";
    private String cameraName;
    private String cameraID;
    @Override
    public void run() {
        String ip = GlobalVar.getInstance().getUrlCamera();
        /**
         * 呈現即時CCTV影像
         * */
        if(action == getCameraList){
            try {
                //監視器現在URL
                String getNowStateUrl = ip+"/api/Camera/GetPosition?cameraid="+cameraID+"&starttime=";
                String getNowUrl = ip+"/api/Camera/GetRealtimeStream?cameraid="+cameraID+"&streamtype=HLS";
                // Record periods are requested over a fixed window from the start of 2019 to the
                // end of 2031.
                String getHistoryListUrl = ip+"/api/Camera/GetRecordTimePeriod?cameraid="+cameraID+"&starttime=2019-01-01T00:00:00.000&endtime=2031-12-31T00:00:00.000";
                nowStateJsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(getNowStateUrl));
                nowUrlJsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(getNowUrl));
                historyJsonArray = JsonTool.toJsonArray(TransportFactory.getInstance().transport(getHistoryListUrl));
                Log.e(TAG,"historyJsonArray::"+historyJsonArray.toString());
                Log.e(TAG,"nowUrlJsonObject::"+nowUrlJsonObject.toString());
                Log.e(TAG,"nowStateJsonObject::"+nowStateJsonObject.toString());
            } catch (Exception ex) {
                // On any failure all three results are nulled, so afterRun throws on the first
                // getString, logs it, tells the user, and leaves the list and video as they were.
                nowStateJsonObject = null;
                nowUrlJsonObject = null;
                historyJsonArray = null;
                Log.e(TAG,"run-ex::"+Log.getStackTraceString(ex));
            }finally {
                if (prodig != null) prodig.dismiss();
            }
        }
        else if(action == getNowCameraLUrl){
            try {
                Log.e(TAG,"getNowCameraLUrl run-::"+cameraMenu.toString());
                // choiceItem is the tapped position; for row 0 startTime is now, so the
                // past-stream endpoint is called with starttime=now for the live view.
                String starttime = cameraMenu.get(choiceItem).get("startTime").toString();
                String getHistoryShowUrl = ip+"/api/Camera/GetPasstimeStream?streamtype=HLS&account=passview&cameraid="+cameraID+"&starttime="+starttime;
                nowUrlJsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(getHistoryShowUrl));
            } catch (Exception ex) {
                // A failed request nulls the URL, so afterRun throws before releasing the old
                // presenter and the current video keeps playing.
                nowUrlJsonObject = null;
                Log.e(TAG,"run-ex::"+Log.getStackTraceString(ex));
            }finally {
                if (prodig != null) prodig.dismiss();
            }
        }

    }



    @Override
    public void afterRun() {
        try {
            if(action == getCameraList){
                // noeMessage is the state message from GetPosition and decides in createVideoFrame
                // whether the player starts.
                String noeMessage = nowStateJsonObject.getString("message");
                nowShowUrl = nowUrlJsonObject.getString("streamurl");
                // The cast expects JsonTool to return a LinkedList; if it does not, the
                // ClassCastException goes to the catch below and the user sees the toast.
                cameraMenu =(LinkedList<HashMap<String, Object>>) JsonTool.convertJSONArrayToList(historyJsonArray,0);
                //增加"現在"
                HashMap<String, Object> nowData = new HashMap<>();
                // The entry carries message and startTime, the keys refreshList reads, so the top
                // row shows now and success.
                nowData.put("message","success");
                nowData.put("durationMS","0");
                nowData.put("startTimeMS","0");
                nowData.put("startTime","now");
                nowData.put("streamurl",nowShowUrl);
                cameraMenu.addFirst(nowData);
                refreshList();
                createVideoFrame(nowShowUrl,noeMessage);
            }else if(action == getNowCameraLUrl){
                nowShowUrl = nowUrlJsonObject.getString("streamurl");
                // The old presenter is released before slot 0 is replaced, because
                // createVideoFrame overwrites the reference without releasing it.
                if(VTPS[0]!=null){
                    VTPS[0].release();
                    VTPS[0].onDestroy();
                }
                // success is passed because no state request is made for a past stream.
                createVideoFrame(nowShowUrl,"success");
            }
        } catch (Exception e) {
            Log.e(TAG,"afterRun-ex::"+Log.getStackTraceString(e));
            Toast.makeText(this, "監視器連線失敗，請稍後再試", Toast.LENGTH_LONG).show();
        } finally{
            // Resetting in finally makes any later run or afterRun do nothing until a row click or
            // onCreate sets action again.
            action = -1;
        }


    }
    private int choiceItem = -1;

    private void refreshList() {
        String[] from = new String[]{"cameraName", "cameraID"};
        int[] to = new int[]{R.id.cameraName,R.id.cameraID};
        ArrayList<HashMap<String, Object>> lvItems1 = new ArrayList<HashMap<String, Object>>();
        try {
            if (cameraMenu != null ) {
                Log.e(TAG,"cameraMenu::"+cameraMenu.size());
                for (int ii = 0; ii < cameraMenu.size(); ii++) {
                    HashMap<String, Object> itemlist = new HashMap<String, Object>();
                    // Each row shows startTime in the cameraName view and message in the cameraID
                    // view.
                    itemlist.put(from[0], cameraMenu.get(ii).get("startTime").toString());
                    itemlist.put(from[1], cameraMenu.get(ii).get("message").toString());
                    lvItems1.add(itemlist);
                }
                cameraMenuLV = (ListView) findViewById(R.id.cameraMenuLV);
                cameraAdapter = new SimpleAdapter(this, lvItems1,
                        R.layout.list_camera_show, from, to);
                cameraMenuLV.setAdapter(cameraAdapter);
                // The listener is set again on every refresh; each tap records the position and
                // action before starting a new ThreadWork that reads them.
                cameraMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.e(TAG," onItemClick ::"+position);
                        choiceItem = position;
                        action = getNowCameraLUrl;
                        prodig = ProgressDialog.show(CCTVStationActivity.this,
                                "監視器連線中", "請稍候...");
                        new ThreadWork(CCTVStationActivity.this).excute();
                    }

                });
            }
        }catch (Exception e){
            Log.e(TAG,"ex::"+e.toString());
            e.printStackTrace();
        }
    }



}
