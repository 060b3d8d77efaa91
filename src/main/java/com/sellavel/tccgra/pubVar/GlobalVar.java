/*
 * Holds the app's shared state in one lazily created GlobalVar object: login and user details,
 * search and filter fields, and many lists of maps that other code sets and reads back. Static
 * members hold three lists of pending upload records and a base-data string. These can be saved to
 * and loaded from storage through LocalData under fixed keys. setBean turns one HttpPostUtil
 * request, plus extra columns, into a single map tagged with an upload type and time.
 * updateRecords writes that map to its own file in a private app directory, and readUploadRecords
 * loads every such file into CompliteRecords. RECORDS_TYPE, RECORDS_TYPE_NAME and RECORDS_SEND_URL
 * are parallel arrays, so the same index picks the type code, its display name and its upload
 * path.
 */
package com.sellavel.tccgra.pubVar;

import android.app.Activity;
import android.util.Log;

import ezek.io.LocalData;
import ezek.net.HttpPostUtil;
import ezek.tool.ShareTool;
import ezek.tool.TimeFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance fields exist only on the single object from getInstance, while the record lists, base
 * data and constants are static, so they are shared whether or not that object has been created.
 */
public class GlobalVar {

	public static final String TAG="~ezekYao~";
	/**
	 * writeFiles compares its pattern only with UPD_FILE_STS, so this value and any other non-UPD
	 * string both lead to deleting the record file.
	 */
	public static final String DEL_FILE_STS = "DEL";
	public static final String UPD_FILE_STS = "UPD";
	public static final String RECORDS_PATH = "uploadRecords";
	
	/**
	 * Passed to Activity.getDir, which returns this private directory and creates it if needed;
	 * every per-record file written by updateRecords lives here.
	 */
	private static String recordsDirPath = "records_dir";
	
	// 上传方法代码 与 上传方法名 的对应
	public static final String[] RECORDS_TYPE = {
		"construct",					// 现场施工
		"complete",					// 完工报告查验
		"handholeBefore",			// 人手孔开孔申请
		"handholeCenter",
		"handholeAfter",
		"emergency"					// 抢修案件申请
	};
	// 上传方法名 与 上传方法名中文 的对应
	public static final String[] RECORDS_TYPE_NAME = {
		"現場施工通報",				// 現場施工通報
		"完工報告查驗",				// 完工報告查驗
		"人手孔開孔申請(前)",		// 人手孔開孔申請(前)
		"人手孔開孔申請(中)",
		"人手孔開孔申請(後)",
		"搶修案件申請",				// 搶修案件申請
	};
	// 上传方法 与 上传路径 对应
	public static final String[] RECORDS_SEND_URL = {
		"/tccgraAppWebServices/uploadConstructReport2.aspx",					// 现场施工通报
		"/tccgraAppWebServices/uploadCompleteReport2.aspx",					// 完工报告查验		
		"/tccgraAppWebServices/uploadHandHolePicture.aspx",					// 人手孔开孔申请(前)	
		"/tccgraAppWebServices/uploadHandHolePicture.aspx",
		"/tccgraAppWebServices/uploadHandHolePicture.aspx",
		"/tccgraAppWebServices/uploadEmergency2.aspx",							// 抢修案件申请
	};
	
	/**
	 * Static and process-wide: putRecord appends to it, and writeRecords and readRecords persist
	 * it under the key "Records". readRecords replaces the list object, so a reference taken
	 * earlier from getRecords keeps pointing at the old list.
	 */
	private static ArrayList<Map> Records = new ArrayList<Map>();				// 同步保存成功的records列表
	/**
	 * Persisted under the key "InspectionRecords"; like Records, it is replaced, not refilled,
	 * when read back.
	 */
	private static ArrayList<Map> InspectionRecords = new ArrayList<Map>();	// 同步查验的records列表	
	/**
	 * Filled in three ways: putCompliteRecords appends, readCompliteRecords loads it under the key
	 * "CompliteRecords", and readUploadRecords rebuilds it from the per-record files. Each load
	 * replaces the list object.
	 */
	private static ArrayList<Map> CompliteRecords = new ArrayList<Map>();	// 同步完工(未完工)的records列表
	
