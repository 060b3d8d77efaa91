package com.sellavel.tccgra.pubVar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ezek.io.JsonTool;

/**
 * Fills GlobalVar from the verifyLogin2 answer. The answer is also kept as the base data
 * (GlobalVar.setBaseData/writeBaseData), so this runs again from it after the process was killed.
 */
public class GlobalFunction {

	// 設定基本資料: 使用者, 單位, 選單清單
	public static void iniBaseData(JSONObject json) throws JSONException
	{
		GlobalVar gv = GlobalVar.getInstance();
		gv.setLogin(true);
		gv.setUserName(json.getString("USER_NAME"));
		gv.setUserPriority(json.getString("USER_PRIORITY"));
		gv.setUnitId(json.getString("UNIT_ID"));
		gv.setUnitName(json.getString("UNIT_NAME"));
		gv.setUserDist(json.getString("USER_DIST"));
		gv.setGroupId(json.getString("GROUP_ID"));
		// 行政區, 廠商, 單位聯絡資訊, 搶修原因, 測量方式
		gv.setDistList(getList(json, "distList"));
		gv.setFacList(getList(json, "facList"));
		gv.setUnitInfoList(getList(json, "unitInfoList"));
		gv.setEmergencyReasonList(getList(json, "emergencyReasonList"));
		gv.setProblemMesureTypeList(getList(json, "problemMesureTypeList"));
	}

	/**
	 * A list the answer lacks becomes an empty one: the screens take its size without a check.
	 */
	private static List<HashMap<String, Object>> getList(JSONObject json, String key) throws JSONException
	{
		List<HashMap<String, Object>> list = JsonTool.convertJSONArrayToList(json.optJSONArray(key), 0);
		return list == null ? new ArrayList<HashMap<String, Object>>() : list;
	}
}
