/*
 * Shows the details of one history construct report: the apply number, work name and status from
 * the starting intent, followed by its photo or attachment list. onCreate reads the intent extras
 * and the shared history status list from GlobalVar. initAuto then picks one status entry and one
 * group from that list, stores the group and attachment lists back in GlobalVar, and calls
 * refreshList. refreshList turns each attachment into a row map and binds the rows with
 * ImageAdapter for photos or DataAdapter for files, hiding the section when there is nothing to
 * show. Tapping a photo row opens the picture activity at that row's position, and that activity
 * reads the same shared attachment list.
 */
package com.sellavel.tccgra.app.history;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.image.ImageLoader;
import ezek.io.JsonTool;
import ezek.tool.ShareTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class HistoryConstructReportDetailActivity extends Activity implements
		OnClickListener {

	private Button constructReportBack;
	private Button constructReportSend;
	private TextView constructApplyNumber;
	private TextView constructWorkName;
	private TextView constructApplyStatus;
	private TextView constructApplyStatusTitle;
	private LinearLayout constructApplyStatusTitleLayout;
	private LinearLayout attachmentListViewLayout;
	private ListView attachmentListView;

	/**
	 * Shared history status list from GlobalVar. The entry is chosen by groupId, and each entry is
	 * read for a group_list JSON array.
	 */
	private List<HashMap<String, Object>> list = null;

	boolean downloadSuccess;

	private ProgressDialog prodig;

	private String applyNumber;
	private String workName;
	private String applyStatus;
	private String groupId;
	private String groupIndex;

	private ImageAdapter imageAdapter;
	private DataAdapter dataAdapter;

	/**
	 * Converted group_list of the chosen status entry. groupIndex picks one group from it, and
	 * that group's attachment_list becomes attachmentList.
	 */
	private List<HashMap<String, Object>> groupList = null;
	/**
	 * Attachment maps read by FILEPATH, FILEMEMO, FILENAME and FILETYPE. The list is also stored
	 * in GlobalVar, so the picture activity can index it by a row position.
	 */
	private List<HashMap<String, Object>> attachmentList = null;

	private JSONArray attachmentArray = null;
	private JSONArray groupArray = null;
	
	/**
	 * Starts empty so the equals checks in refreshList still work when initAuto fails before
	 * assigning it. An empty or unrecognised value hides the attachment section.
	 */
	private String attachmentType = "";
	private int itemId;
	private int listpos;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history_construct_report_detail);

		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		constructReportBack = (Button) findViewById(R.id.constructReportBack);
		constructReportSend = (Button) findViewById(R.id.constructReportSend);
		constructApplyNumber = (TextView) findViewById(R.id.constructApplyNumber);
		constructWorkName = (TextView) findViewById(R.id.constructWorkName);
		constructApplyStatus = (TextView) findViewById(R.id.constructApplyStatus);
		constructApplyStatusTitle = (TextView) findViewById(R.id.constructApplyStatusTitle);
		constructApplyStatusTitleLayout = (LinearLayout) findViewById(R.id.constructApplyStatusTitleLayout);
		attachmentListViewLayout = (LinearLayout) findViewById(R.id.attachmentListViewLayout);
		attachmentListView = (ListView) findViewById(R.id.attachmentListView);

		constructReportBack.setOnClickListener(this);
		// The send button is hidden on this screen, and only the back button gets a click
		// listener.
		constructReportSend.setVisibility(View.GONE);

		Intent myIntent = getIntent();
		itemId = myIntent.getIntExtra("itemId", 0);
		listpos = myIntent.getIntExtra("listPos", 0);
		applyStatus = myIntent.getStringExtra("applyStatus");
		groupId = myIntent.getStringExtra("groupId");
		groupIndex = myIntent.getStringExtra("groupIndex");
		applyNumber = myIntent.getStringExtra("applyNumber");
		workName = myIntent.getStringExtra("workName");

		// Must be read before initAuto, which indexes into this list.
		list = GlobalVar.getInstance().getHistoryStatusList();
		
		initAuto();
	}

	@Override
	public void onClick(View v) {
		if (v == constructReportBack) {
			// The return uses the same slide animations as the entry.
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	private void initAuto() {
		
		constructApplyNumber.setText(applyNumber);
		constructWorkName.setText(workName);
		constructApplyStatus.setText(applyStatus);

		try {
			// groupId is one-based here, so a groupId of "1" reads list index 0. groupIndex below
			// is used as a zero-based index.
			groupArray = (JSONArray) list.get(Integer.parseInt(groupId) - 1).get("group_list");
			groupList = JsonTool.convertJSONArrayToList(groupArray, 0);
			GlobalVar.getInstance().setHistoryGroupList(groupList);
			
			if (groupList != null) {
				attachmentType = groupList.get(Integer.parseInt(groupIndex))
						.get("attachment_type").toString();
				if (attachmentType.isEmpty()) {
					constructApplyStatusTitleLayout.setVisibility(View.GONE);
					attachmentListViewLayout.setVisibility(View.GONE);
				} else 	{
					// PIC labels the section as photos and ATT as attachments. Any other non-empty
					// type gets a blank title, and refreshList then hides the section.
					constructApplyStatusTitle.setText(attachmentType
							.equals("PIC") ? "照片" : attachmentType
							.equals("ATT") ? "附件" : "");
				}
			}
			attachmentArray = (JSONArray) groupList.get(
					Integer.parseInt(groupIndex)).get("attachment_list");
			attachmentList = JsonTool.convertJSONArrayToList(attachmentArray, 0);
			GlobalVar.getInstance().setHistoryAttachmentList(attachmentList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		refreshList();
	}

	/**
	 * Chooses the row layout and adapter by attachmentType. It builds one row map per attachment
	 * in the same order as attachmentList, so a row's position equals its attachment index.
	 */
	private void refreshList() {
		if (attachmentType.equals("PIC")) {
			// from has four keys but to has only three views, so SimpleAdapter does not bind the
			// file type key itself. ImageAdapter.getView writes that key into its TextView
			// instead.
			String[] from = { "pictureListImg", "pictureListMemo",
					"pictureListFileName", "pictureListFileType"};
			int[] to = { R.id.pictureListImg, R.id.pictureListMemo,
					R.id.pictureListFileName};

			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			if (attachmentList != null && attachmentList.size() > 0) {
				for (int i = 0; i < attachmentList.size(); i++) {
					HashMap<String, Object> data1 = new HashMap<String, Object>();
					// Missing fields become empty strings, so the adapters' String casts and the
					// isEmpty check on the image path never meet null.
					data1.put(from[0],
							attachmentList.get(i).get("FILEPATH") != null ? attachmentList
									.get(i).get("FILEPATH").toString()
									: "");
					data1.put(from[1],
							attachmentList.get(i).get("FILEMEMO") != null ? attachmentList
									.get(i).get("FILEMEMO").toString()
									: "");
					data1.put(from[2],
							attachmentList.get(i).get("FILENAME") != null ? attachmentList
									.get(i).get("FILENAME").toString()
									: "");
					data1
							.put(
									from[3],
									attachmentList.get(i).get("FILETYPE") != null ? attachmentList
											.get(i).get("FILETYPE").toString()
											: "");
					data.add(data1);
				}

				imageAdapter = new ImageAdapter(this, data,
						R.layout.list_history_status_picture_list, from, to);
				attachmentListView.setAdapter(imageAdapter);

				ShareTool.getListViewSize(attachmentListView);
			}
			else {
				// An empty or missing attachment list hides both the title layout and the list
				// layout.
				constructApplyStatusTitleLayout.setVisibility(View.GONE);
				attachmentListViewLayout.setVisibility(View.GONE);
			}
		} else if (attachmentType.equals("ATT")) {
			// The file path key has no view in to. It is kept only so the row's click handler can
			// open it.
			String[] from = { "attachmentListFilePath", "attachmentListMemo",
					"attachmentListFileName"};
			int[] to = { 	R.id.attachmentListMemo,
					R.id.attachmentListFileName };

			ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			if (attachmentList != null && attachmentList.size() > 0) {
				for (int i = 0; i < attachmentList.size(); i++) {
					HashMap<String, Object> data1 = new HashMap<String, Object>();
					data1
							.put(
									from[0],
									attachmentList.get(i).get("FILEPATH") != null ? attachmentList
											.get(i).get("FILEPATH").toString()
											: "");
					data1.put(from[1],
							attachmentList.get(i).get("FILEMEMO") != null ? attachmentList
									.get(i).get("FILEMEMO").toString()
									: "");
					data1.put(from[2],
							attachmentList.get(i).get("FILENAME") != null ? attachmentList
									.get(i).get("FILENAME").toString()
									: "");
					data.add(data1);
				}
				dataAdapter = new DataAdapter(this, data,
						R.layout.list_history_status_attachment_list, from, to);
				attachmentListView.setAdapter(dataAdapter);

				// Takes the height returned by ShareTool.getListViewSize, adds the converted value
				// of 10 once per row, and sets the sum as the list height. For example, 300 with
				// three rows and a converted value of 20 gives 360.
				int totalHeight = ShareTool.getListViewSize(attachmentListView);
				totalHeight += (attachmentListView.getCount() * ShareTool.getConvertPixels(this, 10));
				ViewGroup.LayoutParams params = attachmentListView.getLayoutParams();
			    params.height = totalHeight;
			    attachmentListView.setLayoutParams(params);
			}
			else {
				constructApplyStatusTitleLayout.setVisibility(View.GONE);
				attachmentListViewLayout.setVisibility(View.GONE);
			}
		}
		else {
			constructApplyStatusTitleLayout.setVisibility(View.GONE);
			attachmentListViewLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets SimpleAdapter bind the memo and file name, then fills in the file type and loads the
	 * picture itself. It keeps its own reference to the row maps so it can read them by position.
	 */
	public class ImageAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String, Object>> mData;

		public ImageAdapter(Context c, ArrayList<HashMap<String, Object>> d,
				int resource, String[] from, int[] to) {
			super(c, d, resource, from, to);			
			mData = d;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int pos = position;

			View row = super.getView(position, convertView, parent);

			ImageView pictureListImg = (ImageView) row
					.findViewById(R.id.pictureListImg);
			TextView pictureListFileType = (TextView) row
					.findViewById(R.id.pictureListFileType);
			TextView pictureListMemo = (TextView) row
					.findViewById(R.id.pictureListMemo);
			TextView pictureListFileName = (TextView) row
					.findViewById(R.id.pictureListFileName);

			pictureListFileType.setText((String) mData.get(pos).get(
					"pictureListFileType"));
			pictureListMemo.setText((String) mData.get(pos).get(
					"pictureListMemo"));
			pictureListFileName.setText((String) mData.get(pos).get(
					"pictureListFileName"));

			ImageLoader imgLoader = new ImageLoader(getApplicationContext());
			// A non-empty path is loaded through ImageLoader with the loading drawable as a
			// placeholder. An empty path shows the nophoto drawable.
			if (!((String) mData.get(pos).get("pictureListImg")).isEmpty()) {
				imgLoader.DisplayImage((String) mData.get(pos).get(
						"pictureListImg"), R.drawable.photoloading,
						pictureListImg);
			} else {
				pictureListImg.setImageResource(R.drawable.nophoto);
			}

			row.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					Intent myIntent = new Intent(
							HistoryConstructReportDetailActivity.this,
							HistoryConstructReportDetailPictureActivity.class);
					// pos is also the index in attachmentList, which the picture activity reads
					// from GlobalVar.
					myIntent.putExtra("picPos", pos);
					startActivity(myIntent);
				}
			});

			return row;
		}
	}

	/**
	 * Binds the memo and file name rows for ATT attachments and opens a row's file path with an
	 * ACTION_VIEW intent when it is tapped.
	 */
	public class DataAdapter extends SimpleAdapter {
		private ArrayList<HashMap<String, Object>> mData;

		public DataAdapter(Context c, ArrayList<HashMap<String, Object>> d,
				int resource, String[] from, int[] to) {
			super(c, d, resource, from, to);			
			mData = d;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int pos = position;

			View row = super.getView(position, convertView, parent);

			TextView attachmentListMemo = (TextView) row
					.findViewById(R.id.attachmentListMemo);
			TextView attachmentListFileName = (TextView) row
					.findViewById(R.id.attachmentListFileName);

			attachmentListMemo.setText((String) mData.get(pos).get(
					"attachmentListMemo"));
			attachmentListFileName.setText((String) mData.get(pos).get(
					"attachmentListFileName"));

			row.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri
							.parse((String) mData.get(pos).get(
									"attachmentListFilePath")));
					// If no installed app handles the URI, the exception is only printed and
					// nothing opens.
					try {
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});

			return row;
		}
	}

}
