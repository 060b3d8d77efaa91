/*
 * Shows the cameras listed in the CamInfo array of the JSON string passed in the launching
 * Intent's "jsonObject" extra, one row per camera with its name and an on/off status icon. Tapping
 * a row builds a VideoEnable request URL from the camaraIp string resource and the row's CamID,
 * shows a progress dialog and starts a ThreadWork. run() fetches and parses the reply into
 * jsonObject, and afterRun() walks that SOAP-shaped JSON down to ErrorCode, opening
 * CCTVMediaPlayerActivity on 200 and otherwise showing an alert. The click hands its state to
 * run() and afterRun() through the url, itemMap and jsonObject fields.
 */
package com.sellavel.tccgra.cctv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.tccgra.R;

import ezek.base.CpamiDVHeaderView;
import ezek.base.NavigationBar;
import ezek.bean.PublicVars;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCTVCameraActivity extends CpamiDVHeaderView implements AdapterView.OnItemClickListener, ThreadAdapter {
	
	private NavigationBar nb;
	private ListView cctvListView;
	/**
	 * url is written by onItemClick and read by run().
	 */
	private String Tag = "CCTVCameraActivity", url = "";
	/**
	 * Holds the Intent payload after initLayout, is replaced by the VideoEnable reply in run(),
	 * and is null when that fetch or parse fails.
	 */
	private JSONObject jsonObject;
	/**
	 * The tapped row, kept so that afterRun can pass its CamName and CamID to the player.
	 */
	private Map<String,Object> itemMap;
	/**
	 * Backs both the adapter and the position lookup in onItemClick, so the row index and the list
	 * index stay the same.
	 */
	private List<Map<String,Object>> cctvList = new ArrayList<Map<String, Object>>();
	/**
	 * Set to true in onItemClick and cleared at the end of afterRun.
	 */
	private boolean isItemClick = false;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
	}
	@Override protected void onResume() {
		super.onResume();
	}
	@Override protected void onDestroy() {
		super.onDestroy();
	}
	@Override protected void onPause() {
		super.onPause();
	}
	
	/**
	 * The navigation bar is added before the inflated layout. The layout is still added when
	 * parsing fails, so a failure leaves the list without an adapter.
	 */
	private void initLayout() {
		nb = new NavigationBar(this);
		nb.setLeftBarButton("場站監視");
		nb.setBarTitle("攝影機");
		nb.setNavigationBarListener(this);

		final LayoutInflater inflater = LayoutInflater.from(this);
		
		contentView.addView(nb);
		final View layout = inflater.inflate(R.layout.activity_cctv_carema_listview, null);
		try {
			// A missing extra, a null extras bundle, invalid JSON or a missing CamInfo array
			// throws here and skips the whole list setup.
			jsonObject = new JSONObject(this.getIntent().getExtras().getString("jsonObject"));
			JSONArray CamInfo = jsonObject.getJSONArray("CamInfo");
			// The rows are read later by the keys CamID, CamName and IsConnected.
			cctvList = JsonTool.convertJSONArrayToList3(CamInfo, null);
			cctvListView = (ListView)layout.findViewById(R.id.cctv_carema_ListView);
			TextView emptyList = (TextView)layout.findViewById(R.id.empty_carema_cctvList);
			// The empty TextView is shown instead when CamInfo has no entries.
			cctvListView.setEmptyView(emptyList);
			// The "showText" binding fills cctv_showText, but getView then overwrites that
			// TextView with CamName, so CamName is what appears.
			CustomCameraAdapter basinAdapter = new CustomCameraAdapter(
					this, 
					cctvList, 
					R.layout.activity_cctv_carema_listitem, 
					new String[]{"showText"}, 
					new int[]{R.id.cctv_showText});
			cctvListView.setAdapter(basinAdapter);
			cctvListView.setOnItemClickListener(this);
			TextView cctv_level1_title = (TextView)layout.findViewById(R.id.cctv_level1_title);
			cctv_level1_title.setText(PublicVars.getInstance().getCctv_level1_title());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		contentView.addView(layout);
	}

	/**
	 * With camaraIp X and CamID 7, url becomes
	 * X/twcwm/VRSService.jsp?methodNM=VideoEnable&CamID=7.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		itemMap = cctvList.get(position);
		isItemClick = true;
		
		String ip = getString(R.string.camaraIp);
		String CamID = (String) itemMap.get("CamID");
		String CamName = (String) itemMap.get("CamName");
		// The camera name is stored as the level-two title in the PublicVars singleton.
		PublicVars.getInstance().setCctv_level2_title(CamName);
		url = ip + "/twcwm/VRSService.jsp?methodNM=VideoEnable&CamID=" + CamID;
		Log.e("", url);
		// This dialog is dismissed at the end of afterRun.
		prodig = ProgressDialog.show(this, "資料讀取中", "請稍候...");
		new ThreadWork(this).excute();
	}

	/**
	 * Any exception from the transport or the parse leaves jsonObject null, which afterRun reports
	 * as a connection failure.
	 */
	@Override public void run() {
		try {
			jsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url, "utf-8"));
		} catch (Exception e) {
			jsonObject = null;
		}
	}

	@Override public void afterRun() {
		if (jsonObject != null) {
			try {
				// Each nested getJSONObject throws JSONException if its key is absent, which leads
				// to the same alert as a null reply.
				JSONObject Envelope = jsonObject.getJSONObject("soap:Envelope");
				JSONObject Body = Envelope.getJSONObject("soap:Body");
				JSONObject VideoEnableResponse = Body.getJSONObject("VideoEnableResponse");
				JSONObject VideoEnableResult = VideoEnableResponse.getJSONObject("VideoEnableResult");
				JSONObject diffgram = VideoEnableResult.getJSONObject("diffgr:diffgram");
				JSONObject DocumentElement = diffgram.getJSONObject("DocumentElement");
				
				// Only ErrorCode 200 opens the player. Any other code, such as 500, shows an alert
				// with the code and its Description.
				if (DocumentElement.getJSONObject("result").getInt("ErrorCode") == 200) {
					Intent i = new Intent();
		            i.setClass(this, CCTVMediaPlayerActivity.class);
		            i.putExtra("cameraName", (String) itemMap.get("CamName"));
		            i.putExtra("cameraID", (String) itemMap.get("CamID"));
		            startActivity(i);
				} else {
					ShareTool.alertMessage(this, "連結千里眼失敗", "[VideoEnable Error] " + DocumentElement.getJSONObject("result").getString("ErrorCode") + " : " + DocumentElement.getJSONObject("result").getString("Description"));
				}
			} catch (JSONException e) {
				ShareTool.alertMessage(this, "連結千里眼失敗", "無法連接Internet或後端伺服主機沒有回應");
				e.printStackTrace();
			}
		} else {
			ShareTool.alertMessage(this, "連結千里眼失敗", "無法連接Internet或後端伺服主機沒有回應");
		}
		
		// The dialog is dismissed on every path, after the intent is started or the alert is
		// shown.
		if (prodig != null) {
			prodig.dismiss();
		}
		isItemClick = false;
	}
	
	/**
	 * getView reads the outer cctvList by position instead of the adapter's data, so it relies on
	 * that list being the one passed to the constructor.
	 */
	class CustomCameraAdapter extends SimpleAdapter {

		public CustomCameraAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Map<String, Object> map = cctvList.get(position);
			String IsConnected = (String) map.get("IsConnected");
			String CamName = (String) map.get("CamName");
			ImageView cctv_stats = (ImageView)view.findViewById(R.id.cctv_stats);
			ImageView cctv_stats1 = (ImageView)view.findViewById(R.id.cctv_stats1);
			// Any IsConnected value other than "Y" shows the off icon and hides the second icon.
			// Both branches set both views because rows are recycled through convertView.
			if (IsConnected.equals("Y")) {
				cctv_stats.setBackgroundResource(R.drawable.cctv_on);
				cctv_stats1.setVisibility(View.VISIBLE);
			} else {
				cctv_stats.setBackgroundResource(R.drawable.cctv_off);
				cctv_stats1.setVisibility(View.INVISIBLE);
			}
			TextView cctv_showText = (TextView)view.findViewById(R.id.cctv_showText);
			cctv_showText.setText(CamName);
			
			return view;
		}
	}

}
