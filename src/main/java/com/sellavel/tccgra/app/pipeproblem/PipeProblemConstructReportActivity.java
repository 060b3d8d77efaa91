/*
 * Shows a read-only report for one dig permit record, taken from the shared pipe problem list in
 * GlobalVar and picked by the "itemId" extra. After binding views, onCreate calls initAuto, which
 * fills the header fields and builds a styled address-and-size text through combineData. initAuto
 * then converts the record's problem_list JSON array into row maps, stores them back into
 * GlobalVar, and calls refreshList. refreshList feeds the rows to DataAdapter and sets the
 * ListView's height to the sum of its row heights. Tapping a row opens
 * PipeProblemReportDetailActivity with the same itemId plus the row position. Separately, touches
 * outside a focused EditText hide the soft keyboard.
 */
package com.sellavel.tccgra.app.pipeproblem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.io.JsonTool;
import ezek.tool.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PipeProblemConstructReportActivity extends Activity implements View.OnClickListener {
	
	private TextView supplyPictureNoData, constructApplyAgent, constructAddmitNumber, 
	constructApplyNumber, constructWorkName, constructDigDay, constructDigTime, constructDigLocation;
	private Button constructReportBack;
	private ListView supplyPictureList;
	private ScrollView constructReportScrollView;
	/**
	 * Index of the shown record in list. It defaults to 0 when the extra is missing and is
	 * forwarded unchanged to the detail screen.
	 */
	private int itemId;
	private SimpleAdapter listaAdapter;
	private JSONArray problemArray = null;
	/**
	 * list is the shared record list from GlobalVar. problemPictureList holds the current record's
	 * problem rows and stays null if their conversion fails.
	 */
	private List<HashMap<String, Object>> list = null, problemPictureList = null;
	private static final String PROBLEM_LIST_NAME = "problem_list";
	private JSONObject jsonObject, qrJsonObject;
	private String digno;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pipeproblem_construct_report);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		constructReportBack = (Button) findViewById(R.id.constructReportBack);
		constructApplyAgent = (TextView) findViewById(R.id.constructApplyAgent);
		constructAddmitNumber = (TextView) findViewById(R.id.constructAddmitNumber);
		constructApplyNumber = (TextView) findViewById(R.id.constructApplyNumber);
		constructWorkName = (TextView) findViewById(R.id.constructWorkName);
		constructDigDay = (TextView) findViewById(R.id.constructDigDay);
		constructDigTime = (TextView) findViewById(R.id.constructDigTime);
		constructDigLocation = (TextView) findViewById(R.id.constructDigLocation);
		
		supplyPictureNoData = (TextView) findViewById(R.id.supplyPictureNoData);
		supplyPictureList = (ListView) findViewById(R.id.supplyPictureList);
		constructReportScrollView = (ScrollView) findViewById(R.id.constructReportScrollView);
		
		// The empty view shows whenever the list has no adapter or no rows. This covers the case
		// where refreshList skips setting an adapter.
		supplyPictureList.setEmptyView(supplyPictureNoData);	
		
		constructReportBack.setOnClickListener(this);
		
		// list and itemId must be set before initAuto, which indexes list with itemId.
		list = GlobalVar.getInstance().getPipeProblemList();
		itemId = this.getIntent().getIntExtra("itemId", 0);
		
		initAuto();
		
		// Posted so the scroll to the top runs after the pending layout pass, once the content
		// height changed by refreshList has been applied.
		constructReportScrollView.post(new Runnable()  
        {
            @Override
            public void run()  
            {
            	constructReportScrollView.scrollTo(0, 0);
            }
        });
    }
	
	@SuppressWarnings("unchecked")
	private void initAuto() {
		// Every value is read with a String cast, so each field used here must hold a String.
		// APP_TIME1 and address must also be non-null, since equals is called on them.
		digno = (String) list.get(itemId).get("DIGNO");
		constructApplyAgent.setText((String) list.get(itemId).get("APPUNIT_NAME"));
		constructAddmitNumber.setText(digno);
		constructApplyNumber.setText((String) list.get(itemId).get("APP_NO"));
		constructWorkName.setText((String) list.get(itemId).get("APP_PRJNAME"));
		constructDigDay.setText(TimeFormat.dateFormatToDay((String) list.get(itemId).get("PRJ_S_DATE")) + " ~ " + TimeFormat.dateFormatToDay((String) list.get(itemId).get("PRJ_E_DATE")));
		// The time range is written only when APP_TIME1 is non-empty; otherwise the TextView keeps
		// its layout text.
		if(!((String) list.get(itemId).get("APP_TIME1")).equals(""))constructDigTime.setText((String) list.get(itemId).get("APP_TIME1") + " ~ " + (String) list.get(itemId).get("APP_TIME2"));
		if(!((String) list.get(itemId).get("address")).equals("")){
			// The size fields are parallel ";" lists matched to address by index. The limit caps
			// each split at address.length pieces and keeps trailing empties, e.g. "1;" with two
			// addresses gives ["1", ""]. A field with fewer pieces leaves the missing entries
			// empty.
			String[] address = ((String) list.get(itemId).get("address")).split(";");
			String[] lenth = ((String) list.get(itemId).get("A_LONG")).split(";", address.length);
			String[] wide = ((String) list.get(itemId).get("A_WIDE")).split(";", address.length);
			String[] depth = ((String) list.get(itemId).get("A_DEPTH")).split(";", address.length);
			String[] area = ((String) list.get(itemId).get("AREA")).split(";", address.length);
			// Each row holds address, length, width, depth and area in that order; combineData
			// prints area before depth.
			String[][] addressAndSize = new String[address.length][5]; 
			// For example, address "A;B" with A_LONG "3" gives a length piece only for the first
			// row, so the second row's length is "" and later shows as "無".
			for(int i = 0; i < address.length; i++){
				addressAndSize[i][0] = address[i];
				addressAndSize[i][1] = i < lenth.length ? lenth[i] : "";
				addressAndSize[i][2] = i < wide.length ? wide[i] : "";
				addressAndSize[i][3] = i < depth.length ? depth[i] : "";
				addressAndSize[i][4] = i < area.length ? area[i] : "";
			}
			constructDigLocation.setText(combineData(addressAndSize));
		}else{
			constructDigLocation.setText("無");
		}
		
		// Any exception here, such as problem_list not being a JSONArray, is only logged.
		// problemPictureList then stays null, the GlobalVar copy is left as it was, and
		// refreshList sets no adapter.
		try {
			problemArray = (JSONArray) list.get(itemId).get(PROBLEM_LIST_NAME);
			problemPictureList = JsonTool.convertJSONArrayToList(problemArray, 0);
			GlobalVar.getInstance().setProblemPictureList(problemPictureList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		refreshList();
	}
	
	private void refreshList() {
		// from[i] is paired with to[i] as map key and row view for SimpleAdapter's own binding.
		String[] from={"objectid", "layerName", "material", "minDp", "maxDp", "realMinDp", "realMaxDp"};
		int[] to = {R.id.supplyListPipeID, R.id.supplyListPipeLayerName, R.id.supplyListPipeMaterial, R.id.supplyListMinDP, R.id.supplyListMaxDP, R.id.supplyListRealDP};
		
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// Each problem row is copied into a new map with every value turned into a String and null
		// replaced by "". DataAdapter depends on this because it casts each value to String.
		if(problemPictureList != null){
			for(int i=0; i<problemPictureList.size(); i++){
				HashMap<String, Object> hashmap = new HashMap<String, Object>();
				hashmap.put(from[0], (problemPictureList.get(i).get("UNITID") != null ? problemPictureList.get(i).get("UNITID").toString() : ""));// ObjectID
				hashmap.put(from[1], (problemPictureList.get(i).get("UNKIND") != null ? problemPictureList.get(i).get("UNKIND").toString() : ""));// 管線種類
				hashmap.put(from[2], (problemPictureList.get(i).get("MATAL") != null ? problemPictureList.get(i).get("MATAL").toString() : ""));// 管線材質
				hashmap.put(from[3], (problemPictureList.get(i).get("MINDEP") != null ? problemPictureList.get(i).get("MINDEP").toString() : ""));// 最淺深度
				hashmap.put(from[4], (problemPictureList.get(i).get("MAXDEP") != null ? problemPictureList.get(i).get("MAXDEP").toString() : ""));// 最深深度
				hashmap.put(from[5], (problemPictureList.get(i).get("ACTMINDEP") != null ? problemPictureList.get(i).get("ACTMINDEP").toString() : ""));// 實測最淺深度
				hashmap.put(from[6], (problemPictureList.get(i).get("ACTMAXDEP") != null ? problemPictureList.get(i).get("ACTMAXDEP").toString() : ""));// 實測最深深度
				data.add(hashmap);
			}
			listaAdapter = new DataAdapter(this, (ArrayList<HashMap<String, Object>>) data, R.layout.list_pipe_problem_pic_query_list, from, to);
			supplyPictureList.setAdapter(listaAdapter);
			// Called after setAdapter because getListViewSize measures rows through the list's
			// adapter. The factor 1 leaves the summed height unscaled.
			getListViewSize(supplyPictureList, 1);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.constructReportBack:
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * mData is the same list handed to super, so pos indexes the rows SimpleAdapter binds as well
	 * as the ones set explicitly here.
	 */
	public class DataAdapter extends SimpleAdapter {
		
		private ArrayList<HashMap<String, Object>> mData = null;
		
		@SuppressWarnings("unchecked")
		public DataAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mData = data;
		}
		
		@Override
		public View getView(final int pos, View inView, ViewGroup parent) {
			// super.getView inflates or reuses the row and applies the from-to binding. The calls
			// below set the same texts directly and attach the row's click handler.
			View v = super.getView(pos, inView, parent);
			
			TextView supplyListPipeID = (TextView) v.findViewById(R.id.supplyListPipeID);
			TextView supplyListPipeLayerName = (TextView) v.findViewById(R.id.supplyListPipeLayerName);
			TextView supplyListPipeMaterial = (TextView) v.findViewById(R.id.supplyListPipeMaterial);
			TextView supplyListMinDP = (TextView) v.findViewById(R.id.supplyListMinDP);
			TextView supplyListMaxDP = (TextView) v.findViewById(R.id.supplyListMaxDP);
			TextView supplyListRealDP = (TextView) v.findViewById(R.id.supplyListRealDP);
			
			supplyListPipeID.setText((String)mData.get(pos).get("objectid"));
			supplyListPipeLayerName.setText((String) mData.get(pos).get("layerName"));
			supplyListPipeMaterial.setText((String) mData.get(pos).get("material"));
			supplyListMinDP.setText((String) mData.get(pos).get("minDp"));
			supplyListMaxDP.setText((String) mData.get(pos).get("maxDp"));
			// The real depth view gets only the shallowest measured value.
			String realDp = (String) mData.get(pos).get("realMinDp");
			supplyListRealDP.setText(realDp);
			// A new listener is attached on every getView, including for recycled rows, so it
			// always captures the row's current pos.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PipeProblemConstructReportActivity.this, PipeProblemReportDetailActivity.class);
					intent.putExtra("itemId", itemId);
					intent.putExtra("listPos", pos);
					startActivity(intent);
				}
			});
			
			return v;
			
		}
	}
	
	/**
	 * Builds two lines per address: a numbered address line, then a size line listing length,
	 * width, area and depth, with "無" for empty values. sizeOfb and sizeOfg keep each line's
	 * length so the second loop can locate the size lines and color them gray.
	 */
	private SpannableStringBuilder combineData(String[][] address){
		String showAdd = "";
		int[] sizeOfg = new int[address.length];
		int[] sizeOfb = new int[address.length];
		for(int i = 0; i < address.length; i++){
			String blackText = (i + 1) + "." + address[i][0];
			String grayText = "   長 : " + (address[i][1].equals("") ? "無" : address[i][1]) + "; 寬 : " + (address[i][2].equals("") ? "無" : address[i][2]) + "; 面積 : " + (address[i][4].equals("") ? "無" : address[i][4]) + "; 深 : " + (address[i][3].equals("") ? "無" : address[i][3]);
			sizeOfb[i] = blackText.length();
			sizeOfg[i] = grayText.length();
			showAdd = showAdd + blackText + "\n" + grayText;
			if(i != address.length -1){
				showAdd = showAdd + "\n";
			}
		}
		SpannableStringBuilder spanText = new SpannableStringBuilder(showAdd);
		int tempInt = 0;
		// tempInt counts b+g+1 characters per finished block, but a block actually takes b+g+2
		// with its trailing newline, so adding i restores one newline per earlier block. Each span
		// starts at the newline before a size line and ends at that line's end. Example with two
		// blocks of b=3 and g=20: the spans are [3,24) and [28,49), and 49 is the text length.
		for(int i = 0; i < address.length; i++){
			tempInt = tempInt + sizeOfb[i];
			spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.graytext)), tempInt + i, tempInt + sizeOfg[i] + i + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			tempInt = tempInt + sizeOfg[i] +1;
		}
		return spanText;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-down is checked, and the event is always passed on to super afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)  {  
            View v = getCurrentFocus();  
            if (isShouldHideInput(v, ev))  
                hideSoftInput(v.getWindowToken());  
        }  
        return super.dispatchTouchEvent(ev); 
	}
	
	/**
	 * Returns true only when the focused view is an EditText and the touch falls outside the
	 * rectangle taken from getLocationInWindow. The comparisons are strict, so a touch exactly on
	 * an edge counts as outside.
	 */
	private  boolean isShouldHideInput(View v, MotionEvent event){  
        if (v != null && (v instanceof EditText))  {  
            int[] l = { 0, 0 };  
            v.getLocationInWindow(l);  
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();  
            if (event.getX() > left  && event.getX() < right  && event.getY() > top 
            		&& event.getY() < bottom)
  
                return false;  
            else  
                return true;  
        }  
        return false;  
    }
	
	private void hideSoftInput(IBinder token){  
        // A null token means there is no window to hide the keyboard from, so nothing is done.
        if (token != null)  {  
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);  
        }  
    }
	
	/**
	 * Returns the scaled sum of row heights without dividers, or 0 when the list has no adapter.
	 * For example, three 60px rows with 1px dividers and length 1 set the height to 182 and return
	 * 180.
	 */
	public int getListViewSize(ListView myListView, double length) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if ( myListAdapter == null) {
            return 0;
        }
        //measure every row to get the total height
        int totalHeight = 0;
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            // Passing null as the convert view builds a fresh row each time. measure(0, 0) uses
            // UNSPECIFIED specs, so each row reports its natural height.
            View listItem = myListAdapter.getView(size, null, myListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        } 
        //scale the height and apply it, dividers included, to the list view
        totalHeight = (int) ((double) totalHeight * length);
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one.
        params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
        return totalHeight;
    }

}
