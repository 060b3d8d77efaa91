/*
 * Turns the raw English field names and coded attribute values of three map layers, "TC_Equip",
 * "TaichungManhole" and "TaichungPipeline", into Chinese display text by overriding two lookups
 * from PipeAttributeHelper. The constructor fills four sets of equipment category codes and an
 * organisation table read from a CSV resource, and both lookups then only read that shared state.
 * Each lookup applies a general switch first and a layer-specific switch second, so a later match
 * replaces an earlier one. Any name or value that no case matches comes back unchanged, except
 * organisation codes, which come back as an empty string when unknown.
 */
package com.example.artc;

import android.content.Context;

import com.sellavel.tccgra.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Layer-specific subclass of PipeAttributeHelper whose maps are filled once in the constructor and
 * are never changed by the shown methods afterwards.
 */
public class PipeAttributeHelper_Taichung extends PipeAttributeHelper {

    /**
     * These four maps act as sets of "TC_Equip" category codes: only containsKey is ever called,
     * so the empty-string values carry no meaning. No code appears in more than one set, and none
     * of them holds "8030103", "8010504" or "8080103", so at most one category block in each
     * lookup matches a given code.
     */
    Map<String, String> mEquipTypeCode1 = new HashMap<String, String>();
    Map<String, String> mEquipTypeCode2 = new HashMap<String, String>();
    Map<String, String> mEquipTypeCode3 = new HashMap<String, String>();
    Map<String, String> mEquipTypeCode4 = new HashMap<String, String>();
    /**
     * Maps an organisation code from column 0 of the organ CSV to the name in column 1.
     * getOrganNameFromCode reads it for UNIT, SUPERIORS and GRASSROOTS values.
     */
    Map<String, String> mOrganList = new HashMap<String, String>();

    /**
     * All lookup tables are built here, before any lookup can run. init reads the resource through
     * the mContext field inherited from the base class.
     */
    public PipeAttributeHelper_Taichung(Context context) {
        super(context);

        init();
    }

    /**
     * Loads the organisation table from R.raw.organ and then registers the fixed category codes of
     * each equipment group.
     */
    private void init() {
        CSVItem[] readCSV = CSVReader.readCSV(mContext, R.raw.organ);
        for (CSVItem str: readCSV){
            // Rows with fewer than two values are skipped, because get(1) would otherwise throw.
            // Extra columns beyond the second are ignored.
            if(str.Values.size() >= 2){
                // When two rows share a code, HashMap.put keeps the later row's name.
                mOrganList.put(str.Values.get(0), str.Values.get(1));
            }
        }

        // Codes in this set select the labels for K_NAME, NUM, VA_STYLE and similar fields in
        // getChtFieldNameFromEng, and the STYLE value decoding in getChtAttribFromCode.
        mEquipTypeCode1.put("8020104", "");//開關閥
        mEquipTypeCode1.put("8020204", "");
        mEquipTypeCode1.put("8020304", "");
        mEquipTypeCode1.put("8020404", "");
        mEquipTypeCode1.put("8030104", "");
        mEquipTypeCode1.put("8050103", "");
        mEquipTypeCode1.put("8070103", "");

        mEquipTypeCode2.put("8010103", "");//電桿
        mEquipTypeCode2.put("8010203", "");
        mEquipTypeCode2.put("8010303", "");
        mEquipTypeCode2.put("8010403", "");
        mEquipTypeCode2.put("8020103", "");
        mEquipTypeCode2.put("8020203", "");
        mEquipTypeCode2.put("8020403", "");

        // Every code in this set ends in 96. The field-label lookup gives them the generic
        // facility labels, and the attribute lookup decodes their FA_STYLE values.
        mEquipTypeCode3.put("8010196", "");
        mEquipTypeCode3.put("8010396", "");
        mEquipTypeCode3.put("8010496", "");
        mEquipTypeCode3.put("8020196", "");
        mEquipTypeCode3.put("8020496", "");
        mEquipTypeCode3.put("8030196", "");
        mEquipTypeCode3.put("8050196", "");
        mEquipTypeCode3.put("8070196", "");

        // Every code in this set ends in 97. For these codes the field-label lookup adds SITENAME
        // and has no NUM label, so NUM stays untranslated.
        mEquipTypeCode4.put("8010197", "");
        mEquipTypeCode4.put("8010297", "");
        mEquipTypeCode4.put("8010397", "");
        mEquipTypeCode4.put("8010497", "");
        mEquipTypeCode4.put("8010597", "");
        mEquipTypeCode4.put("8020197", "");
        mEquipTypeCode4.put("8020297", "");
        mEquipTypeCode4.put("8020397", "");
        mEquipTypeCode4.put("8020497", "");
        mEquipTypeCode4.put("8030197", "");
        mEquipTypeCode4.put("8040197", "");
        mEquipTypeCode4.put("8040297", "");
        mEquipTypeCode4.put("8040397", "");
        mEquipTypeCode4.put("8050197", "");
        mEquipTypeCode4.put("8060197", "");
        mEquipTypeCode4.put("8070197", "");
        mEquipTypeCode4.put("8080197", "");
        mEquipTypeCode4.put("8080297", "");
    }

