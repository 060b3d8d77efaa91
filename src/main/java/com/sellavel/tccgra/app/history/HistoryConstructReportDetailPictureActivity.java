/*
 * Shows one photo from the shared history attachment list, chosen by the picPos extra that the
 * detail activity passes. onCreate reads the list from GlobalVar, then initAuto shows a progress
 * dialog and starts a ThreadWork with this activity as its ThreadAdapter. run loads the bitmap for
 * the chosen entry's FILEPATH. afterRun closes the dialog and displays either that bitmap through
 * ImageViewHelper or the nophoto drawable.
 */
package com.sellavel.tccgra.app.history;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;

import ezek.image.ImageLoader;
import ezek.tool.ImageViewHelper;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.util.HashMap;
import java.util.List;

public class HistoryConstructReportDetailPictureActivity extends Activity
		implements OnClickListener, ThreadAdapter {

	private Button constructReportBack;
	private ImageView historyReportImage;

	private List<HashMap<String, Object>> list = null;

	private ProgressDialog prodig;

	Bitmap bitmap;
	DisplayMetrics dm;

	private int picPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history_report_detail_picture);

		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		constructReportBack = (Button) findViewById(R.id.constructReportBack);
		historyReportImage = (ImageView) findViewById(R.id.historyReportImage);

		constructReportBack.setOnClickListener(this);

		Intent myIntent = getIntent();

		// Defaults to 0, the first attachment, when the extra is missing.
		picPos = myIntent.getIntExtra("picPos", 0);

		list = GlobalVar.getInstance().getHistoryAttachmentList();

		initAuto();
	}

	@Override
	public void onClick(View v) {
		if (v == constructReportBack) {
			onBackPressed();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}
	}

	private void initAuto() {
		// With no shared list, neither the dialog nor the worker starts, and the image keeps
		// whatever the layout gives it.
		if (list != null) {
			prodig = ProgressDialog.show(this, "資料抓取中", "請稍候...");
			ThreadWork tw = new ThreadWork(this);
			tw.excute();
		}
	}

	@Override
	public void run() {
		ImageLoader imgLoader = new ImageLoader(getApplicationContext());
		// bitmap stays null when FILEPATH is missing or empty, so afterRun shows the nophoto
		// image on the main thread.
		if (list.get(picPos).get("FILEPATH") != null && !((String) list.get(picPos).get("FILEPATH")).isEmpty()) {
			bitmap = imgLoader
					.getBitmap((String) list.get(picPos).get("FILEPATH"));
		}
	}

	@Override
	public void afterRun() {

		// Set to null after dismissing so that a later call does not dismiss the same dialog
		// again.
		if (prodig != null) {
			prodig.dismiss();
			prodig = null;
		}

		if (bitmap != null) {
			historyReportImage.setImageBitmap(bitmap);
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// MATRIX makes the view draw the image through its image matrix, and ImageViewHelper
			// is given that view together with the screen metrics.
			historyReportImage.setScaleType(ScaleType.MATRIX);

			new ImageViewHelper(dm, historyReportImage, bitmap);
		} else {
			historyReportImage.setImageResource(R.drawable.nophoto);
		}
	}
}
