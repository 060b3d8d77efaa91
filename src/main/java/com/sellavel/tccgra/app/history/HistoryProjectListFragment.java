/*
 * Shows the history list held in GlobalVar as ListView rows and opens a detail screen for a tapped
 * row. It rebuilds the rows on each resume and on every ProjectGpsClickEvent. It is on the bus
 * only while resumed, so events posted while paused are missed, and the next onResume refresh
 * covers them.
 */
package com.sellavel.tccgra.app.history;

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

public class HistoryProjectListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView projectList;
	private TextView projectNoData;
	private List<HashMap<String,Object>> unitList = null;
	private SimpleAdapter projectAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.history_tab_project_list, container, false);
		this.projectList = (ListView) v.findViewById(R.id.projectList);
		this.projectNoData = (TextView) v.findViewById(R.id.projectNoData);
		// Shows projectNoData whenever the adapter has no rows, for example when a query returns
		// an empty list.
		this.projectList.setEmptyView(this.projectNoData);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		
		refreshProjectList();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}
	
	@Subscribe
	public void GpsClick(ProjectGpsClickEvent event){
		refreshProjectList();
	}

	/**
	 * Each stored map's APP_NO, DIGNO, APP_DATE, APP_PRJNAME and address fill the row keys, kept
	 * in list order, so a row position equals its index in the stored list. A null list leaves the
	 * previous adapter in place. A non-String value throws ClassCastException, which is caught,
	 * and no adapter is set.
	 */
	private void refreshProjectList() {
		String[] from = {"appno", "cardNum", "appDate", "name", "loc"};
		int[] to = {R.id.projectAppno, R.id.projectCardNumber, R.id.projectAppDate, R.id.projectName, R.id.projectLocation};
		List<HashMap<String,Object>> data = new ArrayList<HashMap<String, Object>>();

		try {
			unitList = GlobalVar.getInstance().getHistoryApplyList();
			
			if (unitList!= null) {
				for (int i = 0; i < unitList.size(); i++) {
					HashMap<String, Object> s3 = new HashMap<String, Object>();
					s3.put(from[0], (String) unitList.get(i).get("APP_NO"));
					s3.put(from[1], (String) unitList.get(i).get("DIGNO"));
					// The raw date text goes through TimeFormat.dateFormatToDay before display.
					s3.put(from[2], TimeFormat.dateFormatToDay((String) unitList.get(i).get("APP_DATE")));
					s3.put(from[3], (String) unitList.get(i).get("APP_PRJNAME"));
					s3.put(from[4], (String) unitList.get(i).get("address"));
					data.add(s3);
				}
				
				projectAdapter = new SimpleAdapter(getActivity(), data, R.layout.list_history_projectlist, from, to);
				this.projectList.setAdapter(projectAdapter);
				this.projectList.setOnItemClickListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		if (parent.getId() == R.id.projectList) {
			turnToConstructReport(position);
		}
	}
	
	/**
	 * The row position goes out as itemId. The activity starts the screen, so its result reaches
	 * HistoryProjectActivity.onActivityResult, which acts only on resultCode 1111.
	 */
	private void turnToConstructReport(int pos) {	
		Intent detailIntent = new Intent(getActivity(), HistoryConstructReportActivity.class);
		detailIntent.putExtra("itemId", pos);
		detailIntent.putExtra("fromlist", 0);
		getActivity().startActivityForResult(detailIntent, 1111);
	}
}