    /**
     * Builds a Chinese column label in three layers: the shared switch, then the layer's own
     * switch, then the category block for "TC_Equip". Each later match overwrites retValue, so the
     * most specific label wins. For example, ("TC_Equip", "8030103", "OUT_SIZE") first becomes
     * 口徑（mm） and then 出水口口徑（mm）. A null engFieldName throws NullPointerException at the first
     * switch.
     */
    @Override
    public String getChtFieldNameFromEng(String layerName, String layerCategory, String engFieldName) {
        // The default is the English name itself, so unmatched fields still display something.
        String retValue = engFieldName;

        // These labels are shared by all three layers, and the layer-specific switches below may
        // replace them. For example, NAME becomes 設施名稱 here, but "TC_Equip" category "8020104"
        // turns it into 名稱.
        switch (engFieldName)
        {
            case "SLUICE" : retValue = "閘門名稱"; break;
            case "X" : retValue = "X坐標"; break;
            case "Y" : retValue = "Y坐標"; break;
            case "Z" : retValue = "Z坐標"; break;
            case "INS_DATE" : retValue = "設置日期"; break;
            case "BRAND" : retValue = "廠牌(型號)"; break;
            case "ROTATE" : retValue = "轉向"; break;
            case "POSITION" : retValue = "埋設位置"; break;
            case "MAINTAIN" : retValue = "養護檢查記錄"; break;
            case "NAME" : retValue = "設施名稱"; break;
            case "FA_LENGTH" : retValue = "設施長度（M）"; break;
            case "FA_WIDTH" : retValue = "設施寬度（M）"; break;
            case "FA_HEIGHT" : retValue = "設施高度（M）"; break;
            case "FA_STYLE" : retValue = "設施型態"; break;
            case "INTERVAL" : retValue = "電桿間距"; break;

            case "TU_SIZE" : retValue = "管身口徑（mm）"; break;
            case "OUT_SIZE" : retValue = "口徑（mm）"; break;
            case "DEPTH" : retValue = "埋設深度（M）"; break;
            case "STYLE" : retValue = "孔蓋型態"; break;
            case "INCLUSION" : retValue = "內容物"; break;
            case "DISTANCE" : retValue = "偏心距"; break;
        }

        // layerCategory is checked only inside this branch. For the other two layers, the label
        // depends on layerName and engFieldName alone.
        if("TC_Equip".equals(layerName)) {
            // The category checks are separate ifs rather than else-ifs. Because the code sets are
            // disjoint, at most one of them fires anyway.
            if(mEquipTypeCode1.containsKey(layerCategory)) {
                switch (engFieldName) {
                    case "LAYER" : retValue = "類別碼"; break;
                    case "K_NAME" : retValue = "開關閥識別碼"; break;
                    case "UNIT" : retValue = "管理單位"; break;
                    case "OP_CODE" : retValue = "作業區分"; break;
                    case "BURY_DATE" : retValue = "設置日期"; break;
                    case "NUM" : retValue = "開關閥編號"; break;
                    case "PRJ_NAME" : retValue = "工程名稱"; break;
                    case "C_NAME" : retValue = "監工員"; break;
                    case "VALVE_NUM" : retValue = "閥類編號"; break;
                    case "VA_STYLE" : retValue = "開關閥型態"; break;

                    case "OUT_SIZE" : retValue = "口徑（mm）"; break;
                    case "NAME" : retValue = "名稱"; break;
                    case "HEIGHT" : retValue = "地盤高"; break;
                    case "DEPTH" : retValue = "埋設深度（M）"; break;
                    case "TYPE" : retValue = "開關閥型態"; break;

                    case "STA_USE" : retValue = "使用狀態"; break;
                    case "INFO" : retValue = "資料狀態"; break;
                    case "REMARK" : retValue = "備註"; break;
                }
            }
            // A single category code compared directly, with no set. OUT_SIZE here overrides the
            // generic 口徑（mm） label.
            if("8030103".equals(layerCategory)) {
                switch (engFieldName) {
                    case "LAYER" : retValue = "類別碼"; break;
                    case "K_NAME" : retValue = "消防栓識別碼"; break;
                    case "UNIT" : retValue = "管理單位"; break;
                    case "OP_CODE" : retValue = "作業區分"; break;
                    case "BURY_DATE" : retValue = "設置日期"; break;
                    case "NUM" : retValue = "消防栓編號"; break;

                    case "TU_SIZE" : retValue = "管身口徑（mm）"; break;
                    case "OUT_SIZE" : retValue = "出水口口徑（mm）"; break;
                    case "DEPTH" : retValue = "埋設深度（M）"; break;
                    case "TYPE" : retValue = "消防栓型態"; break;

                    case "STA_USE" : retValue = "使用狀態"; break;
                    case "INFO" : retValue = "資料狀態"; break;
                    case "REMARK" : retValue = "備註"; break;
                }
            }
            if(mEquipTypeCode2.containsKey(layerCategory)) {
                switch (engFieldName) {
                    case "LAYER" : retValue = "類別碼"; break;
                    case "K_NAME" : retValue = "電桿識別碼"; break;
                    case "UNIT" : retValue = "管理單位"; break;
                    case "OP_CODE" : retValue = "作業區分"; break;
                    case "BURY_DATE" : retValue = "設置日期"; break;
                    case "NUM" : retValue = "電桿編號"; break;

                    case "NAME" : retValue = "桿號"; break;
                    case "INTERVAL" : retValue = "電桿間距"; break;
                    case "LENGTH" : retValue = "長度（M）"; break;
                    case "MATERIAL" : retValue = "材質"; break;

                    case "STA_USE" : retValue = "使用狀態"; break;
                    case "INFO" : retValue = "資料狀態"; break;
                    case "REMARK" : retValue = "備註"; break;
                }
            }
            // For this category, HEIGHT is labelled as a length in metres, not as ground height as
            // in the first block.
            if("8010504".equals(layerCategory)) {
                switch (engFieldName) {
                    case "LAYER" : retValue = "類別碼"; break;
                    case "K_NAME" : retValue = "號誌識別碼"; break;
                    case "UNIT" : retValue = "管理單位"; break;
                    case "OP_CODE" : retValue = "作業區分"; break;
                    case "BURY_DATE" : retValue = "設置日期"; break;
                    case "NUM" : retValue = "號誌編號"; break;

                    case "TYPE" : retValue = "號誌種類"; break;
                    case "SET_WAY" : retValue = "號誌架設方式"; break;
                    case "HEIGHT" : retValue = "長度（M）"; break;

                    case "STA_USE" : retValue = "使用狀態"; break;
                    case "INFO" : retValue = "資料狀態"; break;
                    case "REMARK" : retValue = "備註"; break;
                }
            }
            // Only the common identification and status fields are relabelled here. FA_* fields
            // keep their labels from the shared switch at the top.
            if(mEquipTypeCode3.containsKey(layerCategory)) {
                switch (engFieldName) {
                    case "LAYER" : retValue = "類別碼"; break;
                    case "K_NAME" : retValue = "設施識別碼"; break;
                    case "UNIT" : retValue = "管理單位"; break;
                    case "OP_CODE" : retValue = "作業區分"; break;
                    case "BURY_DATE" : retValue = "設置日期"; break;
                    case "NUM" : retValue = "設施編號"; break;

                    case "STA_USE" : retValue = "使用狀態"; break;
                    case "INFO" : retValue = "資料狀態"; break;
                    case "REMARK" : retValue = "備註"; break;
                }
            }
            if("8080103".equals(layerCategory)) {
                switch (engFieldName) {
                    case "LAYER" : retValue = "類別碼"; break;
                    case "K_NAME" : retValue = "維護口識別碼"; break;
                    case "UNIT" : retValue = "管理單位"; break;
                    case "OP_CODE" : retValue = "作業區分"; break;
                    case "BURY_DATE" : retValue = "設置日期"; break;
                    case "NUM" : retValue = "維護口編號"; break;

                    case "NAME" : retValue = "名稱"; break;

                    case "STA_USE" : retValue = "使用狀態"; break;
                    case "INFO" : retValue = "資料狀態"; break;
                    case "REMARK" : retValue = "備註"; break;
                }
            }
            // This group gets SITENAME and has no NUM case, so NUM stays the English text unless
            // the shared switch matched it, which it does not.
            if(mEquipTypeCode4.containsKey(layerCategory)) {
                switch (engFieldName) {
                    case "LAYER" : retValue = "類別碼"; break;
                    case "K_NAME" : retValue = "設施識別碼"; break;
                    case "UNIT" : retValue = "管理單位"; break;
                    case "OP_CODE" : retValue = "作業區分"; break;
                    case "BURY_DATE" : retValue = "設置日期"; break;
                    case "SITENAME" : retValue = "場站名稱"; break;

                    case "STA_USE" : retValue = "使用狀態"; break;
                    case "INFO" : retValue = "資料狀態"; break;
                    case "REMARK" : retValue = "備註"; break;
                }
            }
        }
        else if("TaichungManhole".equals(layerName)) {
            // Manhole labels replace several shared ones. X becomes X座標 (公尺) instead of X坐標, and
            // DEPTH becomes a hole depth. TYPE and COVERTYPE share the same label.
            switch(engFieldName) {
                case "LAYER" : retValue = "類別碼"; break;
                case "K_NAME" : retValue = "人手孔識別碼"; break;
                case "UNIT" : retValue = "管理單位"; break;
                case "OP_CODE" : retValue = "作業區分"; break;
                case "BURY_DATE" : retValue = "設置日期"; break;
                case "NUM" : retValue = "人手孔編號"; break;
                case "COVERTYPE" : retValue = "孔蓋種類"; break;
                case "SIZE_UNIT" : retValue = "尺寸單位"; break;
                case "WIDTH" : retValue = "蓋部寬度"; break;
                case "LENGTH" : retValue = "蓋部長度"; break;
                case "GATENAME" : retValue = "閘門名稱"; break;
                case "HEIGHT" : retValue = "地盤高（高程）"; break;
                case "DEPTH" : retValue = "孔深（M）"; break;
                case "TYPE" : retValue = "孔蓋種類"; break;
                case "STYLE" : retValue = "孔蓋型態"; break;
                case "STA_USE" : retValue = "使用狀態"; break;
                case "INFO" : retValue = "資料狀態"; break;
                case "INCLUSION" : retValue = "內容物"; break;
                case "REMARK" : retValue = "備註"; break;
                case "DISTANCE" : retValue = "偏心距"; break;
                case "X" : retValue = "X座標 (公尺)"; break;
                case "Y" : retValue = "Y座標 (公尺)"; break;
                case "Z" : retValue = "Z座標 (公尺)"; break;
            }
        }
        else if("TaichungPipeline".equals(layerName)){
            // Pipeline fields, including start and end point coordinates and administrative codes.
            // The matching values for SUPERIORS, GRASSROOTS, COUNTY and TOWNSHIP are decoded by
            // getChtAttribFromCode.
            switch (engFieldName){
                case "LAYER" : retValue = "類別碼"; break;
                case "K_NAME" : retValue = "管線識別碼"; break;
                case "ST_POINT" : retValue = "起點編號"; break;
                case "EN_POINT" : retValue = "終點編號"; break;
                case "UNIT" : retValue = "管理單位"; break;
                case "OP_CODE" : retValue = "作業區分"; break;
                case "BURY_DATE" : retValue = "設置日期"; break;
                case "NUM" : retValue = "管線編號"; break;
                case "SIZE_UNIT" : retValue = "尺寸單位"; break;
                case "WIDTH" : retValue = "管徑寬度"; break;
                case "HEIGHT" : retValue = "管徑高度"; break;
                case "P_COUNT" : retValue = "涵管條數"; break;
                case "MARERIAL" : retValue = "管線材料"; break;
                case "SP_DP" : retValue = "起點埋設深度（M）"; break;
                case "EP_DP" : retValue = "終點埋設深度（M）"; break;
                case "LENGTH" : retValue = "管線長度（M）"; break;
                case "TYPE" : retValue = "管線型態"; break;
                case "SHAPE_LEN" : retValue = "管線長度"; break;
                case "STA_USE" : retValue = "使用狀態"; break;
                case "INFO" : retValue = "資料狀態"; break;
                case "REMARK" : retValue = "備註"; break;
                case "PRESSURE" : retValue = "壓力區分"; break;
                // Both spellings, PRESSURE and PRESURE, get the same label, so data sets using
                // either field name display identically.
                case "PRESURE" : retValue = "壓力區分"; break;
                case "SUBSTANCE" : retValue = "輸送物質"; break;
                case "BOTTOM_DIS" : retValue = "管底埋深"; break;
                case "POINT1_X" : retValue = "管線起點X坐標"; break;
                case "POINT1_Y" : retValue = "管線起點Y坐標"; break;
                case "POINT1_Z" : retValue = "管線起點Z坐標"; break;
                case "POINT2_X" : retValue = "管線訖點X坐標"; break;
                case "POINT2_Y" : retValue = "管線訖點Y坐標"; break;
                case "POINT2_Z" : retValue = "管線訖點Z坐標"; break;
                case "SUPERIORS" : retValue = "上級管理單位"; break;
                case "GRASSROOTS" : retValue = "基層應用單位"; break;
                case "COUNTY" : retValue = "所在縣市代碼"; break;
                case "TOWNSHIP" : retValue = "所在區代碼"; break;
                case "MOD_DATE" : retValue = "最近修改日期"; break;
                case "P_COLUMN" : retValue = "縱線行數"; break;
                case "P_ROW" : retValue = "縱線列數"; break;
                case "INTER_DIAM" : retValue = "內管管徑直徑"; break;
                case "W_PRESURE" : retValue = "水壓(㎏/㎡)"; break;
                case "FLOW" : retValue = "流量(CMD)"; break;
                case "PROTECT" : retValue = "防蝕系統"; break;
                // The plain, DOUBLE and INTEGER suffixed variants fall through to one label each,
                // whatever numeric type the field was stored as.
                case "MIN_DP" :
                case "MIN_DP_DOUBLE" :
                case "MIN_DP_INTEGER" :
                    retValue = "最小埋設深度"; break;
                case "MAX_DP" :
                case "MAX_DP_DOUBLE" :
                case "MAX_DP_INTEGER" : retValue = "最大埋設深度"; break;
                case "ENT_ID" : retValue = "物件編號"; break;
            }
        }
        else {
            // For any other layer, whatever the shared switch produced is thrown away. For
            // example, ("OtherLayer", "", "X") returns "X", not X坐標.
            retValue = engFieldName;
        }

        return retValue;
    }

