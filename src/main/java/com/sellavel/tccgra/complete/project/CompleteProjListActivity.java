/*
 * Shows the completed applications held in GlobalVar as a list and opens the tapped one in
 * CompleteCheckActivity. The list is rebuilt in refreshCompleteList each time the fragment resumes
 * and whenever a GpsClickEvent arrives through the bus, which is registered only between onResume
 * and onPause. Rebuilding merges adjacent rows of the same application into one, so each list
 * position is that row's index in the merged list, which is what is sent as itemId.
 */
package com.sellavel.tccgra.complete.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.app.complete.CompleteCheckActivity;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.eventbus.GpsClickEvent;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.squareup.otto.Subscribe;

import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CompleteProjListActivity extends Fragment implements AdapterView.OnItemClickListener {
    private  List<HashMap<String, Object>> allList = null;
    private ListView completeList;
    private TextView completeNoData;

    private SimpleAdapter completeAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_complete_proj_list, container,false);

        completeList  = (ListView) v.findViewById(R.id.completeList);
        completeNoData = (TextView) v.findViewById(R.id.completeNoData);
        // completeNoData is shown in place of the list while the adapter has no rows.
        completeList.setEmptyView(completeNoData );
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the refresh means GpsClick runs only while the fragment is resumed;
        // onPause undoes it.
        BusProvider.getInstance().register(this);
        refreshCompleteList();
    }

    private void refreshCompleteList() {
        String[] from = new String[]{"cardNum","digDate", "name", "loc", "completeAppno"};
        int[] to = new int[]{R.id.completeCardNumber,R.id.completeDigDate, R.id.completeName, R.id.completeLocation, R.id.completeAppno};
        List<HashMap<String, Object>> lvItems1 = new ArrayList<HashMap<String, Object>>();
        try {
            // The merge below calls put and remove on the list returned by getAllApplyList.
            if ((allList = GlobalVar.getInstance().getAllApplyList()) != null) {

                for (int ii = 0; ii < allList.size(); ii++) {
                    // 過濾相同工單，將相同工單的挖掘路線都列出，以拆單後的情況此定並不相同
                    if (ii == 0) ;
                    else if ((allList.get(ii).get("DIGNO").toString() + allList.get(ii).get("APP_NO").toString()).equals((allList.get(ii - 1).get("DIGNO").toString() + allList.get(ii - 1).get("APP_NO").toString()))) {
                        // Only neighbours are merged: when a row's DIGNO plus APP_NO equals the
                        // previous row's, its district, neighbourhood and route are appended to
                        // the previous row with ; between them, e.g. DIST_NAME A and B become A;B,
                        // and the row is then removed.
                        allList.get(ii - 1).put("DIST_NAME", allList.get(ii - 1).get("DIST_NAME").toString() + ";" + allList.get(ii).get("DIST_NAME").toString());
                        allList.get(ii - 1).put("NBA_NAME", allList.get(ii - 1).get("NBA_NAME").toString() + ";" + allList.get(ii).get("NBA_NAME").toString());
                        allList.get(ii - 1).put("APP_ROUTE", allList.get(ii - 1).get("APP_ROUTE").toString() + ";" + allList.get(ii).get("APP_ROUTE").toString());
                        allList.remove(ii);
                        // Stepping back after the removal makes the next row be compared against
                        // the same merged row, so three or more repeats collapse into one.
                        ii--;
                        continue;
                    }
                    HashMap<String, Object> itemlist = new HashMap<String, Object>();
                    itemlist.put(from[0], allList.get(ii).get("DIGNO").toString());
                    // Start and end dates are each cut to the day by TimeFormat and joined with ~.
                    itemlist.put(from[1], TimeFormat.dateFormatToDay(allList.get(ii).get("PRJ_S_DATE").toString()) + "~" + TimeFormat.dateFormatToDay(allList.get(ii).get("PRJ_E_DATE").toString()));
                    itemlist.put(from[2], allList.get(ii).get("APP_PRJNAME").toString());
                    // getAddress receives the ;-joined fields from the merge, with ; as the
                    // separator.
                    itemlist.put(from[3], ShareTool.getAddress(allList.get(ii).get("DIST_NAME").toString(), allList.get(ii).get("NBA_NAME").toString(), allList.get(ii).get("APP_ROUTE").toString(),";",false));
                    itemlist.put(from[4], allList.get(ii).get("APP_NO").toString());
                    lvItems1.add(itemlist);

                }
                completeAdapter = new SimpleAdapter(getActivity(), lvItems1,
                        R.layout.list_completelist, from, to);
                completeList.setAdapter(completeAdapter);
                //注册ListView的选中事件
                completeList.setOnItemClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Subscribe
    public void GpsClick(GpsClickEvent event){
        refreshCompleteList();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from completeList are handled.
        switch (parent.getId()) {

            case R.id.completeList:
                turnToComoleteCheck(position);
                break;


        }
    }
    //連接至工單詳細內容
    private void  turnToComoleteCheck(int pos) {
        Intent intent = new Intent(getActivity(), CompleteCheckActivity.class);
        // The request goes through the host activity's startActivityForResult, so the 2222 result
        // returns to that activity rather than to this fragment.
        intent.putExtra("itemId", pos);
        intent.putExtra("fromlist",0);
        getActivity().startActivityForResult(intent, 2222);
    }
}
