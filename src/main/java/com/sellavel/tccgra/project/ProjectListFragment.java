/*
 * Shows the shared apply list from GlobalVar as a list and folds adjacent records with the same
 * DIGNO into one row. Tapping a row starts the construct report screen. The fragment listens on
 * the bus only between onResume and onPause, and each resume and each ProjectGpsClickEvent
 * rebuilds the rows. Merging edits the shared records in place, so after a rebuild each row
 * position equals an index into unitList, which turnToConstructReport relies on.
 */
package com.sellavel.tccgra.project;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.sellavel.tccgra.app.report.ConstructReportActivity;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.eventbus.ProjectGpsClickEvent;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.squareup.otto.Subscribe;

import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProjectListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView projectList;
    private TextView projectNoData ;


    /**
     * Shared record list; after refreshProjectList it holds one merged record per displayed row,
     * so an adapter position indexes it directly.
     */
    private List<HashMap<String, Object>> unitList=null;
    private SimpleAdapter projectAdapter;

    boolean isAddressCom  = false;
    /**
     * Whether the earlier record's address already contains the current one; set during a merge
     * and read by getMultiValue to pick the separator for the size fields.
     */
    boolean isSameAddr = false;

    /**
     * Dialog choice index, reset to 0 before each dialog to match its preselected item.
     */
    private int kind;
    private String UPD_KND ="";



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tab_project_list , container, false);
        projectList = (ListView) v.findViewById(R.id.projectList);

        projectNoData =  (TextView) v.findViewById(R.id.projectNoData);
        // The ListView shows the no-data text whenever its adapter is empty or not yet set.
        projectList.setEmptyView(projectNoData);
        return v;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so events posted while paused are missed; the rebuild
        // below picks up any changes made meanwhile.
        BusProvider.getInstance().register(this);
        refreshProjectList();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Bus callback: any ProjectGpsClickEvent rebuilds the rows from the current shared list.
     */
    @Subscribe
    public void GpsClick(ProjectGpsClickEvent event){
        refreshProjectList();

    }


    private void refreshProjectList(){

        // Keys and view ids pair by position for SimpleAdapter: cardNum fills projectCardNumber,
        // and so on through DISPATCH_NO.
        String [] strIem = {"cardNum","digDate","name","loc","DISPATCH_NO" };
        int [] idComp = {R.id.projectCardNumber,R.id.projectDigDate,R.id.projectName,R.id.projectLocation,R.id.projectDispatchNo};

        //現有資料-----------------------------
        ArrayList<HashMap<String ,Object>> list = new ArrayList<HashMap<String, Object>>();

        HashMap<String ,Object> map;
        try {

            unitList = GlobalVar.getInstance().getApplyList();
            // With no list the method returns before touching the adapter, so any earlier rows
            // stay shown.
            if (unitList==null) return;
            // The bound is reread on each pass because merged records are removed from unitList
            // inside the loop.
            for (int i=0; i<unitList.size(); i++) {
                isAddressCom = false;

                if(i != 0){
                    // Only neighbouring records are compared, so duplicates of a DIGNO merge only
                    // when they sit next to each other in the list.
                    if ((unitList.get(i).get("DIGNO").toString()).equals(unitList.get(i-1).get("DIGNO").toString())) {
                        //原單號相同

                        // 相同單號的結果集 合併 重複單號第二筆刪除  data下一個(原第二筆) 一樣合併，刪除data 同樣的idex
                        map =new HashMap<String, Object>();

                        // The row built for record i-1 is edited in place, so the merged values
                        // appear in that same row.
                        map = list.get(list.size()-1);

                        map.put(strIem[0], unitList.get(i).get("DIGNO").toString());
                        // The date range is replaced with this record's dates, so a merged row
                        // shows the last duplicate's range, while its dispatch number stays the
                        // first one's.
                        map.put(strIem[1], TimeFormat.dateFormatToDay(unitList.get(i).get("PRJ_S_DATE").toString()) + "~" + TimeFormat.dateFormatToDay(unitList.get(i).get("PRJ_E_DATE").toString()));
                        map.put(strIem[2], getMultiValue(unitList.get(i).get("DIGNO").toString(),unitList.get(i-1).get("APP_PRJNAME").toString(), unitList.get(i).get("APP_PRJNAME").toString(),"APP_PRJNAME"));


                        // The earlier record already holds values folded in by previous merges, so
                        // three records with one DIGNO accumulate: addresses A, B, C give A;B and
                        // then A;B;C.
                        map.put(strIem[3], getMultiValue(unitList.get(i).get("DIGNO").toString(), unitList.get(i-1).get("address").toString(), unitList.get(i).get("address").toString(),"address"));

                        // Computed before the earlier record's address is rewritten below and
                        // before the size fields, whose separator it chooses: a contained address
                        // gives ',', otherwise ';'.
                        isSameAddr = (unitList.get(i-1).get("address").toString()).contains(unitList.get(i).get("address").toString());


                        // Merged values are written back into record i-1 so later duplicates and
                        // turnToConstructReport see the combined data.
                        unitList.get(i-1).put("address", getMultiValue(unitList.get(i).get("DIGNO").toString(),unitList.get(i-1).get("address").toString(), unitList.get(i).get("address").toString(),"address"));
                        unitList.get(i-1).put("A_LONG", getMultiValue(unitList.get(i).get("DIGNO").toString(), unitList.get(i-1).get("A_LONG").toString(), unitList.get(i).get("A_LONG").toString(),"A_LONG"));
                        unitList.get(i-1).put("A_WIDE", getMultiValue(unitList.get(i).get("DIGNO").toString(), unitList.get(i-1).get("A_WIDE").toString(), unitList.get(i).get("A_WIDE").toString(),"A_WIDE"));
                        unitList.get(i-1).put("A_DEPTH", getMultiValue(unitList.get(i).get("DIGNO").toString(), unitList.get(i-1).get("A_DEPTH").toString(),  unitList.get(i).get("A_DEPTH").toString(),"A_DEPTH"));
                        unitList.get(i-1).put("AREA", getMultiValue(unitList.get(i).get("DIGNO").toString(), unitList.get(i-1).get("AREA").toString(), unitList.get(i).get("AREA").toString(),"AREA"));
                        unitList.get(i-1).put("APP_NO", getMultiValue(unitList.get(i).get("DIGNO").toString(), unitList.get(i-1).get("APP_NO").toString(), unitList.get(i).get("APP_NO").toString(),"APP_NO"));

                        unitList.get(i-1).put("APPUNIT_NAME", getMultiValue(unitList.get(i).get("DIGNO").toString(), unitList.get(i-1).get("APPUNIT_NAME").toString(), unitList.get(i).get("APPUNIT_NAME").toString(),"APPUNIT_NAME"));
                        unitList.get(i-1).put("APP_PRJNAME", getMultiValue(unitList.get(i).get("DIGNO").toString(), unitList.get(i-1).get("APP_PRJNAME").toString(), unitList.get(i).get("APP_PRJNAME").toString(),"APP_PRJNAME"));

                        // Removing record i and stepping i back makes the next pass compare the
                        // record that slid into slot i against the same merged record; DIGNO X, X,
                        // X ends as one row.
                        unitList.remove(i);
                        i--;

                        continue;
                    }
                }
                map =new HashMap<String, Object>();
                map.put(strIem[0], unitList.get(i).get("DIGNO").toString());
                map.put(strIem[1], TimeFormat.dateFormatToDay(unitList.get(i).get("PRJ_S_DATE").toString()) + "~" + TimeFormat.dateFormatToDay(unitList.get(i).get("PRJ_E_DATE").toString()));
                map.put(strIem[2], unitList.get(i).get("APP_PRJNAME").toString());
                map.put(strIem[3], unitList.get(i).get("address").toString());
                map.put(strIem[4], unitList.get(i).get("DISPATCH_NO").toString());
                list.add(map);


            }


            // Every kept record added exactly one row, so list and unitList now share indexes.
            projectAdapter = new SimpleAdapter(getActivity(), list, R.layout.list_projectlist, strIem, idComp);
            projectList.setAdapter(projectAdapter);
            projectList.setOnItemClickListener(this);

        }catch (Exception err){
            err.printStackTrace();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from the project list are handled; the position is used directly as the
        // unitList index.
        if (parent.getId() == R.id.projectList) {
            turnToConstructReport(position);
        }
    }

    private void turnToConstructReport(final int ppos) {
        String OPEN_ADDR_CNT = unitList.get(ppos).get("OPEN_ADDR_CNT").toString();
        String ADDR_CNT = unitList.get(ppos).get("ADDR_CNT").toString();
        // Four cases: both counts 0 shows an error and stops; only OPEN_ADDR_CNT 0 sends OPEN;
        // only ADDR_CNT 0 sends CLOSE; both non-zero lets the user choose.
        if (OPEN_ADDR_CNT != null && "0".equals(OPEN_ADDR_CNT) && ADDR_CNT != null && "0".equals(ADDR_CNT)) {
            ShareTool.alertMessage(getActivity(), "資料驗證錯誤", "本案件已全數退場，無法進行通報。");
            return;
        }
        else if (OPEN_ADDR_CNT != null && "0".equals(OPEN_ADDR_CNT) && ADDR_CNT != null && !"0".equals(ADDR_CNT)) {
            //施工中 只能開工
            Intent intent = new Intent(getActivity(), ConstructReportActivity.class);
            intent.putExtra("UPD_KND", "OPEN");
            intent.putExtra("itemId", ppos);
            intent.putExtra("fromlist", 0);
            // Started through the activity with request code 1111, so the result is delivered to
            // the activity.
            getActivity().startActivityForResult(intent, 1111);
            return;
        }
        else if (OPEN_ADDR_CNT != null && !"0".equals(OPEN_ADDR_CNT) && ADDR_CNT != null && "0".equals(ADDR_CNT)) {
            //完工中 只能竣工
            Intent intent = new Intent(getActivity(), ConstructReportActivity.class);
            intent.putExtra("UPD_KND", "CLOSE");
            intent.putExtra("itemId", ppos);
            intent.putExtra("fromlist", 0);
            getActivity().startActivityForResult(intent, 1111);
            return;
        } else {
            //來判別是　開工或是竣工
            kind = 0;
            UPD_KND = "";
            String[] type = this.getResources().getStringArray(R.array.constructReportKnd);

            // Not cancelable, so only the OK or cancel button closes it, and cancel starts
            // nothing.
            new AlertDialog.Builder(getActivity()).setTitle("請選擇通報類別").setSingleChoiceItems(type, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only records the choice; nothing is sent until the positive button is
                    // pressed.
                    kind = which;
                }
            }).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(getActivity(), ConstructReportActivity.class);

                    // Index 0 maps to OPEN and 1 to CLOSE; any other index would leave UPD_KND
                    // empty.
                    switch (kind) {
                        case 0:
                            UPD_KND = "OPEN";
                            break;

                        case 1:
                            UPD_KND = "CLOSE";
                            break;
                    }

                    intent.putExtra("UPD_KND", UPD_KND);
                    // ppos is final because this listener runs after the enclosing method has
                    // returned.
                    intent.putExtra("itemId", ppos);
                    intent.putExtra("fromlist", 0);
                    getActivity().startActivityForResult(intent, 1111);

                }
            }).setNegativeButton("取消", null).setCancelable(false).show();

        }



    }


    /**
     * Merges one field of two same-DIGNO records. Size fields always join, using the separator
     * chosen by isSameAddr. The address, and every field of a DIGNO starting with U, joins with
     * ';' unless the earlier value already contains the new one. Other fields keep the earlier
     * value. Example: for DIGNO U9, Road and Road give Road, while Road and Pipe give Road;Pipe.
     */
    private String getMultiValue (String digno, String lastValue ,String value ,String key)  {
        String rtnV = "";


        // Substring test on a comma list; for the keys passed in this class it matches exactly
        // A_LONG, A_WIDE, A_DEPTH and AREA.
        if("A_LONG,A_WIDE,A_DEPTH,AREA".contains(key)){
            // No containment check here, so equal sizes repeat: 3 and 3 with the same address give
            // 3,3.
            rtnV = getCombineValue(lastValue,value,isSameAddr);
        }else if (digno.startsWith("U")||key.equals("address")){
            //1. 單號 是 U 開頭 或為地址
            if(!(lastValue.contains(value))){

                if(!key.equals("address")){
                    //1.1 不為地址 直接合併
                    rtnV = getCombineValue(lastValue,value);
                }else{
                    //1.2 為地址 合併並標記地址已合併
                    rtnV = getCombineValue(lastValue,value);
                    isAddressCom=true;

                }
            }else {
                //1.3 lastValue 已包含 新加入的 value
                rtnV=lastValue;
                if(key.equals("address")) {
                    isAddressCom=false;

                }
            }
        }else {
            //單號 不是 U 開頭 且不為地址 保留原值
            rtnV = lastValue;
        }



        return rtnV;
    }

    /**
     * Separator ',' when the addresses matched, ';' otherwise; for example 2.5 and 4 give 2.5,4 or
     * 2.5;4.
     */
    private String getCombineValue(String lastValue,String value,boolean isSameAddr){
        String rtnV="";
        String splitStr;
        if (isSameAddr){
            splitStr = ",";
        }else{
            splitStr = ";";
        }
        rtnV = lastValue + splitStr + value;


        return rtnV;
    }

    /**
     * Always joins with ';'.
     */
    private String getCombineValue(String lastValue,String value){
        String rtnV="";
        String splitStr;

        splitStr = ";";

        rtnV = lastValue + splitStr + value;

        return rtnV;
    }

}
