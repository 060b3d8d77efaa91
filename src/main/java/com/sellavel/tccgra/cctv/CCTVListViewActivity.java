/*
 * Loads the camera list from the camera host in GlobalVar at /api/Camera/GetDatas when created,
 * showing a progress dialog, then lists each camera's name and id. Tapping a row opens
 * CCTVMediaPlayerActivity with that camera. onCreate starts a ThreadWork: run() stores the fetched
 * array in jsonArray, and afterRun() turns it into cameraList and calls refreshList, or alerts
 * when the array is null or empty. A static field exposes the most recently created instance.
 */
package com.sellavel.tccgra.cctv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.base.CpamiDVHeaderView;
import ezek.base.NavigationBar;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCTVListViewActivity extends CpamiDVHeaderView implements ThreadAdapter {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so an
     * older instance being destroyed does not clear a newer one.
     */
    private static CCTVListViewActivity instance;

    public static CCTVListViewActivity getInstance() {
        return instance;
    }

    private final String TAG = "~ezekYao~";
    private String Tag = "MessageViewActivity";
    private ListView journalListView;
    private String url = "";
    private JSONObject jsonObject = null;
    private JSONObject jsonObject1 = null;
    private String group_id = "";
    private String nodeId = "";

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        instance = this;

        NavigationBar nb = new NavigationBar(this);
        nb.setLeftBarButton("返回");
        nb.setBarTitle("攝影機清單");
        nb.setNavigationBarListener(this);
        contentView.addView(nb);

        final LayoutInflater inflater = LayoutInflater.from(this);
        final View layout = inflater.inflate(R.layout.activity_message_listview, null);
        contentView.addView(layout);

        // This dialog is dismissed in the finally block of run().
        prodig = ProgressDialog.show(CCTVListViewActivity.this, "監視器連線中", "請稍候...");
        new ThreadWork(this).excute();
    }

    /**
     * Builds an untyped map with the keys detail_tag, title and nodeChildren.
     */
    private Map createGroupObj(String detail_tag, String title, List nodeChildren) {
        Map temp = new HashMap();
        temp.put("detail_tag", detail_tag);
        temp.put("title", title);
        temp.put("nodeChildren", nodeChildren);
        return temp;
    }


    private SimpleAdapter cameraAdapter;
    /**
     * Copies each camera's "name" and "id" into new maps under the keys cameraName and cameraID,
     * which match from, using toString so that non-string JSON values still display. It does
     * nothing when cameraList is null. Any exception, such as a missing name, is logged and leaves
     * the list without an adapter.
     */
    private final void refreshList() {
        String[] from = new String[] { "cameraName", "cameraID"};
        int[] to = new int[] { R.id.cameraName, R.id.cameraID};

        ArrayList data = new ArrayList();
        try {
            if (cameraList != null) {
                for (int i = 0; i < cameraList.size(); i++) {
                    HashMap d = new HashMap();
                    d.put(from[0], cameraList.get(i).get("name").toString());
                    d.put(from[1], cameraList.get(i).get("id").toString());
                    data.add(d);
                }

                journalListView = (ListView) findViewById(R.id.list_journal);
                cameraAdapter = new SimpleAdapter(CCTVListViewActivity.this,
                        data,
                        R.layout.list_camera_show,
                        from,
                        to);

                journalListView.setAdapter(cameraAdapter);

                //Item click event start
                journalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        HashMap ret = (HashMap) cameraAdapter.getItem(position);
                        //step one: get the tag of the item

                        String tag = (String) ret.get("detail_tag");

                        //step two: pass the selected camera to the player
                        Intent i = new Intent(CCTVListViewActivity.this, CCTVMediaPlayerActivity.class);

                        // data is built in cameraList order, so the adapter position is also the
                        // index into cameraList.
                        i.putExtra("itemId", position);
                        i.putExtra("cameraName", cameraList.get(position).get("name").toString());
                        i.putExtra("cameraID", cameraList.get(position).get("id").toString());

                        //step three: open the player activity
                        startActivity(i);
                    }
                });
            }
        }catch (Exception e){
            Log.e(TAG, "ex::"+e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Set in afterRun, then read by refreshList and the click handler.
     */
    private List<HashMap<String, Object>> cameraList = null;
    private JSONArray jsonArray=null;

    @Override
    public void run() {
        try {
            String hostUrl = GlobalVar.getInstance().getUrlCamera();
            url = hostUrl+ "/api/Camera/GetDatas";
            jsonArray = JsonTool.toJsonArray(TransportFactory.getInstance().transport(url));
        }catch (Exception e){
            jsonArray=null;
            Log.e(TAG, "run-ex::"+ Log.getStackTraceString(e));
        }finally {
            if(prodig!=null)
                prodig.dismiss();
        }
    }

    @Override
    public void afterRun() {
        try {
            if(jsonArray!=null) {
                cameraList = JsonTool.convertJSONArrayToList(jsonArray, 0);

             // An empty array shows an alert and the list is never built.
             if (cameraList.size() < 1)
                    ShareTool.alertMessage(this, "連結監視器失敗", "查無攝影機資料");
                else {
                    refreshList();
                }
            }else
            {
                // A null array means the fetch or parse failed in run().
                ShareTool.alertMessage(this, "連結監視器失敗", getString(R.string.error_network));
            }
        }catch(JSONException e){
            Log.e(TAG, "afterRun-JSONException ex::"+Log.getStackTraceString(e));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "afterRun-Exception ex::"+Log.getStackTraceString(e));
        }
    }

}