	/**
	 * Starts as an empty string, so getBaseData never returns null before the first successful
	 * readBaseData or setBaseData.
	 */
	private static String mainBaseData = "";									// 地图base数据
	private String userName;
	private String userPriority;
	private String unitId;
	private String unitName;
	private String applyURL;
	private String userDist;
	private String groupId;
	private String url_camera;
	private boolean isLogin;
	/**
	 * Position is kept as strings and starts empty, not null, until setLatNow and setLngNow are
	 * called.
	 */
	private String latNow = "";
	private String lngNow = "";
	/**
	 * Has a getter but no setter, so it stays at this fixed value for the life of the object.
	 */
	private String version = "120322";
	/**
	 * These lists, and all others below that start as null, stay null until their setter runs, so
	 * a getter called before that returns null and callers must check for it.
	 */
	private List<HashMap<String, Object>> distList = null;
	private List<HashMap<String, Object>> facList = null;
	private List<HashMap<String, Object>> applyList = null;
	private List<HashMap<String, Object>> allApplyList = null;
	private List<HashMap<String, Object>> InspectionApplyList = null;
	private List<HashMap<String, Object>> completeLocList = null;
	private List<HashMap<String, Object>> completeLackList = null;
	private List<HashMap<String, Object>> completeCenterList = null;
	private List<HashMap<String, Object>> completeSizeList = null;
	private List<HashMap<String, Object>> completeFlatList = null;

	private List<HashMap<String, Object>> inspectionBeforList = null;
	private List<HashMap<String, Object>> inspectionCenterList = null;
	private List<HashMap<String, Object>> inspectionAfterList= null;

	private List<HashMap<String, Object>> mapList=null;
	private List<HashMap<String, Object>> pipeProblemList = null;
	private List<HashMap<String, Object>> problemPictureList = null;
	private List<HashMap<String, Object>> problemPictureDetailList = null;
	private List<HashMap<String, Object>> problemMesureTypeList = null;
	
	private List<HashMap<String, Object>> unitInfoList = null;
	private List<HashMap<String, Object>> contactPersonInfoList = null;
	private List<HashMap<String, Object>> contactPersonColumnList = null;
	private List<HashMap<String, Object>> emergencyReasonList = null;
	private List<HashMap<String, Object>> emergencyImgList = null;
	private List<HashMap<String, Object>> historyApplyList = null;
	private List<HashMap<String, Object>> historyStatusList = null;
	private List<HashMap<String, Object>> historyGroupList = null;
	private List<HashMap<String, Object>> historyAttachmentList = null;
	private List<HashMap<String, Object>> supplyUList = null;
	private List<HashMap<String, Object>> supplyLList = null;
	
	/**
	 * Starts at 1; its getter and setter only read and write it, with no check on the range of
	 * values.
	 */
	private int searchOrGps = 1;

	/**
	 * Search and filter text fields start as empty strings, so reading them before any setter runs
	 * gives "" rather than null.
	 */
	private String conSearchDigno= "";
	private String conSearchLocation= "";
	private String conSearchSdate= "";
	private String conSearchEdate= "";
	private String comSearchAdmitNum= "";
	private String comSearchApplyNum= "";
	private String comSearchLocation= "";
	private String comSearchUnit= "";
	private String comSearchDist= "";
	private String comSearchProStatus= "";
	// 历史记录查询参数
	private String hisSearchDigno = "";
	private String hisSearchLocation = "";
	private String hisSearchAppUnitName = "";
	private String hisSearchYear = "";
	
	/**
	 * Filter codes start at 0 and filter text at "", and the setters store any value as given.
	 */
	private int filter_type=0;
	private int filter_case=0;
	private String filter_twonId="";
	private String filter_address="";
	private String filter_sdate="";
	private String filter_edate="";
	private String filter_acno="";
	
	private List<HashMap<String, Object>> constructList = null;

	// 用于抢修案件申请填报的四级菜单 - 一二级菜单
	private int globalItemId=-1;

	// 用于抢修案件申请填报的四级菜单 - 三级菜单
	private int globalSubItemId=-1;
	
	// 用于抢修案件申请填报的四级菜单 - 四级菜单
	private int globalSubLocItemId=-1;
	
	// 用于区分拍照/相册, 是完工/还是现勘
	private String picOption="";

	public String getUrlCamera() {
		return url_camera;
	}

	public void setUrlCamera(String urlCamera) {
		url_camera = urlCamera;
	}

	public String getUserDist() {
		return userDist;
	}

