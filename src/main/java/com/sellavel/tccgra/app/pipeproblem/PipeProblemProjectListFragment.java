/*
 * Shows the rows of GlobalVar's pipe-problem list as a list with one entry per permit number
 * (DIGNO), merging consecutive rows that share it. The list is rebuilt on each resume and whenever
 * a ProjectGpsClickEvent arrives on the Otto bus, which is only delivered between onResume and
 * onPause. Merging also rewrites the shared list: each duplicate is folded into the row before it
 * and then removed, so a list position is also an index into that list. A tap passes that position
 * as itemId to PipeProblemConstructReportActivity.
 */
package com.sellavel.tccgra.app.pipeproblem;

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

public class PipeProblemProjectListFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ListView projectList;//案件清單
	private TextView projectNoData;//無資料提示
	/**
	 * Holds the list object returned by GlobalVar, so the merge below edits and shrinks that
	 * object in place.
	 */
	private List<HashMap<String, Object>> unitList = null;//案件
	private SimpleAdapter projectAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {


		View v = inflater.inflate(R.layout.tab_pipeproblem_project_list, container,
				false);

		projectList = (ListView) v.findViewById(R.id.projectList);
		projectNoData =(TextView) v.findViewById(R.id.projectNoData);
		// The ListView hides itself and shows projectNoData while its adapter is unset or has no
		// rows.
		projectList.setEmptyView(projectNoData);
		return v;
	}

	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits GpsClick to the resumed state.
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


	private void refreshProjectList() {
		// Keys of each row map, paired by position with the row layout's view ids in to.
		String[] from = { "cardNum", "digDate", "name", "loc" };
		int[] to = { R.id.projectCardNumber, R.id.projectDigDate,
				R.id.projectName, R.id.projectLocation };
		HashMap<String, Object> data1;

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		try {
			unitList = GlobalVar.getInstance().getPipeProblemList();
			if (unitList != null) {

				for (int i = 0; i < unitList.size(); i++) {
					// Only adjacent duplicates merge: rows A, B, A give three entries, because the
					// second A is compared only with B.
					if (i == 0
							|| !unitList.get(i).get("DIGNO").toString()
							.equals(unitList.get(i - 1).get("DIGNO").toString())) {
						data1 = new HashMap<String, Object>();
						data1.put(from[0], unitList.get(i).get("DIGNO")
								.toString());
						// The date column reads start~end, with each part cut to a day by
						// TimeFormat.dateFormatToDay.
						data1.put(
								from[1],
								TimeFormat.dateFormatToDay(unitList.get(i)
										.get("PRJ_S_DATE").toString())
										+ "~"
										+ TimeFormat.dateFormatToDay(unitList
										.get(i).get("PRJ_E_DATE")
										.toString()));
						data1.put(from[2], unitList.get(i).get("APP_PRJNAME").toString());
						data1.put(from[3], unitList.get(i).get("address")
								.toString());
						data.add(data1);
					} else {
						// same permit number as the previous row: merge into the previous entry
						data1 = new HashMap<String, Object>();
						// Merge case, e.g. rows A(a1), A(a2), B(b): A's entry gets loc a1;a2,
						// unitList becomes A(a1;a2), B, and i steps back so that B, now at index
						// 1, is compared with the merged A.
						HashMap<String, Object> index = data.get(data.size()-1);
						index.put(from[0], unitList.get(i).get("DIGNO")
								.toString());
						index.put(
								from[1],
								TimeFormat.dateFormatToDay(unitList.get(i)
										.get("PRJ_S_DATE").toString())
										+ "~"
										+ TimeFormat.dateFormatToDay(unitList
										.get(i).get("PRJ_E_DATE")
										.toString()));
						index.put(from[2], unitList.get(i).get("APP_PRJNAME").toString());
						// The previous row's address already holds any earlier merged addresses,
						// so a third duplicate gives a1;a2;a3.
						index.put(from[3], unitList.get(i - 1).get("address")
								.toString()
								+ ";"
								+ unitList.get(i).get("address").toString());
						// The kept row carries the address, A_LONG, A_WIDE, A_DEPTH and AREA of
						// every merged row, each joined with ';'.
						unitList.get(i - 1)
								.put("address",
										unitList.get(i - 1).get("address")
												.toString()
												+ ";"
												+ unitList.get(i).get("address")
														.toString());
						unitList.get(i - 1)
								.put("A_LONG",
										unitList.get(i - 1).get("A_LONG")
												.toString()
												+ ";"
												+ unitList.get(i).get("A_LONG")
														.toString());
						unitList.get(i - 1)
								.put("A_WIDE",
										unitList.get(i - 1).get("A_WIDE")
												.toString()
												+ ";"
												+ unitList.get(i).get("A_WIDE")
														.toString());
						unitList.get(i - 1)
								.put("A_DEPTH",
										unitList.get(i - 1).get("A_DEPTH")
												.toString()
												+ ";"
												+ unitList.get(i).get("A_DEPTH")
														.toString());
						unitList.get(i - 1)
								.put("AREA",
										unitList.get(i - 1).get("AREA")
												.toString()
												+ ";"
												+ unitList.get(i).get("AREA")
														.toString());
						// Removing the row and decrementing i keeps the index on the next
						// unvisited row, and keeps data and unitList the same length.
						unitList.remove(i);
						i--;
					}
				}

				projectAdapter = new SimpleAdapter(getActivity(), data,
						R.layout.list_pipeproblem_projectlist, from, to);
				projectList.setAdapter(projectAdapter);
				projectList.setOnItemClickListener(this);
			}

		}catch(Exception e){
			// A missing key makes toString throw. The error is only logged, the previous adapter
			// stays, and merges already done remain in the shared list.
			e.printStackTrace();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// confirm construction info
		if (parent.getId() == R.id.projectList)
			turnToConstructReport(position);

	}

	private void turnToConstructReport(int pos) {
		Intent intent = new Intent(getActivity(),
				PipeProblemConstructReportActivity.class);
		// After the merge, the clicked position matches the row index in the shared list. fromlist
		// is 0 from this screen.
		intent.putExtra("itemId", pos);
		intent.putExtra("fromlist", 0);
        // Started through the host activity, so the result for request code 1111 goes to the
        // activity's onActivityResult.
        getActivity().startActivityForResult(intent,1111);
	}
}
