/*
 * Shows, and adds to, one photo folder of one inspection record in GlobalVar's records, limited to
 * the current holenum. The folder is before, during or after construction, chosen by the folderId
 * extra 1, 2 or 3. onResume reads the extras, initTitle points folderRoot, nameOfFolder and
 * pictureList at that folder, and refreshList turns matching entries into rows for ImageAdapter.
 * The camera button names a file after the next index and launches a capture. onActivityResult
 * rescales, rotates and stamps the photo, rewrites the file and calls addPicture, which appends an
 * entry and persists the records. Deleting a row removes its entry from pictureList, persists, and
 * rebuilds the rows.
 */
package com.sellavel.tccgra.app.inspection;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.swipelistview.SettingsManager;
import com.fortysevendeg.swipelistview.SwipeListView;

import ezek.image.ImageButtonTool;
import ezek.image.ImageFormat;
import ezek.image.ImageLoader;
import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InspectionFolderDetailActivity extends Activity implements View.OnClickListener {
    private Button inspectionFolderDetailBack;
    private ImageView inspectionFolderDetailCamera;

    private ImageAdapter adapter;
    private int folderId;
    private String holenum;
    private String digno;
    private int id;
    /**
     * Index into GlobalVar.getInspectionRecords() that selects the record whose folders are shown;
     * read from the ListId extra.
     */
    private int ListId;
    private TextView inspectionFolderDetailName;
    /**
     * Key of the current folder inside the record: folderBefore, folderCenter or folderAfter. Set
     * by initTitle and used by addPicture when storing the list.
     */
    private String nameOfFolder = "";
    /**
     * Number used to name the next photo file; recomputed on every camera click.
     */
    private int num = 0;
    private Uri outputFileUri;
    /**
     * Target file of the pending capture. It is kept in the saved instance state so the result
     * handler can still find it after the activity is recreated.
     */
    private File tmpFile = null;
    private File folderRoot = null;
    /**
     * Entries of the current folder for every hole, as read from the record. Each entry holds
     * String values under index, Img, Time and Memo, plus ListId and holenum. Null when the folder
     * has no list yet.
     */
    private List<HashMap<String, Object>> pictureList = null;
    private SwipeListView inspectionFolderDetailList;

    /**
     * Static, so shared by every instance; reload refreshes it before use.
     */
    private static int deviceWidth;
    private View alert_view;
    private LayoutInflater inflater;
    /**
     * Memo field from the inflated dialog layout; addPicture stores its current text with each new
     * photo.
     */
    private EditText InspectionitemMemo;

    private LocationManager lm;
    private String[] latlng = new String[2];
    private LocationListener locationGpsListener, locationWifiListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_folder_detail);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);

        //-- 讀取進入此頁面前，紀錄資料的InspectionRecords
        if (GlobalVar.getInspectionRecords() != null) {
            if (GlobalVar.getInspectionRecords().size() == 0) {
                GlobalVar.readInspectionRecords(InspectionFolderDetailActivity.this);
            }
        } else {
            GlobalVar.readInspectionRecords(InspectionFolderDetailActivity.this);
        }

        inspectionFolderDetailBack = findViewById(R.id.inspectionFolderDetailBack);
        inspectionFolderDetailCamera = findViewById(R.id.inspectionFolderDetailCamera);

        inspectionFolderDetailName = findViewById(R.id.inspectionFolderDetailName);
        inspectionFolderDetailList = findViewById(R.id.inspectionFolderDetailList);

        //--dialog 輸入視窗，提供備註欄位
        inflater = LayoutInflater.from(InspectionFolderDetailActivity.this);
        alert_view = inflater.inflate(R.layout.add_inspection_folder_detail_dialog, null);
        InspectionitemMemo = alert_view.findViewById(R.id.InspectionitemMemo);

        ImageButtonTool.setButtonFocusChanged(inspectionFolderDetailBack);

        inspectionFolderDetailBack.setOnClickListener(this);
        inspectionFolderDetailCamera.setOnClickListener(this);

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        id = getIntent().getIntExtra("itemId", 0);
        // After recreation, for example while the camera app was in front, the pending photo path
        // comes back from the saved state. The folder fields are rebuilt here because
        // onActivityResult runs before onResume and needs them to save the photo.
        if (savedInstanceState != null && savedInstanceState.getString("tmpFile") != null) {
            tmpFile = new File(savedInstanceState.getString("tmpFile"));
            folderId = getIntent().getIntExtra("folderId", 0);
            holenum = getIntent().getStringExtra("holenum");
            ListId = getIntent().getIntExtra("ListId", 0);
            initTitle(folderId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a started capture leaves tmpFile set. Otherwise nothing is saved and onCreate skips
        // its restore branch.
        if (tmpFile != null) {
            outState.putString("tmpFile", tmpFile.getPath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Extras are reread and initTitle runs on every resume, so pictureList is fetched from the
        // records again after each return. This includes the case where addPicture stored a
        // brand-new list.
        folderId = getIntent().getIntExtra("folderId", 0);
        holenum = getIntent().getStringExtra("holenum");
        ListId = getIntent().getIntExtra("ListId", 0);

        // Makes sure the per-hole directory under the app's external data path exists; initTitle
        // then creates the folder subdirectory inside it.
        File rootApp = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + holenum);
        //--如果主檔案目錄不在,建立新的目錄
        if (!rootApp.exists()) {
            rootApp.mkdirs();
        }

        initTitle(folderId);

        refreshList(folderId);
    }

    /**
     * Each row keeps pos, the entry's index in the unfiltered pictureList, so a delete removes the
     * right entry. Example: entries for holes A, B, A shown for hole A give two rows with pos 0
     * and 2. When pictureList is null, the previous adapter stays in place.
     */
    private void refreshList(int folderId) {
        String[] from_mapping = {"Img", "Time"};
        int[] to_mapping = {R.id.inspectionFolderDetailListImg, R.id.inspectionFolderDetailListTime};
        final ArrayList<HashMap<String, Object>> mylist = new ArrayList<>();
        // 只列出目前孔號的照片
        if (pictureList != null) {
            for (int i = 0; i < pictureList.size(); i++) {
                if (pictureList.get(i).get("holenum").toString().equals(holenum)) {
                    final HashMap<String, Object> mymap = new HashMap<>();
                    mymap.put(from_mapping[0], pictureList.get(i).get("Img").toString());
                    mymap.put(from_mapping[1], pictureList.get(i).get("Time").toString());
                    mymap.put("pos", i);
                    mylist.add(mymap);
                }
            }
            // Create the resource variable
            final int resource = R.layout.list_inspection_folder_detail_list;

            // Create the adapter
            adapter = new ImageAdapter(this, mylist, resource, from_mapping, to_mapping);
            inspectionFolderDetailList.setAdapter(adapter);
            reload();
            // Resizes the list to the full height of its rows, scaled by 1.3.
            getListViewSize(inspectionFolderDetailList, 1.3);
        }
    }

    /**
     * Measures every row with unspecified size specs, sums their heights, scales the sum, and adds
     * one divider between each pair of rows. Example: three rows of 100 px, scaling 1.3 and 2 px
     * dividers give 390 + 4 = 394 px. Returns the scaled sum without dividers, or 0 without
     * touching the layout when the list has no adapter.
     */
    public int getListViewSize(ListView myListView, double scaling) {
        int totalHeight = 0;
        // 獲取ListView對應的Adapter
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return totalHeight;
        }
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            // listAdapter.getCount()返回數據項的數目
            View listItem = myListAdapter.getView(size, null, myListView);
            // 計算子項View 的寬高
            listItem.measure(0, 0);
            // 統計所有子項的總高度
            totalHeight += listItem.getMeasuredHeight();
        }

        totalHeight = (int) (totalHeight * scaling);
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        // listView.getDividerHeight()獲取子項間分隔符佔用的高度
        // params.height最後得到整個ListView完整顯示需要的高度
        myListView.setLayoutParams(params);
        return totalHeight;
    }

    /**
     * Applies the swipe settings to the photo list.
     */
    private void reload() {
        // This value will be used to set the offset of the front side of the
        // SwipeListView when open
        deviceWidth = getDeviceWidth();

        // Get some stored preferences from the SettingsManager
        SettingsManager settings = SettingsManager.getInstance();

        inspectionFolderDetailList.setSwipeMode(settings.getSwipeMode());
        inspectionFolderDetailList.setSwipeActionLeft(settings.getSwipeActionLeft());
        inspectionFolderDetailList.setSwipeActionRight(settings.getSwipeActionRight());
        // Both swipe offsets are four fifths of the screen width in pixels; on a 1080 px wide
        // screen that is 864.
        inspectionFolderDetailList.setOffsetLeft(deviceWidth * 4 / 5);//左滑的按鈕位置
        inspectionFolderDetailList.setOffsetRight(deviceWidth * 4 / 5);//右滑的按鈕位置
        inspectionFolderDetailList.setAnimationTime(settings.getSwipeAnimationTime()); // optional
        inspectionFolderDetailList.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress()); // optional
    }

    private int getDeviceWidth() {
        int deviceWidth = -1;
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        deviceWidth = displaymetrics.widthPixels;
        return deviceWidth;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inspectionFolderDetailBack:
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                break;
            case R.id.inspectionFolderDetailCamera:
                // The file name is the last entry's index plus one, or 0 for an empty or missing
                // list. addPicture repeats that calculation, so the stored index matches the file
                // name as long as pictureList does not change in between. folderRoot must already
                // be set by initTitle.
                num = folderImgIndex(pictureList);
                tmpFile = new File(folderRoot.getPath().toString() + "/" + num + ".jpg");
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri picUri;
                // From Android N onward a file Uri may not be handed to another app. So a
                // FileProvider content Uri with the package name plus .provider as authority is
                // used, and read permission is granted. Older versions pass a file Uri directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    picUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tmpFile);
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    picUri = Uri.fromFile(tmpFile);
                }
                outputFileUri = picUri;
                it.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, false);
                it.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                // Request code 0 is the only code onActivityResult handles.
                startActivityForResult(Intent.createChooser(it, "Select Picture"), 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bmp;
        OutputStream outputStream;
        ByteArrayOutputStream myByteArrayOutputStream;

        switch (requestCode) {
            case 0:
                // A cancelled capture is ignored and adds no entry.
                if (resultCode == RESULT_OK) {
                    try {
                        // The photo is loaded with 600 by 600 as the requested size and rotated by
                        // the angle ImageFormat reads from the file. It is then stamped with the
                        // current time without seconds and written back over the same file as JPEG
                        // at quality 100.
                        bmp = ShareTool.decodeSampledBitmapFromFile(tmpFile.toString(), 600, 600);
                        int degree = ImageFormat.resolveBitmapOrientation(tmpFile);
                        bmp = ImageFormat.applyOrientation(bmp, degree);
                        bmp = ImageFormat.setTextToBmp(bmp, TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
                        outputStream = new FileOutputStream(tmpFile.getPath().toString());
                        try {
                            myByteArrayOutputStream = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.write(myByteArrayOutputStream.toByteArray());
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                        //加入資料
                        addPicture();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(InspectionFolderDetailActivity.this, "照片儲存失敗", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private void dialogDismiss(DialogInterface dialog) {
        //利用反射将dialog的参数mShowing设置成true
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((ViewGroup) alert_view.getParent()).removeView(alert_view);
    }

    /**
     * Builds one entry. index is the last entry's index plus one as a String (last "4" gives "5"),
     * or "0" for an empty or missing list. Img is the photo path, Time the current time without
     * seconds, and Memo the dialog field's text.
     */
    private void addPicture() {
        List<HashMap<String, Object>> mylist = new ArrayList<>();
        //舊紀錄
        List<HashMap<String, Object>> dataOriginList = pictureList;
        String[] from_mapping = {"index", "Img", "Time", "Memo"};
        //新紀錄
        ArrayList<HashMap<String, Object>> dataNewList = new ArrayList<>();
        //個別資料
        HashMap<String, Object> mymap = new HashMap<>();
        //確認原吸取的list是否為new
        if (dataOriginList != null && dataOriginList.size() != 0) {
            mymap.put(from_mapping[0], String.valueOf(Integer.valueOf((String) dataOriginList.get(dataOriginList.size() - 1).get("index")) + 1));
        } else {
            mymap.put(from_mapping[0], "0");
        }
        mymap.put("ListId", ListId);
        mymap.put("holenum", holenum);
        mymap.put(from_mapping[1], tmpFile.getPath());
        mymap.put("Time", TimeFormat.dateNoSecFormat(TimeFormat.TimeNoSecond(TimeFormat.getTime())));
        mymap.put("Memo", InspectionitemMemo.getText().toString());
        dataNewList.add(mymap);
        //如原list是new的 就要建立新的list 反之基於原本的list繼續新增
        if (dataOriginList == null) {
            GlobalVar.getInspectionRecords().get(ListId).put(nameOfFolder, dataNewList);
        } else {
            dataOriginList.addAll(dataNewList);
            GlobalVar.getInspectionRecords().get(ListId).put(nameOfFolder, dataOriginList);
        }
        // Records are written to storage before the rows are rebuilt.
        GlobalVar.writeInspectionRecords(InspectionFolderDetailActivity.this);
        refreshList(folderId);
    }

    /**
     * Parses index as a String from the last entry, so entries must keep index as numeric text.
     * The entry's position in the list, not the largest index, decides the next number.
     */
    private int folderImgIndex(List<HashMap<String, Object>> myList) {
        int Num = 0;
        List<HashMap<String, Object>> mylist = myList;
        if (mylist == null)
            Num = 0;
        else if (mylist.size() == 0)
            Num = 0;
        else
            Num = Integer.valueOf((String) mylist.get(mylist.size() - 1).get("index")) + 1;
        return Num;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets the title, photo directory, record key and pictureList for folder ids 1, 2 and 3; any
     * other id leaves all four as they were. holenum and ListId must be set first, because both
     * the directory path and the record lookup use them.
     */
    private void initTitle(int folderId) {
        switch (folderId) {
            case 1:
                inspectionFolderDetailName.setText("施工前照片");
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + holenum + "/folderBefore");
                nameOfFolder = "folderBefore";
                pictureList = (List) GlobalVar.getInspectionRecords().get(ListId).get(nameOfFolder);
                break;
            case 2:
                inspectionFolderDetailName.setText("施工中照片");
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + holenum + "/folderCenter");
                nameOfFolder = "folderCenter";
                pictureList = (List) GlobalVar.getInspectionRecords().get(ListId).get(nameOfFolder);
                break;
            case 3:
                inspectionFolderDetailName.setText("施工後照片");
                folderRoot = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/" + holenum + "/folderAfter");
                nameOfFolder = "folderAfter";
                pictureList = (List) GlobalVar.getInspectionRecords().get(ListId).get(nameOfFolder);
                break;
            default:
                break;
        }
        //建立照片資料夾
        if (!folderRoot.exists())
            folderRoot.mkdirs();
    }

    /**
     * mData is the filtered row list built by refreshList; each row's pos links back to its entry
     * in pictureList.
     */
    public class ImageAdapter extends SimpleAdapter {

        private ArrayList<HashMap<String, Object>> mData;

        public ImageAdapter(Context context,
                            ArrayList<HashMap<String, Object>> data, int resource,
                            String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mData = data;
        }

        @Override
        public View getView(final int pos, View inView, ViewGroup parent) {

            View view = super.getView(pos, inView, parent);

            ImageView img = view.findViewById(R.id.inspectionFolderDetailListImg);
            TextView time = view.findViewById(R.id.inspectionFolderDetailListTime);
            TextView memo = view.findViewById(R.id.inspectionFolderDetailListMemo);
            ImageView delete = view.findViewById(R.id.inspectionFolderDetailListDelete);
            // Time is set from the row data, and the memo view is hidden, so stored memos are not
            // shown in this list.
            time.setText(mData.get(pos).get("Time").toString());
            memo.setVisibility(View.GONE);
            // The rebuild after removal recomputes pos for every row, so no row is left holding an
            // index that points at the wrong entry. The size check skips removal when pictureList
            // is empty, but the write and rebuild still run.
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Removes this row's entry (its place in the unfiltered pictureList), persists,
                    // and rebuilds the list.
                    if (pictureList.size() > 0)
                        pictureList.remove((int) (Integer) mData.get(pos).get("pos"));
                    GlobalVar.writeInspectionRecords(InspectionFolderDetailActivity.this);
                    refreshList(folderId);
                }
            });

            // A new ImageLoader is created for each row view. An empty Img path shows the nophoto
            // drawable; otherwise the file is loaded with photoloading shown meanwhile.
            ImageLoader imgLoader = new ImageLoader(
                    InspectionFolderDetailActivity.this.getApplicationContext());
            if (!mData.get(pos).get("Img").toString().equals("")) {
                imgLoader.DisplayImage(mData.get(pos).get("Img").toString(),
                        R.drawable.photoloading, img);
            } else {
                img.setImageResource(R.drawable.nophoto);
            }

            // On every bind the image's size is reset to wrap content and the border background is
            // applied.
            ViewGroup.LayoutParams params = img.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            img.setLayoutParams(params);
            img.setBackgroundResource(R.drawable.imageborder);

            return view;
        }
    }
}
