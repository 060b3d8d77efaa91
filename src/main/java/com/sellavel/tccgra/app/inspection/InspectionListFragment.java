/*
 * Shows the inspection list held in GlobalVar in a ListView. The rows are rebuilt on every resume
 * and whenever a ProjectGpsClickEvent arrives, which InspectionListActivity posts after storing
 * fetched data. The fragment is on the bus only between onResume and onPause. Tapping a row opens
 * InspectionFolderActivity with the row position, started through the host activity with request
 * code 1111 so that the result reaches the activity's onActivityResult.
 */
package com.sellavel.tccgra.app.inspection;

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
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.eventbus.ProjectGpsClickEvent;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.squareup.otto.Subscribe;

import ezek.tool.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

 public class InspectionListFragment extends Fragment implements AdapterView.OnItemClickListener{
	private ListView projectList;
	private TextView projectNoData ;
	private SimpleAdapter projectAdapter;
	private List<HashMap<String, Object>> unitList = null;
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.inspection_tab_project_list, container, false);
        projectList = (ListView) v.findViewById(R.id.projectList);
		projectNoData = ((TextView)v.findViewById(R.id.projectNoData));
		// projectNoData is shown in place of the list whenever the adapter has no rows.
		projectList.setEmptyView(projectNoData);

        return v;
    }

	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		refreshProjectList();
	}

	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void GpsClick(ProjectGpsClickEvent event) {
		refreshProjectList();
	}

	private void refreshProjectList(){
		// Each key both reads the source map and names the row field, and it is paired by index
		// with the view id at the same position in to.
		String[] from = new String[]{"HOLENUM", "ENGINENUM", "E_SDATE", "PERSON","E_ADDRES","REASON" };
		int[] to = new int[] { R.id.projectHOLENUM , R.id.projectENGINENUM,  R.id.projectE_SDATE, R.id.projectPERSON ,
				R.id.projectE_ADDRES , R.id.projectREASON  };
		ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String, Object>>();

		try{
			unitList = GlobalVar.getInstance().getInspectionApplyList();

			//清單列表
			for(int i=0; i<unitList.size();i++){
				HashMap<String,Object> data1 = new HashMap<String, Object>();
				data1.put(from[0], (String)unitList.get(i).get("HOLENUM"));
				data1.put(from[1], (String)unitList.get(i).get("ENGINENUM"));
				// Only E_SDATE is reformatted, through TimeFormat.dateFormatToDay; a non-string
				// value in any field throws a cast exception, which is caught below.
				data1.put(from[2], TimeFormat.dateFormatToDay((String)unitList.get(i).get("E_SDATE")) );
				data1.put(from[3], (String)unitList.get(i).get("PERSON"));
				data1.put(from[4], (String)unitList.get(i).get("E_ADDRES"));
				data1.put(from[5], (String)unitList.get(i).get("REASON"));
				data.add(data1);
			}

			if(unitList!=null) {
				// A new adapter replaces the old one on each refresh instead of updating it.
				projectAdapter = new SimpleAdapter(getActivity(),data, R.layout.list_inspection_projectlist, from, to);
				projectList.setAdapter(projectAdapter);
				projectList.setOnItemClickListener(this);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId()==R.id.projectList) {
			//開啟工案報工畫面
			turnToConstructReport(position);
		}
	}

	private void turnToConstructReport(int pos){
		 Intent intent = new Intent();
		 intent.setClass(getActivity(), InspectionFolderActivity.class);
		 // Rows are built in list order, so the position is also the index into GlobalVar's
		 // inspection list as it was at the last refresh.
		 intent.putExtra("itemId", pos);
		intent.putExtra("fromlist", 0);
		 getActivity().startActivityForResult(intent , 1111);
	 }
 }
