/*
 * Holds app-wide state in one lazily created shared instance: CCTV playback URL and titles, auth
 * tokens, map JSON payloads, the current position and type lookup maps. Screens store values
 * through setters and other screens read them back later, so a value exists only after some caller
 * has set it. getInstance(Context) must run once before the no-argument getInstance returns
 * anything but null.
 */
package ezek.bean;

import android.content.Context;
import android.graphics.Bitmap;

import com.esri.core.map.FeatureResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PublicVars {
	private String Tag = "PublicVars";
	/**
	 * Created on the first getInstance(Context) call and reused afterwards; nothing in this class
	 * resets it.
	 */
	private static PublicVars instance = null;
	
	private String playUrl;
	private String playTitle;
	
	private String urlToken;
	
	private String cctvAuthToken;
	/**
	 * Set independently of cctvAuthToken, so nothing here keeps the token and its time stamp in
	 * step; callers that rely on both must set both.
	 */
	private long cctvAuthTimeStamp;

	private String mtr_img_nodeId;
	
	private String cctv_level1_title;
	private String cctv_level2_title;
	
	
	//Users
	private String fcmToken;
	private boolean isLogin;
	
	//Supply
	private String unificId;
	private JSONObject supplyJsonObject;
	private JSONObject dmaJsonObject;
	
	//MapManager
	private JSONObject dmaMapJsonObject;
	//MapValve
	private JSONObject valveJsonObject;
	//MapMonitor
	private JSONObject monitorJsonObject;
	
	private FeatureResult featureResult;
	private String monitorUnitId;
	private String[] unitIds;
	private String[] unitNames;
	
	
	/**
	 * isFresh starts true and isGps false, and both coordinates start as empty strings rather than
	 * null, so reading them before any setter returns "".
	 */
	private boolean isFresh = true;
	private boolean isGps = false;
	private String nowLat = "";
	private String nowLng = "";
	
	/**
	 * The application context of the context from the first getInstance(Context) call is kept for
	 * the life of the instance.
	 */
	private Context mContext;
	
	/**
	 * Both maps exist from construction, so their getters return null only after a setter is given
	 * null; the getters return the live maps, so changes made by one caller are seen by every
	 * other reader.
	 */
	private Map<String, String> typeMap = new HashMap<String, String>();
	private Map<String, Bitmap> typeIconsMap = new HashMap<String, Bitmap>();
	
	public String getFcmToken() {
		return fcmToken;
	}

	public void setFcmToken(String fcmToken) {
		this.fcmToken = fcmToken;
	}

	private PublicVars(Context c) {
		// Only the application context is kept, so this static instance does not hold on to an
		// Activity; a null argument is stored as null.
		mContext = (c == null) ? null : c.getApplicationContext();
	}
	
	/**
	 * The context argument matters only on the first call; later calls return the existing
	 * instance and ignore it. No locking is done around creation.
	 */
	public static PublicVars getInstance(Context c) {
		if( instance == null ) {
			instance = new PublicVars(c);
		}
		return instance;
	}
	
	/**
	 * Never creates the instance: it returns null until getInstance(Context) has run, so callers
	 * must check the result.
	 */
	public static PublicVars getInstance() {
		if( instance == null ) {
			return null;
		}
		return instance;
	}

	public JSONObject getSupplyJsonObject() {
		return supplyJsonObject;
	}

	public void setSupplyJsonObject(JSONObject supplyJsonObject) {
		this.supplyJsonObject = supplyJsonObject;
	}

	public JSONObject getDmaJsonObject() {
		return dmaJsonObject;
	}

	public void setDmaJsonObject(JSONObject dmaJsonObject) {
		this.dmaJsonObject = dmaJsonObject;
	}

	public JSONObject getDmaMapJsonObject() {
		return dmaMapJsonObject;
	}

	public void setDmaMapJsonObject(JSONObject dmaMapJsonObject) {
		this.dmaMapJsonObject = dmaMapJsonObject;
	}

	public boolean isFresh() {
		return isFresh;
	}

	public void setFresh(boolean isFresh) {
		this.isFresh = isFresh;
	}

	public boolean isGps() {
		return isGps;
	}

	public void setGps(boolean isGps) {
		this.isGps = isGps;
	}

	public String getUnificId() {
		return unificId;
	}

	public void setUnificId(String unificId) {
		this.unificId = unificId;
	}

	public JSONObject getValveJsonObject() {
		return valveJsonObject;
	}

	public void setValveJsonObject(JSONObject valveJsonObject) {
		this.valveJsonObject = valveJsonObject;
	}

	public String getNowLat() {
		return nowLat;
	}

	public void setNowLat(String nowLat) {
		this.nowLat = nowLat;
	}

	public String getNowLng() {
		return nowLng;
	}

	public void setNowLng(String nowLng) {
		this.nowLng = nowLng;
	}

	public FeatureResult getFeatureResult() {
		return featureResult;
	}

	public void setFeatureResult(FeatureResult featureResult) {
		this.featureResult = featureResult;
	}

	public Map<String, Bitmap> getTypeIconsMap() {
		return typeIconsMap;
	}

	/**
	 * Replaces the map reference; anyone still holding the map returned earlier by getTypeIconsMap
	 * keeps the old contents.
	 */
	public void setTypeIconsMap(Map<String, Bitmap> typeIconsMap) {
		this.typeIconsMap = typeIconsMap;
	}

	public Map<String, String> getTypeMap() {
		return typeMap;
	}

	public void setTypeMap(Map<String, String> typeMap) {
		this.typeMap = typeMap;
	}

	public String getMtr_img_nodeId() {
		return mtr_img_nodeId;
	}

	public void setMtr_img_nodeId(String mtr_img_nodeId) {
		this.mtr_img_nodeId = mtr_img_nodeId;
	}

	public String getCctv_level1_title() {
		return cctv_level1_title;
	}

	public void setCctv_level1_title(String cctv_level1_title) {
		this.cctv_level1_title = cctv_level1_title;
	}

	public String getCctv_level2_title() {
		return cctv_level2_title;
	}

	public void setCctv_level2_title(String cctv_level2_title) {
		this.cctv_level2_title = cctv_level2_title;
	}

	public String getCctvAuthToken() {
		return cctvAuthToken;
	}

	public void setCctvAuthToken(String cctvAuthToken) {
		this.cctvAuthToken = cctvAuthToken;
	}

	public long getCctvAuthTimeStamp() {
		return cctvAuthTimeStamp;
	}

	/**
	 * Stores the value as given; no clock is read here, so the caller decides what time it holds.
	 */
	public void setCctvAuthTimeStamp(long cctvAuthTimeStamp) {
		this.cctvAuthTimeStamp = cctvAuthTimeStamp;
	}

	public String getUrlToken() {
		return urlToken;
	}

	public void setUrlToken(String urlToken) {
		this.urlToken = urlToken;
	}

	public String getPlayTitle() {
		return playTitle;
	}

	public void setPlayTitle(String playTitle) {
		this.playTitle = playTitle;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}	
}
