/*
 * Shows one dig record's details, fetches that application's route list and its already uploaded
 * videos from the server, and lets the user send a chosen video file for a chosen route, a list of
 * videos to delete, or both, in one post. Both server calls go through ThreadWork with this
 * activity as the ThreadAdapter: run does the network work and afterRun reads the results and
 * updates the screen. The action field, set before each excute call, picks the branch in both
 * methods and is cleared to 0 in afterRun's finally block. run hands its results to afterRun
 * through the shared fields resultString and jsonObject.
 */
package com.sellavel.tccgra.app.supplyimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.component.popover.ActionItem;
import ezek.component.popover.QuickAction;
import ezek.io.JsonTool;
import ezek.io.MagicFileChooser;
import ezek.net.HttpPostUtil;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;
import ezek.tool.TimeFormat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupplyVideoUploadActivity extends Activity implements View.OnClickListener, ThreadAdapter
        ,QuickAction.OnActionItemClickListener {

    public static SupplyVideoUploadActivity instance = new SupplyVideoUploadActivity();
    private String appno;
    private int itemId;
    private View alert_view;

    public static List<HashMap<String, Object>> getParentList() {
        return parentList;
    }

    public static SupplyVideoUploadActivity getInstance(){
        return instance;
    }

    private ProgressDialog prodig;
    private Button ezekActivityBack, ezekActivitySend;
    private TextView ezekActivityTittle, ezekVideoBrowse, ezekNoData,
            supplyUnityDisAddmitNumber, supplyUnityDisLocation, supplyUnityWorkdate, supplyUnityDisDispathNumber;
    private EditText itemLoc;// 照片座落位置敘述
    private int index1, index2, index3, index4, index5;//點選區間
    private TextView ezekVideoName;
    private QuickAction mesureTypeAction; // list for menu
    /**
     * Holds GET_VIDEO_LIST or UPLOAD_VIDEO while a request is being prepared, run and handled, and
     * 0 once afterRun has finished with it.
     */
    private int action; // upload video = 2, getVideoList = 1
    private TextView supplyListMeasureType;// 措施種類
    private ScrollView supplyUnityScroll;
    // 影片上傳用
    private MagicFileChooser choose;
    private String digno;
    private File videoFile;

    private int folderNum, llist_index;
    private JSONObject jsonObject;
    private List<HashMap<String, Object>> pictureList, problemList;
    private final String TAG = "~~YYao~~";
    private final static String PROBLEM_FOLDER_NAME = "folderPipeProblem";
    private final static String MAP_PICTURE_LIST_NAME = "map_picture_list";
    /**
     * num is the NUM value of the route picked in the menu, and is "" when sendCheck finds none.
     * resultString is the raw upload reply, and run sets it to "" on any exception so that
     * afterRun treats the upload as failed.
     */
    private String num, resultString = "", picType = "";
    private int workType;

    private final static int GET_VIDEO_LIST = 1, UPLOAD_VIDEO = 2, DELETE_VIDEO = 3;
    List<HashMap<String, Object>> clList = null;
    private static List<HashMap<String, Object>> parentList = null;

    private Handler handler = new Handler();

    /**
     * Both lists are built from the GET_VIDEO_LIST reply. ROUTE_LIST feeds the route menu in the
     * same order, so a menu position is also an index into it. VIDEO_LIST feeds vdList.
     */
    private LinkedList<HashMap<String, Object>> ROUTE_LIST = null,
                                                VIDEO_LIST = null;
    /**
     * Backing list of the RecyclerView adapter. sendCheck scans it for rows whose isDel is
     * non-empty.
     */
    private LinkedList<VideoList> vdList = new LinkedList<VideoList>();// 放入影像資訊
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Semicolon-joined video numbers to delete, rebuilt from scratch on each sendCheck and posted
     * as DEL_VIDEO.
     */
    private String del_video_no = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supply_vedio_detail);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        ezekActivityBack = (Button) findViewById(R.id.ezekActivityBack);
        ezekActivitySend = (Button) findViewById(R.id.ezekActivitySend);

        ezekActivityTittle = (TextView) findViewById(R.id.ezekActivityTittle);
        supplyUnityDisAddmitNumber = (TextView) findViewById(R.id.supplyUnityDisAddmitNumber);
        supplyUnityDisLocation = (TextView) findViewById(R.id.supplyUnityDisLocation);
        supplyUnityWorkdate = (TextView) findViewById(R.id.supplyUnityWorkdate);
        supplyUnityDisDispathNumber = (TextView) findViewById(R.id.supplyUnityDisDispathNumber);
        ezekVideoBrowse = (TextView) findViewById(R.id.ezekVideoBrowse);
        ezekVideoName = (TextView) findViewById(R.id.ezekVideoName);
        ezekNoData = (TextView) findViewById(R.id.ezekNoData);

        ezekActivityTittle.setText(getResources().getString(R.string.videoUpTittle));

        ezekActivityBack.setOnClickListener(this);
        ezekActivitySend.setOnClickListener(this);
        ezekVideoBrowse.setOnClickListener(this);
        ezekVideoName.setOnClickListener(this);

        supplyListMeasureType = (TextView) findViewById(R.id.supplyListMeasureType); // 措施項目
        supplyListMeasureType.setOnClickListener(this);

        // itemId indexes GlobalVar.getRecords() in initAuto, and falls back to 0 when the intent
        // has no extra.
        itemId = getIntent().getIntExtra("itemId", 0);
        digno = getIntent().getStringExtra("digno");
        appno = getIntent().getStringExtra("appno");

        GlobalVar.getInstance().setGlobalItemId(itemId);
        // 地點
        LayoutInflater factory = LayoutInflater.from(this);
        // The location dialog layout is inflated without a parent and is not added to this screen
        // here, so its EditText can be reached before any dialog shows it.
        alert_view = factory.inflate(R.layout.unity_add_loc_dialog, null);// keep reference
        itemLoc = (EditText) alert_view.findViewById(R.id.itemLoc);

        supplyUnityScroll = (ScrollView)findViewById(R.id.supplyUnityScroll);

        // The header is filled from the local record right away. The route and video lists appear
        // only after the server reply reaches afterRun.
        initAuto();
        getVideoList();
    }

    // Resume -----------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initAuto() {
        // The record must hold non-null DIGNO and ROUTE values, since toString is called on them
        // directly. The work date is shown as "start~end", each part formatted by
        // TimeFormat.dateFormatToDay.
        HashMap<String, Object> mainMap = (HashMap<String, Object>) GlobalVar.getRecords().get(itemId);

        supplyUnityDisAddmitNumber.setText(mainMap.get("DIGNO").toString());
        supplyUnityDisLocation.setText(mainMap.get("ROUTE").toString());
        supplyUnityWorkdate.setText(TimeFormat.dateFormatToDay((String) mainMap.get("DIGSDATE"))
                + "~" + TimeFormat.dateFormatToDay((String) mainMap.get("DIGEDATE")));
        supplyUnityDisDispathNumber.setText(appno);
    }

    // Events -----------------------------------------------------------------
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ezekActivityBack:

                // Leaving needs confirmation: "Yes" goes back without sending, and "No" only
                // closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("檔案尚未傳送")
                        .setMessage("檔案尚未傳送至後端伺服主機, 你確定不傳送直接離開?")
                        .setCancelable(false)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                            }
                        })
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;

            // 影片送出
            case R.id.ezekActivitySend:

                // The post starts only if there is a connection and sendCheck accepts the current
                // choices. The progress dialog is shown before the work starts and is dismissed at
                // the top of afterRun.
                if(TransportFactory.getInstance().haveInternet(SupplyVideoUploadActivity.this)){

                    if(sendCheck()){
                        action = UPLOAD_VIDEO;
                        prodig = ProgressDialog.show(SupplyVideoUploadActivity.this, "資料傳送中", "請稍候...");
                        new ThreadWork(SupplyVideoUploadActivity.this).excute();
                    }

                }else{
                    ShareTool.alertMessage(SupplyVideoUploadActivity.this
                            , "網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 無法使用此功能");
                }

                break;

            case R.id.ezekVideoBrowse:
            case R.id.ezekVideoName:

                // Request code 10 here must match the check in onActivityResult, or the chosen
                // file is never picked up.
                choose = new MagicFileChooser(SupplyVideoUploadActivity.this);
                choose.showFileChooser("*/*", "選取資料", false, true, 10);
                break;

        }

        // mesureTypeAction is created only after a successful route list reply, so tapping the
        // route field before that does nothing.
        if (v == supplyListMeasureType && mesureTypeAction != null) // 措施種類
            mesureTypeAction.show(supplyListMeasureType);
    }

    /**
     * Receive the chosen video file
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first chosen file is kept, replacing any earlier pick. The browse label is
        // hidden, while the file name view stays clickable so another file can be chosen.
        if(requestCode == 10){ // request code file 10 .
            if (resultCode == RESULT_OK && choose != null && choose.onActivityResult(requestCode, resultCode, data)) {
                File[] tmpFileArray = choose.getChosenFiles();

                if (tmpFileArray != null && tmpFileArray.length > 0){
                    videoFile = tmpFileArray[0];
                    int startIndex = (videoFile.getName().lastIndexOf('.') + 1) ;
                    int endIndex = videoFile.getName().length();
                    String newStr = videoFile.getName().substring(startIndex, endIndex);

                    ezekVideoName.setText(videoFile.getName());
                    ezekVideoBrowse.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void run() {
        // The server base address comes from the IPgis string resource, and both endpoints are
        // built on it.
        String ip = getResources().getString(R.string.IPgis);

        try {
            String url = ip + "/tccgraAppWebServices/uploadVideo.aspx";
            HttpPostUtil conn = new HttpPostUtil(url);

            if(action == UPLOAD_VIDEO){
                // With no chosen file, as in a delete-only post, the VIDEO_NAME and VIDEO parts
                // are left out and only the text fields are sent.
                if(videoFile != null && videoFile.exists()){
                    int size = (int) videoFile.length();
                    byte[] bytes = new byte[size];

                    try {
                        // read file into bytes
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(videoFile));
                        buf.read(bytes, 0, bytes.length);
                        buf.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.e("videoFile-1", e.toString());
                        // Each rethrow reaches the outer catch, which clears resultString so
                        // afterRun shows the retry dialog.
                        throw e;

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("videoFile-2", e.toString());
                        throw e;

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("videoFile-3", e.toString());
                        throw e;
                    }

                    conn.addTextParameter("VIDEO_NAME", videoFile.getName());
                    conn.addFileParameter("VIDEO", bytes);
                }

                conn.addTextParameter("DIGNO", digno);

                // 如果APP cannot get appno, it will create default appno!
                if(appno == null || "".equals(appno)){
                    appno = "1234";
                }
                conn.addTextParameter("APP_NO", appno);
                // num and del_video_no are the values left by the last sendCheck; either may be ""
                // when only the other operation is requested.
                conn.addTextParameter("NUM", num);
                conn.addTextParameter("DEL_VIDEO", del_video_no);

                conn.getTextParams();

                // The reply text is parsed into jsonObject, whose "result" field afterRun checks
                // for "1".
                resultString = conn.send();
                InputStream inputStream = new ByteArrayInputStream(resultString.getBytes());
                jsonObject = JsonTool.toJsonObject(inputStream);

            }else if(action == GET_VIDEO_LIST){

                // The list is fetched with a GET to a second page, passing APP_NO as a query
                // parameter. The reply must carry result, ROUTE_LIST and VIDEO_LIST.
                url = ip + "/tccgraAppWebServices/getUploadVideoList.aspx?";
                url += "APP_NO=" + appno;
                jsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
            }

        } catch (Exception e) {
            // Only resultString is reset here. After a failed list fetch jsonObject keeps its
            // previous value, which is null the first time, so afterRun skips building the lists.
            resultString = "";
            Log.e(TAG, "run-ex::" + e.toString());
        }
    }

    @Override
    public void afterRun() {
        if (prodig != null) {
            prodig.dismiss();
            prodig = null;
        }

        try {
            if(action == UPLOAD_VIDEO) {
                // An empty reply, or a result other than "1", counts as failure and offers a
                // retry. "Yes" sets action again because the finally block below has already
                // cleared it by the time the user answers. The retry reuses num and del_video_no
                // without running sendCheck again.
                if(resultString.equals("") || !jsonObject.getString("result").equals("1")){
                    new AlertDialog.Builder(this)
                            .setTitle("檔案傳送中斷")
                            .setMessage("檔案傳送中斷，是否要重新傳送尚未送出的檔案")
                            .setCancelable(false)
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    action = UPLOAD_VIDEO;
                                    prodig = ProgressDialog.show(SupplyVideoUploadActivity.this, "資料傳送中", "請稍候...");
                                    new ThreadWork(SupplyVideoUploadActivity.this).excute();
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }else{
                    // 送出成功
                    new AlertDialog.Builder(this)
                            .setTitle("傳送成功")
                            .setMessage("影片已成功傳送")
                            .setCancelable(false)
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                }
                            })
                            .show();
                }

            }else if(action == GET_VIDEO_LIST){
                // The menu is built before the list view, and both use the lists just parsed. This
                // reply arrives only once per screen, from onCreate, so vdList is filled only
                // once.
                if (jsonObject != null && jsonObject.getString("result").equals("1")) {
                    // 影像路段
                    ROUTE_LIST = (LinkedList<HashMap<String, Object>>) JsonTool.convertJSONArrayToList(
                            jsonObject.getJSONArray("ROUTE_LIST"), 0);
                    // 影像列表
                    VIDEO_LIST = (LinkedList<HashMap<String, Object>>) JsonTool.convertJSONArrayToList(
                            jsonObject.getJSONArray("VIDEO_LIST"), 0);

                    putMesureType();
                    rcViewIni();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "after run-JSONException::" + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "after run-Exception::" + e.toString());
        } finally {
            // Clearing action means a later run or afterRun with no new request set falls through
            // both branches.
            action = 0;
        }
    }

    private void getVideoList() {
        action = GET_VIDEO_LIST;

        // Any dialog still showing is dismissed first, so its reference is not lost when prodig is
        // replaced.
        if (prodig != null) {
            prodig.dismiss();
            prodig = null;
        }

        prodig = ProgressDialog.show(SupplyVideoUploadActivity.this, "資料讀取中", "請稍候...");
        new ThreadWork(SupplyVideoUploadActivity.this).excute();
    }

    /**
     * Returns true for null or for a value whose text is empty. For example " " gives false, since
     * its text has length 1.
     */
    public boolean isNull(Object obj) {
        boolean result = false;

        if (obj == null || obj.toString().isEmpty())
            result = true;

        return result;
    }

    //--------------------------------------------------------------------
    private void putMesureType() {
        // The route menu is created fresh each time it is built, so routes from an earlier reply
        // are not carried over.
        mesureTypeAction = new QuickAction(this, 1, 300, 200, "請挑選路段");
        addActionItem(mesureTypeAction, ROUTE_LIST);
        mesureTypeAction.setOnActionItemClickListener(this);
    }

    /**
     * 設定清單內容，放入路段名稱
     */
    public void addActionItem(QuickAction quickAction, List<HashMap<String, Object>> list) {
        // Each item's id is its index in the list, and its title is APP_ROUTE, which must be
        // non-null. This keeps menu positions aligned with ROUTE_LIST.
        for (int i = 0; i < list.size(); i++) {
            ActionItem actionItem = new ActionItem(i, list.get(i).get("APP_ROUTE").toString());
            quickAction.addActionItem(actionItem);
        }
    }

    /**
     * QuickAction onclick
     * keep the chosen route number and show its title.
     */
    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        if(source == mesureTypeAction){
            // pos indexes ROUTE_LIST directly, because addActionItem added one item per route in
            // list order.
            num = ROUTE_LIST.get(pos).get("NUM").toString();

            mesureTypeAction.setActionItemSelected(pos);
            supplyListMeasureType.setText(
                    source.getActionItem(pos).getTitle());
        }
    }

    private boolean sendCheck(){
        boolean result = false, video_B = false, delVideo_B = false, rout_B = false;

        try{
            String errMessage = "";

            // check upload video list
            if(videoFile != null && videoFile.exists()){
                video_B = true;
            }

            // check select routes
            if(num != null && !"".equals(num)){
                rout_B = true;
            }else{
                num = "";
            }


            // check select vedio list
            del_video_no = "";
            // For example, if rows with video numbers A7 and B2 have a non-empty isDel,
            // del_video_no becomes "A7;B2". The isDel value can come from the server's IS_DEL
            // field or from changes made to the row later.
            for(int i = 0; i < vdList.size(); i++){
                String idel = vdList.get(i).getIsDel();
                String vNo = vdList.get(i).getVideoNo();

                if(!TextUtils.isEmpty(idel)){
                    if(!"".equals(del_video_no)){
                        del_video_no += ";";
                    }
                    del_video_no += vNo;
                }
            }

            Log.e(TAG, "sendCheck() del_video_no:"+del_video_no);

            if(del_video_no != null && !"".equals(del_video_no)){
                delVideo_B = true;
            }

            // Cases traced: a video without a route, or a route without a video, trips the XOR and
            // asks for both, even when deletions are marked. A video with a route, or deletions
            // alone, passes with an empty message. No video, no route and no deletions asks the
            // user to choose an upload or a delete.
            if((video_B ^ rout_B)){
                errMessage = "「上傳影片」及「路段」皆必須挑選。";
            }else if(delVideo_B || (video_B && rout_B)){
                errMessage = "";
            }else if(!delVideo_B){
                errMessage = "請挑選「上傳影片」或「刪除影片」。";
            }

            // Any non-empty message blocks sending and is shown as an alert. An exception also
            // leaves result false.
            if("".equals(errMessage)){
                result = true;
            }else{
                ShareTool.alertMessage(SupplyVideoUploadActivity.this, "檢核欄位", errMessage);
            }
        }catch(Exception err){
            Log.e(TAG, " sendCheck() err :: " + err.toString());
        }

        return result;
    }

    public void addItem() {
        // Missing fields become "", so every VideoList row gets non-null strings. Rows are
        // appended to vdList, not replacing what is already there.
        for (int i = 0; i < VIDEO_LIST.size(); i++) {
            String VIDEO_NO = "", FILE_ONAME ="",
                    CR_DATE = "", IS_DEL = "";

            if(VIDEO_LIST.get(i).get("VIDEO_NO") != null){
                VIDEO_NO = VIDEO_LIST.get(i).get("VIDEO_NO").toString();
            }

            if(VIDEO_LIST.get(i).get("FILE_ONAME") != null){
                FILE_ONAME = VIDEO_LIST.get(i).get("FILE_ONAME").toString();
            }

            if(VIDEO_LIST.get(i).get("CR_DATE") != null){
                CR_DATE = VIDEO_LIST.get(i).get("CR_DATE").toString();
            }

            if(VIDEO_LIST.get(i).get("IS_DEL") != null){
                IS_DEL = VIDEO_LIST.get(i).get("IS_DEL").toString();
            }

            VideoList tmpData = new VideoList(VIDEO_NO,    //0
                    FILE_ONAME,  //1
                    CR_DATE,    //2
                    IS_DEL);    //3
            vdList.add(tmpData);
        }
    }

    private void rcViewIni() {

        // vdList is filled before the adapter is created from it, so the adapter's first count
        // already includes the server rows.
        addItem();

        // Using a layoutManger to help position the items on the screen
        // Use LinearLayoutManager

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        //改善效能
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new SupplyVideoAdapter(vdList);

        // The "no data" label stays visible only when the server returned no videos.
        if(mAdapter.getItemCount() > 0)
            ezekNoData.setVisibility(View.GONE);

        recyclerView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);
    }
}
