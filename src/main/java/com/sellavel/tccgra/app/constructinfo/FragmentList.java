/*
 * Lists the projects held in GlobalVar, keeping only rows whose category matches the selected
 * filter_case (0 keeps all). The list is rebuilt on each resume and, while the fragment is
 * resumed, on every GpsClickEvent posted by ConstructTabActivity. Tapping a row opens
 * ConstructDetailActivity with the row's index in the unfiltered list.
 */
package com.sellavel.tccgra.app.constructinfo;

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
import com.sellavel.tccgra.eventbus.GpsClickEvent;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import ezek.tool.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentList extends Fragment implements AdapterView.OnItemClickListener {
	
	private List<HashMap<String, Object>> constructList = null;
	private ListView constructListView; 
	private SimpleAdapter constructAdapter;
	private TextView constructListNoData;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view  = inflater.inflate(R.layout.fragment_list, container, false);
		constructListView = (ListView) view.findViewById(R.id.constructList);
		constructListNoData = (TextView) view.findViewById(R.id.constructListNoData);
		// When the filter leaves no rows, the no-data text shows in place of the list.
		constructListView.setEmptyView(constructListNoData);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Intent intent = new Intent(this.getActivity(), ConstructDetailActivity.class);
		// The row position does not match the list index once rows are filtered, so each row
		// carries its index in the unfiltered list.
		@SuppressWarnings("unchecked")
		HashMap<String, Object> row = (HashMap<String, Object>) parent.getItemAtPosition(position);
		// INDEX is the position in GlobalVar's list when the rows were built, so it stays valid
		// only while that list is unchanged.
		int constructId = (Integer) row.get("INDEX");
		intent.putExtra("constructId", constructId);
		startActivity(intent);
		
	}
	
	@Subscribe
	public void refresh(GpsClickEvent event) {
		refreshList();
	}
	
	
	private void refreshList(){
		//清單重新撈取Adpter
		constructList = GlobalVar.getInstance().getConstructList();	
		String[] rowHeader = { "Img", "Location", "Unit","Mon","Dis","name" }; // 對表
		int[] rowId = { R.id.constructListImg,R.id.constructListLocation,R.id.constructListUnit,R.id.constructListMon,R.id.constructListDis,R.id.constructListName }; // 對ID
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(); 
		if(constructList!=null){
			for (int i = 0; i < constructList.size(); i++) {
				// SOURCETYPE is compared with filter_case as text. For example, filter_case 1
				// keeps only rows whose SOURCETYPE is "1", and filter_case 0 keeps every row.
				if(constructList.get(i).get("SOURCETYPE").toString().equals(String.valueOf(GlobalVar.getInstance().getFilter_case())) ||
				   GlobalVar.getInstance().getFilter_case() ==0){
				HashMap<String, Object> item = new HashMap<String, Object>();
				// SOURCETYPE "1" gets symbol_const; any other value gets symbol_maint.
				if(constructList.get(i).get("SOURCETYPE").toString().equals("1"))
					item.put(rowHeader[0], R.drawable.symbol_const);
				else
					item.put(rowHeader[0], R.drawable.symbol_maint);
				// Every row must have all these keys, since toString() on a missing value throws
				// NullPointerException.
				item.put(rowHeader[1],constructList.get(i).get("TOWN_NAME").toString()+constructList.get(i).get("LOCATION").toString());
				item.put(rowHeader[2],constructList.get(i).get("UN_NA").toString());
				// Builds "start~end  DACO_TI" from ABE_DA and AEN_DA, each passed through
				// TimeFormat.westToMing and then dateFormatToDay.
				item.put(rowHeader[3],TimeFormat.dateFormatToDay(TimeFormat.westToMing(constructList.get(i).get("ABE_DA").toString())) 
						+ "~" + TimeFormat.dateFormatToDay(TimeFormat.westToMing(constructList.get(i).get("AEN_DA").toString())) 
						+ "  " + constructList.get(i).get("DACO_TI").toString());
				item.put(rowHeader[4],constructList.get(i).get("distance").toString());
				item.put(rowHeader[5],constructList.get(i).get("CONST_NAME").toString());
				item.put("INDEX", i);
				rows.add(item);
				}				
			}
		}
		
		// A new adapter is built on every refresh, which also reattaches the click listener.
		constructAdapter = new SimpleAdapter(getActivity(), rows,R.layout.construct_list_item, rowHeader, rowId);
		constructListView.setAdapter(constructAdapter);
		constructListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Bus bus = BusProvider.getInstance();
		bus.unregister(this); //登出EventBus
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Refreshes before registering, so data posted while the fragment was paused is still
		// shown.
		refreshList();
		Bus bus = BusProvider.getInstance();
		bus.register(this); //登入EventBus
		
	}
	
}
