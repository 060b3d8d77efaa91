/*
 * Shows one problem-report photo full screen with zoom. onCreate takes picPos and the photo list
 * saved in GlobalVar, and initAuto() starts ThreadWork only when that list exists; run() downloads
 * the picture named by the row's CAPTION and afterRun() shows it or a no-photo image.
 */
package com.sellavel.tccgra.app.pipeproblem;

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

/***********************************************
 * 管線障礙照片 (全螢幕, 可縮放)
 * picPos 為明細頁照片清單的位置, 照片網址為 CAPTION
 ***********************************************/
public class PipeProblemReportDetailPictureActivity extends Activity implements OnClickListener, ThreadAdapter {

	private Button constructReportBack;
	private ImageView pipeProblemReportImage;

	private List<HashMap<String, Object>> list = null;

	private ProgressDialog prodig;

	Bitmap bitmap;
	DisplayMetrics dm;

	private int picPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_report_detail_picture);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

		constructReportBack = (Button) findViewById(R.id.constructReportBack);
		pipeProblemReportImage = (ImageView) findViewById(R.id.historyReportImage);

		constructReportBack.setOnClickListener(this);

		Intent myIntent = getIntent();
		// Index into the saved list, 0 when the extra is absent; it must be below the list's size
		// or run() throws.
		picPos = myIntent.getIntExtra("picPos", 0);

		// 明細頁 setProblemPictureDetailList 存入的照片清單
		list = GlobalVar.getInstance().getProblemPictureDetailList();

		initAuto();
	}

	@Override
	public void onClick(View v) {
		if (v == constructReportBack) {
			onBackPressed();
			// Called after onBackPressed so this slide replaces the default exit animation.
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	private void initAuto() {
		// With no saved list nothing is loaded and the layout's own image stays.
		if (list != null) {
			prodig = ProgressDialog.show(this, "資料抓取中", "請稍候...");
			ThreadWork tw = new ThreadWork(this);
			tw.excute();
		}
	}

	@Override
	public void run() {
		// 背景下載照片, 畫面於 afterRun 更新
		String caption = (String) list.get(picPos).get("CAPTION");
		// An empty or missing CAPTION leaves bitmap null, which afterRun() turns into the no-photo
		// image.
		if (caption != null && !caption.isEmpty()) {
			bitmap = new ImageLoader(getApplicationContext()).getBitmap(caption);
		}
	}

	@Override
	public void afterRun() {
		if (prodig != null) {
			prodig.dismiss();
			prodig = null;
		}

		if (bitmap != null) {
			pipeProblemReportImage.setImageBitmap(bitmap);
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// MATRIX scaling lets ImageViewHelper place and zoom the bitmap itself, sized by the
			// screen metrics in dm.
			pipeProblemReportImage.setScaleType(ScaleType.MATRIX);
			new ImageViewHelper(dm, pipeProblemReportImage, bitmap);
		} else {
			pipeProblemReportImage.setImageResource(R.drawable.nophoto);
		}
	}
}