    /**
     * Decodes a stored attribute value into display text with the same two-stage order as the
     * label lookup: shared field codes first, then layer- and category-specific codes. A later
     * match overwrites retValue. A null engFieldName throws at the first switch, and so does a
     * null attrVal for any field whose value is switched on.
     */
    @Override
    public String getChtAttribFromCode(String layerName, String typeNum, String engFieldName, String attrVal) {
        // Unrecognised values pass through unchanged. For example, OP_CODE "9" returns "9".
        String retValue = attrVal;

        switch (engFieldName)
        {
            // Unlike every other case, an unknown organisation code yields "" rather than the raw
            // code, because getOrganNameFromCode returns an empty string.
            case "UNIT" : retValue = getOrganNameFromCode(attrVal); break;

            case "SUPERIORS" : retValue = getOrganNameFromCode(attrVal); break;

            case "GRASSROOTS" : retValue = getOrganNameFromCode(attrVal); break;

            // County and township codes are decoded for any layer, not only the pipeline layer
            // where their labels are defined.
            case "COUNTY" : retValue = GetCity(attrVal); break;

            case "TOWNSHIP" : retValue = GetTown(attrVal); break;

            // Status codes shared by all layers. For example, ("TaichungManhole", any, "OP_CODE",
            // "0") gives 新建, and no later switch changes it.
            case "OP_CODE" :
                switch(attrVal)
                {
                    case "0" : retValue = "新建"; break;
                    case "1" : retValue = "更動"; break;
                    case "2" : retValue = "刪除"; break;
                } break;

            case "STA_USE" :
                switch(attrVal)
                {
                    case "0" : retValue = "使用"; break;
                    case "1" : retValue = "停用"; break;
                }
                break;
            case "INFO" :
                switch(attrVal)
                {
                    case "0" : retValue = "實測"; break;
                    case "1" : retValue = "原圖轉檔"; break;
                }
                break;
        }

        // typeNum plays the role that layerCategory plays in getChtFieldNameFromEng, and is tested
        // against the same category sets.
        if("TC_Equip".equals(layerName)) {
            // STYLE values here use the same 0–2 code table as the manhole STYLE field below. For
            // example, "2" gives 柏油覆蓋.
            if (mEquipTypeCode1.containsKey(typeNum)) {
                switch (engFieldName) {
                    case"STYLE" :
                        switch(attrVal)
                        {
                            case "0" : retValue = "地面"; break;
                            case "1" : retValue = "下地"; break;
                            case "2" : retValue = "柏油覆蓋"; break;
                        } break;
                }
            }
            // Hydrant-style TYPE codes 0–4. Any other value keeps the raw code.
            if ("8030103".equals(typeNum)) {
                switch (engFieldName) {
                    case "TYPE" :
                        switch(attrVal)
                        {
                            case "0" : retValue = "地上單孔"; break;
                            case "1" : retValue = "地上雙孔"; break;
                            case "2" : retValue = "地下單孔"; break;
                            case "3" : retValue = "地下雙孔"; break;
                            case "4" : retValue = "其他"; break;
                        } break;
                }
            }
            if (mEquipTypeCode2.containsKey(typeNum)) {
                switch (engFieldName) {
                }
            }
            // SET_WAY codes 0–2 for this single category. The field label for SET_WAY is also
            // defined only for this category.
            if ("8010504".equals(typeNum)) {
                switch (engFieldName) {
                    case "SET_WAY" :
                        switch(attrVal)
                        {
                            case "0" : retValue = "專用桿"; break;
                            case "1" : retValue = "附掛"; break;
                            case "2" : retValue = "其他"; break;
                        } break;
                }
            }
            // FA_STYLE has two codes here: 0 becomes 地面 and 1 becomes 地下.
            if(mEquipTypeCode3.containsKey(typeNum)) {
                switch (engFieldName) {
                    case "FA_STYLE" :
                        switch(attrVal)
                        {
                            case "0" : retValue = "地面"; break;
                            case "1" : retValue = "地下"; break;
                        } break;
                }
            }
            if ("8080103".equals(typeNum)) {
                switch (engFieldName) {
                }
            }
            if (mEquipTypeCode4.containsKey(typeNum)) {
                switch (engFieldName) {
                }
            }
        }
        else if("TaichungManhole".equals(layerName)){
            // Manhole TYPE codes 0–4 and SIZE_UNIT codes 0–3. SIZE_UNIT uses the same table as the
            // pipeline layer.
            switch (engFieldName) {
                case "TYPE" :
                    switch (attrVal) {
                        case "0":
                            retValue = "人孔";
                            break;
                        case "1":
                            retValue = "手孔";
                            break;
                        case "2":
                            retValue = "清除孔";
                            break;
                        case "3":
                            retValue = "閘門";
                            break;
                        case "4":
                            retValue = "虛擬節點";
                            break;
                    }
                    break;
                // Unit codes map to unit symbols rather than Chinese words. For example, "1" gives
                // inch.
                case "SIZE_UNIT" :
                    switch (attrVal) {
                        case "0":
                            retValue = "mm";
                            break;
                        case "1":
                            retValue = "inch";
                            break;
                        case "2":
                            retValue = "cm";
                            break;
                        case "3":
                            retValue = "m";
                            break;
                    }
                    break;
                case "STYLE" :
                    switch (attrVal) {
                        case "0":
                            retValue = "地面";
                            break;
                        case "1":
                            retValue = "下地";
                            break;
                        case "2":
                            retValue = "柏油覆蓋";
                            break;
                    }
                    break;
            }
        }
        else if("TaichungPipeline".equals(layerName)){
            // Pipeline TYPE is decoded as a laying method, which differs from the manhole TYPE
            // table. For example, ("TaichungPipeline", any, "TYPE", "1") gives 架空.
            switch (engFieldName){
                case "SIZE_UNIT" :
                    switch (attrVal){
                        case "0" :
                            retValue = "mm";
                            break;
                        case "1" :
                            retValue = "inch";
                            break;
                        case "2" :
                            retValue = "cm";
                            break;
                        case "3" :
                            retValue = "m";
                            break;
                    }
                    break;
                case "TYPE" :
                    switch (attrVal){
                        case "0" :
                            retValue = "地下";
                            break;
                        case "1" :
                            retValue = "架空";
                            break;
                        case "2" :
                            retValue = "附掛";
                            break;
                        case "3" :
                            retValue = "渠道";
                            break;
                    }
                    break;
                // Both field spellings share one pressure table, matching the duplicated label in
                // getChtFieldNameFromEng.
                case "PRESSURE":
                case "PRESURE":
                    switch (attrVal){
                        case "0" :
                            retValue = "特高壓";
                            break;
                        case "1" :
                            retValue = "高壓";
                            break;
                        case "2" :
                            retValue = "中壓";
                            break;
                        case "3" :
                            retValue = "低壓";
                            break;
                    }
                    break;
            }
        }

        return retValue;
    }