	public void setUserDist(String userDist) {
		this.userDist = userDist;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getComSearchDist()
	{
		return comSearchDist;
	}

	public void setComSearchDist(String comSearchDist)
	{
		this.comSearchDist = comSearchDist;
	}

	/**
	 * List setters store the caller's list by reference and getters hand back that same list, so a
	 * change made through either side is seen by every user of the singleton.
	 */
	public List<HashMap<String, Object>> getCompleteLocList()
	{
		return completeLocList;
	}

	public void setCompleteLocList(
			List<HashMap<String, Object>> completeLocList)
	{
		this.completeLocList = completeLocList;
	}

	public List<HashMap<String, Object>> getCompleteLackList()
	{
		return completeLackList;
	}

	public void setCompleteLackList(
			List<HashMap<String, Object>> completeLackList)
	{
		this.completeLackList = completeLackList;
	}

	public List<HashMap<String, Object>> getCompleteCenterList()
	{
		return completeCenterList;
	}

	public void setCompleteCenterList(
			List<HashMap<String, Object>> completeCenterList)
	{
		this.completeCenterList = completeCenterList;
	}

	public List<HashMap<String, Object>> getCompleteSizeList()
	{
		return completeSizeList;
	}

	public void setCompleteSizeList(
			List<HashMap<String, Object>> completeSizeList)
	{
		this.completeSizeList = completeSizeList;
	}

	public List<HashMap<String, Object>> getCompleteFlatList()
	{
		return completeFlatList;
	}

	public void setCompleteFlatList(
			List<HashMap<String, Object>> completeFlatList)
	{
		this.completeFlatList = completeFlatList;
	}

	public List<HashMap<String, Object>> getInspectionAfterList()
	{
		return inspectionAfterList;
	}

	public List<HashMap<String, Object>> getInspectionCenterList()
	{
		return inspectionCenterList;
	}

	public List<HashMap<String, Object>> getInspectionBeforList()
	{
		return inspectionBeforList;
	}

	public void setInspectionBeforList(
			List<HashMap<String, Object>> inspectionBeforList)
	{
		this.inspectionBeforList = inspectionBeforList;
	}

	public void setInspectionCenterList(
			List<HashMap<String, Object>> inspectionCenterList)
	{
		this.inspectionCenterList = inspectionCenterList;
	}

	public void setInspectionAfterList(
			List<HashMap<String, Object>> inspectionAfterList)
	{
		this.inspectionAfterList = inspectionAfterList;
	}

	/**
	 * Appends the map as given, with no check for null or duplicates; the change stays in memory
	 * until writeRecords is called.
	 */
	public static void putRecord(Map bean)
	{
		Records.add(bean);
	}
	
	public String getLatNow()
	{
		return latNow;
	}

	public void setLatNow(String latNow)
	{
		this.latNow = latNow;
	}

	public String getLngNow()
	{
		return lngNow;
	}

	public void setLngNow(String lngNow)
	{
		this.lngNow = lngNow;
	}

	public String getConSearchDigno()
	{
		return conSearchDigno;
	}

	public void setConSearchDigno(String conSearchDigno)
	{
		this.conSearchDigno = conSearchDigno;
	}

	public String getConSearchLocation()
	{
		return conSearchLocation;
	}

	public void setConSearchLocation(String conSearchLocation)
	{
		this.conSearchLocation = conSearchLocation;
	}

	public String getConSearchSdate()
	{
		return conSearchSdate;
	}

	public void setConSearchSdate(String conSearchSdate)
	{
		this.conSearchSdate = conSearchSdate;
	}

	public String getConSearchEdate()
	{
		return conSearchEdate;
	}

	public void setConSearchEdate(String conSearchEdate)
	{
		this.conSearchEdate = conSearchEdate;
	}

	public String getComSearchAdmitNum()
	{
		return comSearchAdmitNum;
	}

	public void setComSearchAdmitNum(String comSearchAdmitNum)
	{
		this.comSearchAdmitNum = comSearchAdmitNum;
	}

	public String getComSearchApplyNum()
	{
		return comSearchApplyNum;
	}

	public void setComSearchApplyNum(String comSearchApplyNum)
	{
		this.comSearchApplyNum = comSearchApplyNum;
	}

	public String getComSearchLocation()
	{
		return comSearchLocation;
	}

	public void setComSearchLocation(String comSearchLocation)
	{
		this.comSearchLocation = comSearchLocation;
	}

	public String getComSearchUnit()
	{
		return comSearchUnit;
	}

	public void setComSearchUnit(String comSearchUnit)
	{
		this.comSearchUnit = comSearchUnit;
	}

	public String getComSearchProStatus()
	{
		return comSearchProStatus;
	}

	public void setComSearchProStatus(String comSearchProStatus)
	{
		this.comSearchProStatus = comSearchProStatus;
	}
	
	/**
	 * Returns the live static list, not a copy, so what a caller adds or removes is what
	 * writeRecords will save.
	 */
	public static ArrayList<Map> getRecords()
	{
		return Records;
	}
	
	/**
	 * Any exception from LocalData is caught and dropped without a log, so a failed save leaves no
	 * trace and the caller cannot tell it happened.
	 */
	public static void writeRecords(Activity act)
	{
		try
		{
			LocalData.writeData(act, "Records", Records);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Assigns whatever LocalData returns for "Records" through an unchecked cast. If the read
	 * throws, the catch keeps the previous list unchanged.
	 */
	public static void readRecords(Activity act)
	{
		try
		{
			Records = (ArrayList)LocalData.readData(act, "Records");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Same pattern as putRecord: appends in memory only, and writeInspectionRecords must run to
	 * keep it.
	 */
	public static void putInspectionRecord(Map bean)
	{
		InspectionRecords.add(bean);
	}
	
	public static ArrayList<Map> getInspectionRecords()
	{
		return InspectionRecords;
	}
	
	/**
	 * Failures are swallowed without a log, as in writeRecords.
	 */
	public static void writeInspectionRecords(Activity act)
	{
		try
		{
			LocalData.writeData(act, "InspectionRecords", InspectionRecords);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Replaces InspectionRecords with the stored list. On an exception the old list stays in
	 * place.
	 */
	public static void readInspectionRecords(Activity act)
	{
		try
		{
			InspectionRecords = (ArrayList)LocalData.readData(act, "InspectionRecords");
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Appends to the same list that readUploadRecords later rebuilds from files, so entries added
	 * here are lost when that reload runs unless they were also written with updateRecords.
	 */
	public static void putCompliteRecords(Map bean)
	{
		CompliteRecords.add(bean);
	}
	
	public static ArrayList<Map> getCompliteRecords()
	{
		return CompliteRecords;
	}
	
	/**
	 * Saves the whole list under one key. This is separate from the per-record files that
	 * updateRecords writes.
	 */
	public static void writeCompliteRecords(Activity act)
	{
		try
		{
			LocalData.writeData(act, "CompliteRecords", CompliteRecords);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * On an exception, the list loaded earlier, or the initial empty list, is kept.
	 */
	public static void readCompliteRecords(Activity act)
	{
		try
		{
			CompliteRecords = (ArrayList)LocalData.readData(act, "CompliteRecords");
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Sets the in-memory value only; writeBaseData must follow for it to last.
	 */
	public static void setBaseData(String bean)
	{
		mainBaseData = bean;
	}
	
	public static String getBaseData()
	{
		return mainBaseData;
	}
	
	/**
	 * Unlike the record writers, a failure here is logged under the tag "err" before it is
	 * swallowed.
	 */
	public static void writeBaseData(Activity act)
	{
		try
		{
			LocalData.writeData(act, "mainBaseData", mainBaseData);
		}
		catch (Exception e)
		{
			Log.e("err", "GlobalVar.writeBaseData() err" + e.toString());
		}
	}
	
	/**
	 * On a failed read the error is logged and mainBaseData keeps its prior value, which starts as
	 * "".
	 */
	public static void readBaseData(Activity act)
	{
		try
		{
			mainBaseData = (String)LocalData.readData(act, "mainBaseData");			
		}
		catch (Exception e)
		{
			Log.e("err", "GlobalVar.readBaseData() err" + e.toString());
		}
	}
	
	public int getSearchOrGps()
	{
		return searchOrGps;
	}

	public void setSearchOrGps(int searchOrGps)
	{
		this.searchOrGps = searchOrGps;
	}
	
	public List<HashMap<String, Object>> getAllApplyList()
	{
		return allApplyList;
	}

	public void setAllApplyList(List<HashMap<String, Object>> allApplyList)
	{
		this.allApplyList = allApplyList;
	}
	
	public List<HashMap<String, Object>> getInspectionApplyList()
	{
		return InspectionApplyList;
	}

	public void setInspectionApplyList(List<HashMap<String, Object>> InspectionApplyList)
	{
		this.InspectionApplyList = InspectionApplyList;
	}
	
	
	public String getApplyURL()
	{
		return applyURL;
	}

	public void setApplyURL(String applyURL)
	{
		this.applyURL = applyURL;
	}

	public List<HashMap<String, Object>> getApplyList()
	{
		return applyList;
	}
	
	public void setApplyList(List<HashMap<String, Object>> applyList)
	{
		this.applyList = applyList;
	}
	
	public List<HashMap<String, Object>> getDistList()
	{
		return distList;
	}
	
	public void setDistList(List<HashMap<String, Object>> distList)
	{
		this.distList = distList;
	}
	
	public boolean isLogin()
	{
		return isLogin;
	}
	public void setLogin(boolean isLogin)
	{
		this.isLogin = isLogin;
	}
	public String getUserPriority()
	{
		return userPriority;
	}
	public void setUserPriority(String userPriority)
	{
		this.userPriority = userPriority;
	}
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public String getUnitId()
	{
		return unitId;
	}
	public void setUnitId(String unitId)
	{
		this.unitId = unitId;
	}
	public String getUnitName()
	{
		return unitName;
	}
	public void setUnitName(String unitName)
	{
		this.unitName = unitName;
	}
	public String getVersion()
	{
		return version;
	}
	/**
	 * Created on the first getInstance call and then reused, so every caller shares the same
	 * instance fields.
	 */
	private static GlobalVar instance = null;
	public static GlobalVar getInstance() {
		if(instance==null)
			instance = new GlobalVar();
		return instance;
	}
	public List<HashMap<String, Object>> getFacList()
	{
		return facList;
	}
	public void setFacList(List<HashMap<String, Object>> facList)
	{
		this.facList = facList;
	}

	public String getFilter_twonId()
	{
		return filter_twonId;
	}

	public void setFilter_twonId(String filter_twonId)
	{
		this.filter_twonId = filter_twonId;
	}

	public String getFilter_address()
	{
		return filter_address;
	}

	public void setFilter_address(String filter_address)
	{
		this.filter_address = filter_address;
	}

	public String getFilter_sdate()
	{
		return filter_sdate;
	}

	public void setFilter_sdate(String filter_sdate)
	{
		this.filter_sdate = filter_sdate;
	}

	public String getFilter_edate()
	{
		return filter_edate;
	}

	public void setFilter_edate(String filter_edate)
	{
		this.filter_edate = filter_edate;
	}

	public String getFilter_acno()
	{
		return filter_acno;
	}

	public void setFilter_acno(String filter_acno)
	{
		this.filter_acno = filter_acno;
	}

	public int getFilter_case()
	{
		return filter_case;
	}

	public void setFilter_case(int filter_case)
	{
		this.filter_case = filter_case;
	}

	public int getFilter_type()
	{
		return filter_type;
	}

	public void setFilter_type(int filter_type)
	{
		this.filter_type = filter_type;
	}

	public List<HashMap<String, Object>> getConstructList()
	{
		return constructList;
	}

	public void setConstructList(List<HashMap<String, Object>> constructList)
	{
		this.constructList = constructList;
	}

	public List<HashMap<String, Object>> getMapList()
	{
		return mapList;
	}

	public void setMapList(List<HashMap<String, Object>> mapList)
	{
		this.mapList = mapList;
	}

	public List<HashMap<String, Object>> getPipeProblemList()
	{
		return pipeProblemList;
	}

	public void setPipeProblemList(List<HashMap<String, Object>> pipeProblemList)
	{
		this.pipeProblemList = pipeProblemList;
	}

	public List<HashMap<String, Object>> getProblemPictureList()
	{
		return problemPictureList;
	}

	public void setProblemPictureList(List<HashMap<String, Object>> problemPictureList)
	{
		this.problemPictureList = problemPictureList;
	}

	public List<HashMap<String, Object>> getProblemPictureDetailList()
	{
		return problemPictureDetailList;
	}

	public void setProblemPictureDetailList(
			List<HashMap<String, Object>> problemPictureDetailList)
	{
		this.problemPictureDetailList = problemPictureDetailList;
	}

	public List<HashMap<String, Object>> getUnitInfoList()
	{
		return unitInfoList;
	}

	public void setUnitInfoList(List<HashMap<String, Object>> unitInfoList)
	{
		this.unitInfoList = unitInfoList;
	}

	public String getHisSearchAppUnitName()
	{
		return hisSearchAppUnitName;
	}

	public void setHisSearchAppUnitName(String hisSearchAppUnitName)
	{
		this.hisSearchAppUnitName = hisSearchAppUnitName;
	}

	public String getHisSearchLocation()
	{
		return hisSearchLocation;
	}

	public void setHisSearchLocation(String hisSearchLocation)
	{
		this.hisSearchLocation = hisSearchLocation;
	}

	public String getHisSearchDigno()
	{
		return hisSearchDigno;
	}

	public void setHisSearchDigno(String hisSearchDigno)
	{
		this.hisSearchDigno = hisSearchDigno;
	}

	public List<HashMap<String, Object>> getHistoryApplyList()
	{
		return historyApplyList;
	}

	public void setHistoryApplyList(List<HashMap<String, Object>> historyApplyList)
	{
		this.historyApplyList = historyApplyList;
	}

	public List<HashMap<String, Object>> getHistoryStatusList()
	{
		return historyStatusList;
	}

	public void setHistoryStatusList(List<HashMap<String, Object>> historyStatusList)
	{
		this.historyStatusList = historyStatusList;
	}

	public List<HashMap<String, Object>> getHistoryGroupList()
	{
		return historyGroupList;
	}

	public void setHistoryGroupList(List<HashMap<String, Object>> historyGroupList)
	{
		this.historyGroupList = historyGroupList;
	}

	public List<HashMap<String, Object>> getHistoryAttachmentList()
	{
		return historyAttachmentList;
	}

	public void setHistoryAttachmentList(
			List<HashMap<String, Object>> historyAttachmentList)
	{
		this.historyAttachmentList = historyAttachmentList;
	}

	public String getHisSearchYear()
	{
		return hisSearchYear;
	}

	public void setHisSearchYear(String hisSearchYear)
	{
		this.hisSearchYear = hisSearchYear;
	}

	public List<HashMap<String, Object>> getSupplyUList()
	{
		return supplyUList;
	}

	public void setSupplyUList(List<HashMap<String, Object>> supplyHList)
	{
		this.supplyUList = supplyHList;
	}

	public List<HashMap<String, Object>> getSupplyLList()
	{
		return supplyLList;
	}

	public void setSupplyLList(List<HashMap<String, Object>> supplyLList)
	{
		this.supplyLList = supplyLList;
	}

	/**
	 * A fixed list of eleven maps built once per instance through anonymous HashMap subclasses.
	 * Each map holds a title and two code and label pairs, key1/value1 and key2/value2. The codes
	 * are strings, so leading zeros as in "01" are kept. The field is final, but the list itself
	 * can still be changed, and getUnityPicTypelist1 returns it directly.
	 */
	final private List<HashMap<String, Object>> unityPicTypelist1 = new ArrayList<HashMap<String, Object>>() {{	  
		add(new HashMap<String, Object>(){{put("title","挖掘前"); 
	                                      put("key1","01");
	                                      put("value1","全景(含交維、告示牌)"); 
	                                      put("key2","02");	
	                                      put("value2","近拍(路證)"); 
	                                     }});
        add(new HashMap<String, Object>(){{put("title","交通維持措施"); 
	                                      put("key1","03");
	                                      put("value1","近拍(箱尺及停檢白板)"); 
	                                      put("key2","04");	
	                                      put("value2","開挖深度量測全景"); 
	                                      }});
        add(new HashMap<String, Object>(){{put("title","管線埋設深度量測"); 
	                                      put("key1","05");
	                                      put("value1","近拍(箱尺及停檢白板)"); 
	                                      put("key2","06");	
	                                      put("value2","澆置CLSM全景"); 
	                                     }});
        add(new HashMap<String, Object>(){{put("title","管溝各層回填澆置"); 
	                                      put("key1","07");
	                                      put("value1","厚度量測停檢全景"); 
	                                      put("key2","08");	
	                                      put("value2","近拍(箱尺及停檢白板)"); 
	                                     }});
        add(new HashMap<String, Object>(){{put("title","CLSM靜置"); 
	                                      put("key1","09");
	                                      put("value1","全景AC鋪築含鋪築機"); 
	                                      put("key2","10");	
	                                      put("value2","全景AC滾壓含滾壓機"); 
	                                     }});
        add(new HashMap<String, Object>(){{put("title","管溝AC厚度量測"); 
	                                      put("key1","11");
	                                      put("value1","完成面近拍(平整度檢測及停檢白板)"); 
	                                      put("key2","12");	
	                                      put("value2","完成面全景(含1/3背景)"); 
	                                     }});
        add(new HashMap<String, Object>(){{put("title","面層AC厚度量測"); 
	                                      put("key1","13");
	                                      put("value1","門牌或地標近拍、復舊區全景(含1/3背景)"); 
	                                      put("key2","14");	
	                                      put("value2","另一側全景(平整度檢測及停檢白板)"); 
	                                     }});
	    add(new HashMap<String, Object>(){{put("title","熱拌塑膠補繪中"); 
	                                      put("key1","13");
	                                      put("value1","門牌或地標近拍、復舊區全景(含1/3背景)"); 
	                                      put("key2","14");	
	                                      put("value2","另一側全景(平整度檢測及停檢白板)"); 
	                                     }});	                                         
	    add(new HashMap<String, Object>(){{put("title","加封後"); 
	                                      put("key1","15");
	                                      put("value1","門牌或地標近拍、復舊區全景(含1/3背景)"); 
	                                      put("key2","16");	
	                                      put("value2","另一側全景(平整度檢測及停檢白板)"); 
	                                     }});	
	    add(new HashMap<String, Object>(){{put("title","測量中照片"); 
	                                      put("key1","17");
	                                      put("value1","門牌或地標近拍、復舊區全景(含1/3背景)"); 
	                                      put("key2","18");	
	                                      put("value2","另一側全景(平整度檢測及停檢白板)"); 
	                                     }});	                                     
	    add(new HashMap<String, Object>(){{put("title","分層壓實照片"); 
	                                      put("key1","19");
	                                      put("value1","門牌或地標近拍、復舊區全景(含1/3背景)"); 
	                                      put("key2","200");	
	                                      put("value2","另一側全景(平整度檢測及停檢白板)"); 
	                                     }});	                                         	                                 
	}
	};
	
	/**
	 * Returns the same list object each time, so a caller that edits it changes the list for every
	 * later caller.
	 */
	public List<HashMap<String, Object>> getUnityPicTypelist1()
	{
		return unityPicTypelist1;
	}

	/**
	 * Defaults to -1 until set; the same holds for globalSubItemId and globalSubLocItemId.
	 */
	public int getGlobalItemId()
	{
		return globalItemId;
	}

	public void setGlobalItemId(int globalItemId)
	{
		this.globalItemId = globalItemId;
	}

	public int getGlobalSubItemId()
	{
		return globalSubItemId;
	}

	public void setGlobalSubItemId(int globalSubItemId)
	{
		this.globalSubItemId = globalSubItemId;
	}

	public List<HashMap<String, Object>> getEmergencyReasonList()
	{
		return emergencyReasonList;
	}

	public void setEmergencyReasonList(
			List<HashMap<String, Object>> emergencyReasonList)
	{
		this.emergencyReasonList = emergencyReasonList;
	}

	public List<HashMap<String, Object>> getEmergencyImgList()
	{
		return emergencyImgList;
	}

	public void setEmergencyImgList(List<HashMap<String, Object>> emergencyImgList)
	{
		this.emergencyImgList = emergencyImgList;
	}

	public List<HashMap<String, Object>> getProblemMesureTypeList()
	{
		return problemMesureTypeList;
	}

	public void setProblemMesureTypeList(
			List<HashMap<String, Object>> problemMesureTypeList)
	{
		this.problemMesureTypeList = problemMesureTypeList;
	}

	public List<HashMap<String, Object>> getContactPersonInfoList()
	{
		return contactPersonInfoList;
	}

	public void setContactPersonInfoList(
			List<HashMap<String, Object>> contactPersonInfoList)
	{
		this.contactPersonInfoList = contactPersonInfoList;
	}

	public List<HashMap<String, Object>> getContactPersonColumnList()
	{
		return contactPersonColumnList;
	}

	public void setContactPersonColumnList(
			List<HashMap<String, Object>> contactPersonColumnList)
	{
		this.contactPersonColumnList = contactPersonColumnList;
	}

	public int getGlobalSubLocItemId()
	{
		return globalSubLocItemId;
	}

	public void setGlobalSubLocItemId(int globalSubLocItemId)
	{
		this.globalSubLocItemId = globalSubLocItemId;
	}

	/**
	 * Starts as an empty string; the setter stores any text without checking it.
	 */
	public String getPicOption()
	{
		return picOption;
	}

	public void setPicOption(String picOption)
	{
		this.picOption = picOption;
	}

	/**
	 * 
	 * @param conn (包含text与file的集合)
	 * @param type (上传类别)
	 */
	public static HashMap<String, Object> setBean(Activity act, HttpPostUtil conn, 
															HashMap<String, Object> columns,
															String type)
	{	
		// Finds the type's position in RECORDS_TYPE, which also indexes RECORDS_TYPE_NAME. For
		// example, "handholeCenter" gives 3, and index 3 of the name array is "人手孔開孔申請(中)". A type
		// not in the array gives -1, and the name lookup then throws
		// ArrayIndexOutOfBoundsException whenever textParams is non-null.
		int typeIndex = Arrays.asList(RECORDS_TYPE).indexOf(type);
		String type_key = "records_type";
		HashMap<String, Object> bean = new HashMap<String, Object>();
		// Columns are copied first, so any key they share with a text parameter is overwritten by
		// the text value further down.
		if(columns!=null)
		{
			// 将columns中的 key-value存起来
			for (Object key : columns.keySet()) 
			{
				bean.put(key.toString(), columns.get(key));
			}			
		}
		// conn must be non-null, because its text and file parameters are read directly.
		Map<String, String> textParams = conn.getTextParams();
		// The type, type name and upload time are added only when text parameters exist. Without
		// them the bean lacks records_type and uploadTime, which updateRecords and
		// readUploadRecords(act, index) need to build the record's file name.
		if(textParams!=null)
		{
			// 插入类型标识与类型中文名称
			bean.put(type_key, type);
			bean.put("records_type_name", RECORDS_TYPE_NAME[typeIndex]);
			// This time string, together with records_type, later forms the record's file name
			// "reUpload_<type>_<time>", so two records of one type with the same time string would
			// share a file.
			bean.put("uploadTime", TimeFormat.getTime());
			// 遍历text, 将所有text字段插入到bean
			for (Object key : textParams.keySet()) 
			{
				// Text parameters are written after the type tags, so a text parameter named
				// records_type or uploadTime would replace the value set just above.
				bean.put(key.toString(), textParams.get(key));
			}
		}
		// File contents are stored as byte arrays under a prefixed key. For example, file key
		// "photo1" becomes "upPhoto_photo1", so it cannot overwrite a text field named "photo1".
		Map<String, byte[]> fileparams = conn.getFileparams();
		if(fileparams!=null)
		{
			// 遍历file, 将所有文件以 "upPhoto_" 前缀插入到bean
			for (Object key : fileparams.keySet()) 
			{
				bean.put("upPhoto_" + key.toString(), fileparams.get(key));
			}
		}		
		return bean;
	}
	
	/* ************************************************
	 * 					文件读写方法
	 * ************************************************* */
	/*
	 * 由 "reUpload_上传类别_上传时间" 唯一标识Map
	 */
	public static void readUploadRecords(Activity act)
	{
		try
		{
			File rd = act.getDir(recordsDirPath, Activity.MODE_PRIVATE);
			// listFiles can return null, for instance on an I/O error; filesNum then stays 0 and
			// the loop loads nothing.
			File[] fileLists=rd.listFiles();
			int filesNum = 0;
			if(fileLists!=null) filesNum=fileLists.length;
			// Puts the files in the order produced by ShareTool.sortByName before loading, so list
			// positions follow that order. readUploadRecords(act, index) relies on those
			// positions.
			ShareTool.sortByName(fileLists);
			// 初始化
			CompliteRecords = new ArrayList<Map>();
			for(int i=0; i<filesNum; i++)
			{
				Map map = GlobalVar.readSingleFile(fileLists[i].getAbsolutePath());
				// readSingleFile returns null on failure; such a file is left out of the list.
				if(map!=null) CompliteRecords.add(map);
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads one record from its file, rebuilding the file name from the records_type and
	 * uploadTime of the entry now at that index. This uses the same format as updateRecords. For
	 * example, type "complete" and time T reads "reUpload_complete_T". An index out of range
	 * throws inside the try, which prints it and leaves the list unchanged.
	 */
	public static void readUploadRecords(Activity act, int index)
	{
		try
		{
			File rd = act.getDir(recordsDirPath, Activity.MODE_PRIVATE);
			String key = "reUpload_" + 
						 CompliteRecords.get(index).get("records_type").toString() +
						 "_" +
						 CompliteRecords.get(index).get("uploadTime").toString();
			Map map = GlobalVar.readSingleFile(rd.getAbsolutePath() + "/" + key);
			// Remove then add at the same index replaces the entry in place, keeping the others in
			// position. If the file could not be read, the slot now holds null.
			CompliteRecords.remove(index);
			CompliteRecords.add(index, map);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * pattern must be non-null, since equals is called on it. key is a bare file name appended to
	 * the directory path with "/", so it must not contain path separators meant as parts of the
	 * name.
	 */
	public static void writeFiles(Activity act, String key, Map bean, String pattern)
	{
		File rd = act.getDir(recordsDirPath, Activity.MODE_PRIVATE);
		if(pattern.equals(UPD_FILE_STS))
			writeSingleFile(rd.getAbsolutePath() + "/" + key, bean);
		else 
			deletSingleFile(rd.getAbsolutePath() + "/" + key);
	}
	
	/**
	 * Builds the same "reUpload_<records_type>_<uploadTime>" name that readUploadRecords(act,
	 * index) rebuilds. The bean must hold both entries; a missing one causes a
	 * NullPointerException that propagates, because neither this method nor writeFiles catches it.
	 */
	public static void updateRecords(Activity act, Map bean)
	{
		writeFiles(act, "reUpload_" + bean.get("records_type").toString() + "_" + bean.get("uploadTime").toString(), bean, UPD_FILE_STS);
	}
	
	/**
	 * Errors are printed and not thrown, so callers such as updateRecords cannot tell whether the
	 * file was written.
	 */
	public static void writeSingleFile(String path, Map bean)
	{
		try
		{
			LocalData.writeData(path, bean);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * File.delete signals failure, such as a missing file, by returning false rather than
	 * throwing. That result is ignored here, so a failed delete goes unnoticed.
	 */
	public static void deletSingleFile(String path)
	{
		try
		{
			File f = new File(path);
			f.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts at null and stays null when the read or the cast to Map throws. A successful read
	 * returns whatever object LocalData stored at that path, cast to Map.
	 */
	public static Map readSingleFile(String path)
	{
		Map bean = null;
		try
		{
			bean = (Map)LocalData.readData(path);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		return bean;
	}
}
