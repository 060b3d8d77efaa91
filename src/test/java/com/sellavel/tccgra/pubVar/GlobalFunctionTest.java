/*
 * Checks the login call and GlobalFunction.iniBaseData against a local TccgraServer. verifyLogin
 * returns the server's JSON, with result "0" for a wrong password and "1" for the right one;
 * iniBaseData then fills the GlobalVar singleton with the user, unit and lookup lists that the
 * assertions read back.
 */
package com.sellavel.tccgra.pubVar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sellavel.tccgra.LoginForTest;

import tccgra.server.TccgraServer;

/** Login as MainActivity does it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GlobalFunctionTest {

	private TccgraServer server;

	@Before
	public void start() throws Exception {
		server = TccgraServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void loginAnswerFillsGlobalVarAndWrongPasswordIsRefused() throws Exception {
		// "water" is the wrong password for this user; "water3" below is accepted.
		assertEquals("0", LoginForTest.verifyLogin("water", "water").getString("result"));

		JSONObject json = LoginForTest.verifyLogin("water", "water3");
		assertEquals("1", json.getString("result"));
		// The version the server reports for Android equals the app's own version.
		assertEquals(GlobalVar.getInstance().getVersion(), json.getString("ver_android"));
		GlobalFunction.iniBaseData(json);

		GlobalVar gv = GlobalVar.getInstance();
		assertTrue(gv.isLogin());
		assertEquals("陳小華", gv.getUserName());
		assertEquals("3", gv.getUserPriority());
		assertEquals("W04", gv.getUnitId());
		assertEquals("台灣自來水公司第四區管理處", gv.getUnitName());
		assertEquals("3000", gv.getUserDist());
		assertEquals("2", gv.getGroupId());
		// Twenty-nine district entries; index 5 has code "0600".
		assertEquals(29, gv.getDistList().size());
		assertEquals("0600", gv.getDistList().get(5).get("DISTNO"));
		assertEquals("西屯區", gv.getDistList().get(5).get("DISTNAME"));
		assertEquals("23456789", gv.getFacList().get(0).get("COMPANY_ID"));
		assertEquals("04-22244191", gv.getUnitInfoList().get(1).get("APPUNIT_TEL"));
		assertEquals("管線破裂漏水", gv.getEmergencyReasonList().get(0).get("REASON"));
		assertEquals("透地雷達", gv.getProblemMesureTypeList().get(1).get("VAL"));
	}
}
