package com.sellavel.tccgra.project;

import com.sellavel.tccgra.app.pipeproblem.PipeProblemSearchActivity;

/**
 * 工程案件查詢: 與管線障礙查詢相同的條件(許可證號、挖掘地點、施工日期起迄)，
 * 設定 searchOrGps 為 2，以 resultCode 1111 回傳 constructDigno / constructLocation /
 * constructSdate / constructEdate。
 */
public class SearchActivity extends PipeProblemSearchActivity {
}
