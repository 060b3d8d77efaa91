/*
 * Shows a two-tab screen (list and map fragments) of case records fetched from a web service,
 * either near the device's current location or by search filters. On start it clears the shared
 * case lists and waits up to about 15 seconds for a GPS or network fix written into GlobalVar. It
 * then builds a query URL from GlobalVar state and runs it through ThreadWork, with this activity
 * as the ThreadAdapter. run() fills allJsonObject and the shared case list; afterRun() closes the
 * progress dialog, posts GpsClickEvent or shows an error, and resets the search filters. Filters
 * returned by CompleteSearchActivity start the same query, and GlobalVar, the single progress
 * dialog field and the bus registration tie these steps together.
 */
package com.sellavel.tccgra.complete.project;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.sellavel.tccgra.R;
import com.sellavel.tccgra.eventbus.BusProvider;
import com.sellavel.tccgra.eventbus.GpsClickEvent;
import com.sellavel.tccgra.eventbus.LocationEvent;
import com.sellavel.tccgra.pubVar.GlobalVar;
import com.sellavel.tccgra.tab.TipoDisp;

import ezek.image.ImageButtonTool;
import ezek.io.JsonTool;
import ezek.net.TransportFactory;
import ezek.tool.LocationFormat;
import ezek.tool.ShareTool;
import ezek.tool.ThreadAdapter;
import ezek.tool.ThreadWork;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CompleteTabPrjActivity extends FragmentActivity implements View.OnClickListener,TabHost.OnTabChangeListener,ThreadAdapter {
    /**
     * Created lazily in getLocation, which onCreate calls, so onResume and onPause use it without
     * a null check.
     */
    private LocationManager lm;
    private LocationListener  locationWifiListener ;
    private LocationListener  locationGpsListener;
    /**
     * Upper bound on showTime ticks; the first tick is immediate and later ones 1000 ms apart, so
     * a wait with no fix ends on tick 16, about 15 s in.
     */
    private int TIMEOUT_SEC = 15;
    /**
     * Ticks in the current wait; reset to 0 when the wait ends so the next wait starts from zero.
     */
    private int counts = 0;

    /**
     * Bound to the thread that constructs the activity, so showTime runs there and can touch views
     * and dialogs.
     */
    private Handler handler = new Handler();
    private Button comTabProjectBack;
    private LinearLayout comTabProjectSearch,comTabProjectGps;
    private FragmentTabHost tabHost ;
    private TextView comTabProjectTitle;

    /**
     * Parsed response of the last run(); afterRun treats null as a failed fetch.
     */
    private JSONObject allJsonObject;
    /**
     * Sent as the request code when opening the search screen, and compared with the result code
     * in onActivityResult.
     */
    private static int goToCompleteSearch = 2222;
    /**
     * Unit id sent as the unitId query parameter; for priority "2" its first character is dropped,
     * so "X100" becomes "100".
     */
    private String userUnitId;
    /**
     * The one progress dialog shown at a time; while it is non-null getLocation starts nothing, so
     * a GPS tap during a wait or query is ignored.
     */
    private ProgressDialog prodig ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_tab_prj);
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
        comTabProjectBack = (Button) findViewById(R.id.comTabProjectBack);
        comTabProjectSearch = (LinearLayout) findViewById(R.id.comTabProjectSearch);
        comTabProjectGps = (LinearLayout) findViewById(R.id.comTabProjectGps);
        comTabProjectTitle = (TextView) findViewById(R.id.comTabProjectTitle) ;
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

        ImageButtonTool.setButtonFocusChanged(comTabProjectBack);
        ImageButtonTool.setButtonFocusChanged(comTabProjectSearch);
        ImageButtonTool.setButtonFocusChanged(comTabProjectGps);

        comTabProjectBack.setOnClickListener(this);
        comTabProjectSearch.setOnClickListener(this);
        comTabProjectGps.setOnClickListener(this);
        tabHost.setOnTabChangedListener(this);

        // Clears case lists left from earlier visits so the tabs show nothing stale before the
        // first query finishes.
        GlobalVar.getInstance().setAllApplyList(null);
        GlobalVar.getInstance().setApplyList(null);

        // Mode 1 is the nearby query; run sends it as choice and initTitle maps it to the title.
        GlobalVar.getInstance().setSearchOrGps(1);

        if (GlobalVar.getInstance().getUserPriority().equals("2")) {
            userUnitId = GlobalVar.getInstance().getUnitId().substring(1);
        }else {
            userUnitId = GlobalVar.getInstance().getUnitId();
        }
        initTab();
        // Creates lm and both listeners before onResume, which runs after onCreate and uses them
        // directly.
        getLocation();
    }

    private void initTitle() {
        // Values other than 1 and 2 leave the title unchanged.
        switch (GlobalVar.getInstance().getSearchOrGps() ) {
            case 1:
                comTabProjectTitle.setText("附近的待驗案件");
                break;
            case 2:
                comTabProjectTitle.setText("查詢的待驗案件");
                break;
        }
    }

    /**
     * Updates are requested in onResume while no latitude or the "0.0" fallback is stored. This
     * method requests them itself only to replace the "0.0" fallback; otherwise it only starts the
     * wait, so with a location already stored the query runs on the first tick with that location.
     */
    private void getLocation() {
        // Each object is made once and reused, so removeUpdates in onPause and in the listeners
        // targets the same instances that were registered.
        if ( lm == null ) {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        }
        if (locationGpsListener == null) {
            locationGpsListener = new GpsInfo();
        }
        if (locationWifiListener == null) {
            locationWifiListener = new NetInfo();

        }

        if ( prodig == null ) {
            // A stored "0.0" is the no-fix fallback; clearing it to "" makes showTime wait for a
            // real fix instead of querying on its first tick.
            if ("0.0".equals(GlobalVar.getInstance().getLatNow())) {
                GlobalVar.getInstance().setLatNow("");
                GlobalVar.getInstance().setLngNow("");
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both providers write the same GlobalVar fields; the first fresh fix from
                    // either stops both.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
                    if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
                }
            }
            prodig = ProgressDialog.show(CompleteTabPrjActivity.this, "座標獲取中", "請稍候...");
            // Runs the first showTime tick as soon as possible; later ticks schedule themselves.
            handler.post(showTime);
        }



    }

    /**
     * Adds one tab whose indicator is inflated from custom_tab; c is the fragment class placed in
     * realtabcontent when the tab is selected, and tag identifies the tab.
     */
    private void setupTab(final Class<?> c, final String tag,String views) {
        View view = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);

        TextView tab_text = (TextView) view.findViewById(R.id.tabText);
        ImageView tab_img = (ImageView) view.findViewById(R.id.tabImg);

        tab_text.setText(views);

        if (tag.equals("清單")) {
            tab_img.setBackgroundResource(R.drawable.tabitemlist);
        } else {
            tab_img.setBackgroundResource(R.drawable.noselect_tabitemmap);
        }

        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(view),c,null);
    }
    private void initTab() {
        // setup must precede addTab; realtabcontent is the container the tab fragments are placed
        // in.
        tabHost.setup(this,getSupportFragmentManager(),R.id.realtabcontent);
        setupTab(CompleteProjListActivity.class, "清單","清單");
        setupTab(CompleteProjMapActivity.class, "地圖","地圖");

        // Selecting tabs from last to first makes each change call onTabChanged, so every
        // indicator gets styled and tab 0, the list, ends selected.
        for(int i=tabHost.getTabWidget().getChildCount()-1;i>-1;i--){
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = TipoDisp.alt_tabs(this, 15);
            tabHost.setCurrentTab(i);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Restyles every indicator, not just the new one, so the previously selected tab returns
        // to the unselected look; icons assume index 0 is the list and index 1 the map, as initTab
        // adds them.
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++){
            View view = tabHost.getTabWidget().getChildAt(i);


            if(tabHost.getCurrentTab()==i){
                ((LinearLayout)view.findViewById(R.id.tabContent)).setBackgroundResource(R.color.tddatablue);
                ((TextView)view.findViewById(R.id.tabText)).setTextColor(getResources().getColor(R.color.tdcaptionblue));
                if (tabHost.getCurrentTab() == 0) {
                    ((ImageView)view.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.noselect_tabitemlist);
                } else {
                    ((ImageView)view.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.noselect_tabitemmap);
                }

            }else{
                ((LinearLayout)view.findViewById(R.id.tabContent)).setBackgroundResource(R.color.tdcaptionblue);
                ((TextView)view.findViewById(R.id.tabText)).setTextColor(getResources().getColor(R.color.white));
                // In this unselected branch, current tab 1 means this view is tab 0, the list tab.
                if (tabHost.getCurrentTab() == 1) {
                    ((ImageView)view.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.tabitemlist);
                } else {
                    ((ImageView)view.findViewById(R.id.tabImg)).setBackgroundResource(R.drawable.tabitemmap);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comTabProjectBack:
                // The transition is set again after onBackPressed so leaving uses the same slide
                // animation as entering.
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                break;
            case R.id.comTabProjectGps:

                // Without network the location wait is not started, since the query it leads to
                // needs the server.
                if (TransportFactory.getInstance().haveInternet(this)) {
                    GlobalVar.getInstance().setSearchOrGps(1);
                    comTabProjectTitle.setText("附近的待驗案件");
                    // Does nothing while a wait or query dialog is open, because getLocation
                    // checks prodig.
                    getLocation();
                }else {
                    ShareTool.alertMessage(this,"網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 無法使用此功能");
                }

                break;
            case R.id.comTabProjectSearch:
                Intent intent = new Intent(CompleteTabPrjActivity.this,CompleteSearchActivity.class);
                startActivityForResult(intent, goToCompleteSearch);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // An empty latitude or the "0.0" fallback means no fix yet. Once a fix is stored, no
        // updates are requested.
        if ( GlobalVar.getInstance().getLatNow().equals("") || GlobalVar.getInstance().getLatNow().equals("0.0") ) {
            // Without either location permission no updates are requested; the early return also
            // skips initTitle and the bus registration below.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return ;
            }
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationGpsListener);
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationWifiListener);
        }

        initTitle();

        // Paired with the unregister in onPause.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both providers while paused; onResume requests them again if no fix is stored.
        if (locationWifiListener != null)
            lm.removeUpdates(locationWifiListener);
        if (locationGpsListener != null)
            lm.removeUpdates(locationGpsListener);
        BusProvider.getInstance().unregister(this);

    }

    @Override
    protected void onDestroy() {
        // Drops a pending showTime tick so it cannot open a dialog or start a query after
        // destruction.
        handler.removeCallbacks(showTime);
        if (prodig != null) {
            prodig.dismiss() ;
            prodig = null ;
        }
        super.onDestroy();
    }

    /**
     * Listener for the network provider; GpsInfo handles GPS fixes the same way.
     */
    private class NetInfo implements LocationListener {


        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;
            // Accepts only a fix stamped within the last second: one cached 5 s ago has time
            // now-5000, not greater than now-1000, so it is ignored.
            if (location.getTime() > new Date().getTime() - 1000) {
                // Six decimals with '.' as separator via Locale.US: 25.04781234 becomes
                // "25.047812", and a value between -1 and 1 loses its leading zero, so 0.5 becomes
                // ".500000".
                GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
                GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));

                // The first accepted fix ends updates from both providers, so later fixes don't
                // overwrite the stored coordinates.
                if (locationWifiListener != null)
                    lm.removeUpdates(locationWifiListener);
                if (locationGpsListener != null)
                    lm.removeUpdates(locationGpsListener);
                // Posted after both coordinates are stored, so subscribers can read them from
                // GlobalVar.
                BusProvider.getInstance().post(new LocationEvent());




            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Same freshness check, formatting and shutdown as NetInfo, for the GPS provider.
     */
    private class GpsInfo implements LocationListener {


        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;
            if (location.getTime() > new Date().getTime() - 1000) {
                GlobalVar.getInstance().setLatNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLatitude(location))));
                GlobalVar.getInstance().setLngNow(String.valueOf(new DecimalFormat(".000000", DecimalFormatSymbols.getInstance(Locale.US)).format(LocationFormat.getLongitude(location))));

                if (locationWifiListener != null)
                    lm.removeUpdates(locationWifiListener);
                if (locationGpsListener != null)
                    lm.removeUpdates(locationGpsListener);
                BusProvider.getInstance().post(new LocationEvent());


            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    // Polls once a second for a location fix, up to TIMEOUT_SEC, then starts the data query
    private Runnable showTime = new Runnable() {

        @Override
        public void run() {
            counts++;
            // Waits while no latitude is stored and counts is at most TIMEOUT_SEC; ticks 1 to 15
            // repost, and a fix stored meanwhile ends the wait on the next tick.
            if (counts <= TIMEOUT_SEC && "".equals(GlobalVar.getInstance().getLatNow())) {
                handler.postDelayed(this, 1000);
            } else {
                counts = 0;

                // The location dialog is closed before the query dialog takes the same field.
                if (prodig != null) {
                    prodig.dismiss() ;
                    prodig = null ;
                }

                // With no fix, "0.0" is stored for both coordinates so the query still runs.
                if ("".equals(GlobalVar.getInstance().getLatNow())) {
                    GlobalVar.getInstance().setLatNow("0.0");
                    GlobalVar.getInstance().setLngNow("0.0");
                }

                prodig = ProgressDialog.show(CompleteTabPrjActivity.this, "資料比對中", "請稍候...");
                // ThreadWork calls this activity's run() for the query and afterRun() to show its
                // outcome.
                new ThreadWork(CompleteTabPrjActivity.this).excute();

            }
        }
    };

    @Override
    public void run ( ) {

        // Builds a GET URL from GlobalVar state; choice is 1 for nearby or 2 for search, free-text
        // filters are URL-encoded as UTF-8, and unitId, coordinates, groupId, userDist and
        // proStatus are appended as they are.
        String IP = getResources().getString(R.string.IPgis);
        String url ;
        url = IP+"/tccgraAppWebServices/getAllApplyDataList2.aspx?";
        try {
            url += "choice="+String.valueOf(GlobalVar.getInstance().getSearchOrGps());
            url += "&unitId="+userUnitId;
            url += "&unit="+ URLEncoder.encode(GlobalVar.getInstance().getComSearchUnit(),"UTF-8");
            url += "&address="+URLEncoder.encode(GlobalVar.getInstance().getComSearchLocation(),"UTF-8");
            url += "&dist="+URLEncoder.encode(GlobalVar.getInstance().getComSearchDist(),"UTF-8");
            url += "&applyNum="+URLEncoder.encode(GlobalVar.getInstance().getComSearchApplyNum(),"UTF-8");
            url += "&admitNum="+URLEncoder.encode(GlobalVar.getInstance().getComSearchAdmitNum(),"UTF-8");
            url += "&lat="+GlobalVar.getInstance().getLatNow();
            url += "&lon="+GlobalVar.getInstance().getLngNow();
            url += "&groupId="+GlobalVar.getInstance().getGroupId();
            url += "&userDist="+GlobalVar.getInstance().getUserDist();
            url += "&proStatus="+GlobalVar.getInstance().getComSearchProStatus();
            SharedPreferences sp = getSharedPreferences("Preference", Context.MODE_PRIVATE);
            // Falls back to an empty userId when none was saved.
            String userid = sp.getString("userId_preference", "");
            url += "&userId="+userid;
            // Any failure here, including a response without a "list" array, lands in the catch
            // and leaves allJsonObject null for afterRun.
            allJsonObject = JsonTool.toJsonObject(TransportFactory.getInstance().transport(url));
            GlobalVar.getInstance().setAllApplyList( JsonTool.convertJSONArrayToList(allJsonObject.getJSONArray("list"),0) );
        }catch ( Exception e) {
            allJsonObject = null ;
            e.printStackTrace();
        }
    }

    @Override
    public void afterRun ( ) {
        if ( prodig != null ) {
            prodig.dismiss() ;
            prodig = null ;
        }

        try {
            if (allJsonObject != null) {
                // Posted only after run has replaced the shared case list.
                BusProvider.getInstance().post(new GpsClickEvent());
            } else {
                ShareTool.alertMessage(CompleteTabPrjActivity.this,"網路驗證錯誤", "無法連接網路或後端數據庫沒有回應， 目前無法取得資料");
            }
        }catch ( Exception e ) {
            e.printStackTrace();
        }finally {
            // Clearing in finally means search filters apply to one query only; a later nearby
            // query sends them empty.
            clearCompleteLimit();
        }



    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code equal to goToCompleteSearch is handled; the request code is not
        // checked.
        if(resultCode== goToCompleteSearch){
            Bundle bun1 = data.getExtras();
            if (bun1 != null) {

                // The six filters are read by run when it builds the next URL.
                GlobalVar.getInstance().setComSearchDist(bun1.getString("completeSearchDist"));
                GlobalVar.getInstance().setComSearchUnit(bun1.getString("completeSearchUnit"));
                GlobalVar.getInstance().setComSearchLocation(bun1.getString("completeSearchLocation"));
                GlobalVar.getInstance().setComSearchApplyNum(bun1.getString("completeSearchApplyNum"));
                GlobalVar.getInstance().setComSearchAdmitNum(bun1.getString("completeSearchAdmitNum"));
                GlobalVar.getInstance().setComSearchProStatus(bun1.getString("completeSearchProStatus"));

                prodig = ProgressDialog.show(CompleteTabPrjActivity.this,"資料比對中" ,"請稍候...");
                new ThreadWork(CompleteTabPrjActivity.this).excute();
                // Posted as soon as the query starts, before run has finished; afterRun posts it
                // again on success.
                BusProvider.getInstance().post( new GpsClickEvent());
            }
        }
    }

    /**
     * Resets all six search filters to empty strings, so the next query sends each as an empty
     * parameter.
     */
    private void clearCompleteLimit() {
        GlobalVar.getInstance().setComSearchDist("");
        GlobalVar.getInstance().setComSearchAdmitNum("");
        GlobalVar.getInstance().setComSearchApplyNum("");
        GlobalVar.getInstance().setComSearchLocation("");
        GlobalVar.getInstance().setComSearchUnit("");
        GlobalVar.getInstance().setComSearchProStatus("");
    }
}