    /**
     * Looks up a name in the table loaded by init. A code missing from the CSV, including null,
     * returns "".
     */
    private String getOrganNameFromCode(String code)
    {
        if(mOrganList.containsKey(code))
            return mOrganList.get(code);
        return "";
    }

    /**
     * Converts a city code to its name. Both the two-digit and five-digit forms are accepted: "66"
     * and "66000" both give 台中市. Any other value is returned as given, and a null cityID throws
     * NullPointerException at the switch.
     */
    private String GetCity(String cityID)
    {
        String retValue = cityID;

        switch(cityID)
        {
            case "63000" :
            case "63" :
                retValue = "台北市"; break;
            case "64000" :
            case "64" :
                retValue = "高雄市"; break;
            case "65000" :
            case "65" :
                retValue = "新北市"; break;
            case "66000" :
            case "66" :
                retValue = "台中市"; break;
            case "67000" :
            case "67" :
                retValue = "台南市"; break;
            case "68000" :
            case "68" :
                retValue = "桃園市"; break;
        }

        return retValue;
    }

    /**
     * Converts a seven-digit district code to its district name. For example, "6600100" gives 中區.
     * Codes not listed, including codes that are correct but belong to another city, are returned
     * unchanged, and a null townID throws at the switch.
     */
    private String GetTown(String townID)
    {
        String retValue = townID;

        switch(townID)
        {
            //中
            case "6601100" :
                retValue = "大甲區"; break;
            case "6602200" :
                retValue = "大安區"; break;
            case "6602400" :
                retValue = "大肚區"; break;
            case "6602800" :
                retValue = "大里區"; break;
            case "6601800" :
                retValue = "大雅區"; break;
            case "6600100" :
                retValue = "中區"; break;
            case "6602700" :
                retValue = "太平區"; break;
            case "6600800" :
                retValue = "北屯區"; break;
            case "6600500" :
                retValue = "北區"; break;
            case "6602100" :
                retValue = "外埔區"; break;
            case "6602000" :
                retValue = "石岡區"; break;
            case "6601500" :
                retValue = "后里區"; break;
            case "6600600" :
                retValue = "西屯區"; break;
            case "6600400" :
                retValue = "西區"; break;
            case "6601300" :
                retValue = "沙鹿區"; break;
            case "6602900" :
                retValue = "和平區"; break;
            case "6600200" :
                retValue = "東區"; break;
            case "6601000" :
                retValue = "東勢區"; break;
            case "6600700" :
                retValue = "南屯區"; break;
            case "6600300" :
                retValue = "南區"; break;
            case "6602300" :
                retValue = "烏日區"; break;
            case "6601600" :
                retValue = "神岡區"; break;
            case "6601400" :
                retValue = "梧棲區"; break;
            case "6601200" :
                retValue = "清水區"; break;
            case "6601900" :
                retValue = "新社區"; break;
            case "6601700" :
                retValue = "潭子區"; break;
            case "6602500" :
                retValue = "龍井區"; break;
            case "6600900" :
                retValue = "豐原區"; break;
            case "6602600" :
                retValue = "霧峰區"; break;
        }

        return retValue;
    }
}
