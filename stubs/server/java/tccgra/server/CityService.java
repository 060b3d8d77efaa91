/*
 * Part of the stand-in for the city's web service (see TccgraServer): the pages of
 * /tccgraAppWebServices and the camera pages, computed from the data file and the uploads.
 * Dates are ROC (yyyMMdd) as the app sends them; "nearby" (choice 1) keeps the cases within
 * userDist meters (3000 when not sent) of lat/lon, nearest first.
 */
package tccgra.server;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class CityService {

	private final Map<String, Object> d;
	private final String base;
	private final List<Map<String, Object>> cases, units, users, handholes, cameras;
	private final List<Object> districts;
	private final Map<String, Integer> series = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> photoSets = new LinkedHashMap<>();
	private final int maxPhotos;
	private int seq;

	CityService(Map<String, Object> d, String base) {
		this.d = d;
		this.base = base;
		cases = list(d.get("cases"));
		units = list(d.get("units"));
		users = list(d.get("users"));
		handholes = list(d.get("handholes"));
		cameras = list(d.get("cameras"));
		districts = list(d.get("districts"));
		maxPhotos = Integer.parseInt(s(d, "maxPhotosPerReport"));
		// the data file's history: tasks with their documents (FILES)
		for (Map<String, Object> c : cases) {
			List<Map<String, Object>> h = history(c);
			for (int i = 0; i < h.size(); i++) {
				Map<String, Object> e = h.get(i);
				List<Object> att = new ArrayList<>();
				for (Map<String, Object> f : CityService.<Map<String, Object>>list(e.get("FILES")))
					att.add(document(f));
				h.set(i, entry(s(e, "GROUP_ID"), s(e, "TASKS_NAME"), s(e, "WORK_DATE"), s(e, "WORK_RESULT"), s(e, "WORK_COLOR"), att));
			}
		}
	}

	Object page(String name, Map<String, String> p, Map<String, File> f) {
		switch (name) {
		case "getApplyDataList":
		case "getApplyDataList2": return applyList(p);
		case "uploadConstructReport":
		case "uploadConstructReport2": return constructReport(p, f);
		case "getAllApplyDataList2": return completeList(p);
		case "uploadCompleteReport2": return completeReport(p, f);
		case "getPictureCaseInfo2": return pictureCaseInfo(p);
		case "uploadPicture2": return picture(p, f);
		case "getUploadVideoList": return videoList(p);
		case "uploadVideo": return video(p, f);
		case "getPipeProblemApplydataList": return pipeProblemList(p);
		case "getHistoryApplydataList": return historyList(p);
		case "getEngineeingList": return engineeringList(p);
		case "getHandHoleList": return handHoleList(p);
		case "uploadHandHolePicture":
			return find(handholes, "HOLENUM", p.get("HOLENUM")) == null ? fail("0") : ok();
		case "uploadInspectionView": return inspectionView(p);
		case "uploadEmergency2": return emergency(p, f);
		case "getRoadID": return roads(p);
		case "getPipeList": return pipeList(p);
		default: return null;
		}
	}

	// ---- login ----

	Map<String, Object> login(String userId, String password) {
		Map<String, Object> u = find(users, "USER_ID", userId);
		if (u == null || !s(u, "PASSWORD").equals(password))
			return map("result", "0");
		List<Object> dist = new ArrayList<>(), info = new ArrayList<>(), reasons = new ArrayList<>();
		for (int i = 0; i < districts.size(); i++)
			dist.add(map("DISTNO", String.format("%02d00", i + 1), "DISTNAME", districts.get(i)));
		for (Map<String, Object> unit : units)
			info.add(map("APPUNIT_NAME", unit.get("APPUNIT_NAME"), "APPUNIT_TEL", unit.get("APPUNIT_TEL")));
		for (Object r : list(d.get("emergencyReasons")))
			reasons.add(map("REASON", r));
		return map("result", "1", "USER_NAME", u.get("USER_NAME"), "USER_PRIORITY", u.get("USER_PRIORITY"),
				"UNIT_ID", u.get("UNITID"), "UNIT_NAME", s(find(units, "UNITID", s(u, "UNITID")), "APPUNIT_NAME"),
				"USER_DIST", u.get("USER_DIST"), "GROUP_ID", u.get("GROUP_ID"), "distList", dist,
				"facList", d.get("factories"), "unitInfoList", info, "emergencyReasonList", reasons,
				"problemMesureTypeList", d.get("measureTypes"));
	}

	// ---- construction cases (施工通報) ----

	private Object applyList(Map<String, String> p) {
		String unitId = s(p, "unitId"), qr = s(p, "qrdigno");
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> c : select(p, c -> ofUnit(c, unitId)
				&& ("3".equals(p.get("choice")) ? s(c, "DIGNO").equals(qr) : search(c, p))))
			rows.add(applyRow(c));
		return map("result", "1", "count", String.valueOf(rows.size()), "list", rows);
	}

	private Map<String, Object> applyRow(Map<String, Object> c) {
		Map<String, Object> row = map("DIGNO", c.get("DIGNO"), "APP_NO", c.get("APP_NO"), "APPUNIT_NAME", unitName(c),
				"APP_PRJNAME", c.get("APP_PRJNAME"), "APP_DATE", c.get("APP_DATE"), "PRJ_S_DATE", c.get("PRJ_S_DATE"),
				"PRJ_E_DATE", c.get("PRJ_E_DATE"), "APP_TIME1", c.get("APP_TIME1"), "APP_TIME2", c.get("APP_TIME2"),
				"DISPATCH_NO", c.get("DISPATCH_NO"), "STATUS", c.get("STATUS"), "CENTER_X", c.get("CENTER_X"),
				"CENTER_Y", c.get("CENTER_Y"));
		for (String k : new String[] { "A_LONG", "A_WIDE", "A_DEPTH", "AREA" })
			row.put(k, join(c, k, ";"));
		row.put("address", join(c, "ADDR", ";"));
		List<Object> open = new ArrayList<>(), closed = new ArrayList<>();
		for (Map<String, Object> a : addrs(c))
			("1".equals(a.get("STATE")) ? open : "0".equals(a.get("STATE")) ? closed : new ArrayList<>())
					.add(map("ADDR", a.get("ADDR"), "NUM", a.get("NUM")));
		row.put("ADDR_CNT", String.valueOf(closed.size()));
		row.put("OPEN_ADDR_CNT", String.valueOf(open.size()));
		row.put("ADDR_LIST", closed);
		row.put("OPEN_ADDR_LIST", open);
		return row;
	}

	private Object constructReport(Map<String, String> p, Map<String, File> f) {
		Map<String, Object> c = find(cases, "DIGNO", p.get("DIGNO"));
		if (c == null) return fail("0");
		Map<String, Object> a = find(addrs(c), "NUM", p.get("NUM"));
		String task;
		if (!s(p, "SUSPEND_TIME").isEmpty()) {
			c.put("STATUS", "2");
			task = "停工通報 " + p.get("SUSPEND_TIME");
		} else if (!s(p, "RECOVER_TIME").isEmpty()) {
			c.put("STATUS", "3");
			task = "復工通報 " + p.get("RECOVER_TIME");
		} else if ("CLOSE".equals(p.get("UPD_KND"))) {
			if (a != null) a.put("STATE", "2");
			task = "退場通報";
		} else if (!s(p, "OPEN_TIME").isEmpty()) {
			if (a != null) a.put("STATE", "1");
			c.put("STATUS", "3");
			task = "開工通報";
		} else {
			task = "施工通報";
		}
		List<Object> att = new ArrayList<>();
		if (f.get("ImgbyteArray_1") != null) att.add(attachment(f.get("ImgbyteArray_1"), "現地照片"));
		if (f.get("ImgbyteArray_2") != null) att.add(attachment(f.get("ImgbyteArray_2"), "交維照片"));
		history(c).add(entry("3", task, s(p, "NOWTIME"), a == null ? "" : s(a, "ADDR"), "", att));
		return ok();
	}

	// ---- completion checks (完工報告查驗) ----

	private Object completeList(Map<String, String> p) {
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> c : select(p, c -> !s(c, "COMAPPDATE").isEmpty() && !"Y".equals(c.get("PASSED"))
				&& s(c, "CHECK_UNIT").endsWith(s(p, "unitId"))
				&& unitName(c).contains(s(p, "unit")) && join(c, "ADDR", ";").contains(s(p, "address"))
				&& (s(p, "dist").isEmpty() || s(p, "dist").equals(c.get("DIST")))
				&& s(c, "APP_NO").contains(s(p, "applyNum")) && s(c, "DIGNO").contains(s(p, "admitNum"))
				&& (!"0".equals(p.get("proStatus")) || !s(c, "CHECKLIST_NO").isEmpty() && checks(c) == 0))) {
			List<Object> ralist = new ArrayList<>();
			for (Map<String, Object> a : addrs(c))
				ralist.add(map("APP_ID", appId(c, a), "APP_LOCATION", a.get("ADDR"), "LENGTH", a.get("A_LONG"),
						"WIDTH", a.get("A_WIDE"), "DEEP", a.get("A_DEPTH"), "AREA", a.get("AREA")));
			for (Map<String, Object> a : addrs(c))
				rows.add(map("DIGNO", c.get("DIGNO"), "APP_NO", c.get("APP_NO"), "APPUNIT_NAME", unitName(c),
						"APP_PRJNAME", c.get("APP_PRJNAME"), "PRJ_S_DATE", c.get("PRJ_S_DATE"), "PRJ_E_DATE", c.get("PRJ_E_DATE"),
						"DIST_NAME", distName(s(c, "DIST")), "NBA_NAME", c.get("VIL"), "APP_ROUTE", a.get("ADDR"),
						"CENTER_X", c.get("CENTER_X"), "CENTER_Y", c.get("CENTER_Y"), "CHECKLIST_NO", c.get("CHECKLIST_NO"),
						"COMAPPDATE", c.get("COMAPPDATE"), "COMCHKDATE", c.get("COMCHKDATE"),
						"U_DIGNO_PRE", c.get("U_DIGNO_PRE"), "WORKTYPE", c.get("WORKTYPE"), "ralist", ralist));
		}
		return map("result", "1", "list", rows);
	}

	/** Keeps at most maxPhotosPerReport photos a request; past that it answers where it stopped. */
	private Object completeReport(Map<String, String> p, Map<String, File> f) {
		Map<String, Object> c = find(cases, "DIGNO", p.get("DIGNO"));
		if (c == null) return fail("30");
		List<Object> pending = list(c.computeIfAbsent("PENDING", k -> new ArrayList<>()));
		Map<String, Integer> got = new LinkedHashMap<>();
		int kept = 0;
		for (String info : s(p, "PHOTOINFO").isEmpty() ? new String[0] : s(p, "PHOTOINFO").split(";")) {
			String[] i = info.split(",", -1);
			String type = i[1];
			if (kept == maxPhotos)
				return map("result", "0", "type", type, "stopAt", String.valueOf(got.getOrDefault(type, 0)));
			int n = i.length - 1; // the file part's name: before ADD_NUM from the check, last from the re-upload
			while (n > 6 && !i[n].startsWith(type + "_PHOTO")) n--;
			File file = f.get(i[n]);
			if (file == null) continue;
			pending.add(attachment(file, String.join(",", java.util.Arrays.copyOfRange(i, 6, n))));
			got.merge(type, 1, Integer::sum);
			kept++;
		}
		for (String area : s(p, "COMBINE_AREA").isEmpty() ? new String[0] : s(p, "COMBINE_AREA").split(";")) {
			String[] v = area.split(",", -1);
			for (Map<String, Object> a : addrs(c))
				if (appId(c, a).equals(v[0]) && v.length == 5) {
					a.put("A_LONG", v[1]);
					a.put("A_WIDE", v[2]);
					a.put("A_DEPTH", v[3]);
					a.put("AREA", v[4]);
				}
		}
		String pass = s(p, "PASS");
		String result = "1".equals(pass) ? "合格" : "0".equals(pass) ? "不合格 複查日期" + s(p, "PREPARE_OTH_CHECK_DATE") : "未判定";
		history(c).add(entry("5", "1".equals(p.get("CHECK_TYPE")) ? "完工複查" : "完工查驗", s(p, "CHECK_DATE"),
				result + " " + s(p, "CHECK_PERSON"), "0".equals(pass) ? "red" : "", new ArrayList<>(pending)));
		pending.clear();
		if ("1".equals(pass)) {
			c.put("PASSED", "Y");
			history(c).add(entry("6", "結案", s(p, "CHECK_DATE"), "", "", new ArrayList<>()));
		}
		return ok();
	}

	// ---- supply photos, videos, pipe problems (補件照片, 管線障礙) ----

	private Object pictureCaseInfo(Map<String, String> p) {
		Map<String, Object> c = find(cases, "DIGNO", p.get("digno"));
		if (c == null) return map("RESULT", "0", "ERROR", "查無資料", "MSG", "不存在");
		if (!ofUnit(c, s(p, "unitId"))) return map("RESULT", "0", "ERROR", "權限不足", "MSG", "不屬於貴單位");
		String type = s(c, "PRJTYPE").isEmpty() ? "0" : s(c, "PRJTYPE");
		Map<String, Object> r = map("RESULT", "1", "APPNO", c.get("APP_NO"), "DIGNO", c.get("DIGNO"),
				"DIGSDATE", c.get("PRJ_S_DATE"), "DIGEDATE", c.get("PRJ_E_DATE"), "PRJNAME", c.get("APP_PRJNAME"),
				"AREA", c.get("DIST"), "ROUTE", join(c, "ADDR", ","), "VIL", c.get("VIL"), "PRJTYPE", type);
		if (type.equals("1")) {
			List<Object> ulist = new ArrayList<>();
			for (Map<String, Object> app : CityService.<Map<String, Object>>list(c.get("APPS"))) {
				List<Object> llist = new ArrayList<>();
				for (Map<String, Object> a : addrs(c))
					if (s(a, "APP_NO").equals(app.get("APP_NO")))
						llist.add(map("LNUM", a.get("NUM"), "ADDR", a.get("ADDR"), "LENGTH", a.get("A_LONG"),
								"WIDTH", a.get("A_WIDE"), "DEEP", a.get("A_DEPTH"), "AREA", a.get("AREA"), "APP_ID", appId(c, a)));
				ulist.add(map("APP_NO", app.get("APP_NO"), "APP_PRJNAME", app.get("APP_PRJNAME"),
						"APPUNIT_NAME", unitName(c), "llist", llist));
			}
			r.putAll(map("WORKTYPE", c.get("WORKTYPE"), "DISPATCH_NO", c.get("DISPATCH_NO"),
					"U_DIGNO_PRE", c.get("U_DIGNO_PRE"), "ulist", ulist));
		}
		return r;
	}

	/** One photo a request; count is how many of this send (picCount 1 starts it) arrived. */
	private Object picture(Map<String, String> p, Map<String, File> f) {
		Map<String, Object> c = find(cases, "DIGNO", p.get("DIGNO"));
		String key = s(p, "DIGNO") + "/" + s(p, "APPNO"), pno = s(p, "PIPE_PNO_PARM");
		if ("1".equals(p.get("picCount"))) series.put(key, 0);
		int count = series.getOrDefault(key, 0);
		File file = f.get("BYTES");
		if (c == null || file == null)
			return map("result", "0", "count", String.valueOf(count), "PIPE_PNO", pno, "type", "0", "stopAt", "-1");
		series.put(key, ++count);
		String type = s(p, "PHOTOTYPE");
		// the photos of one send are one task of the case's history, stage 3 (施工)
		Map<String, Object> set = photoSets.get(key);
		if (count == 1 || set == null) {
			photoSets.put(key, set = entry("3", "施工照片", today(), "", "", new ArrayList<>()));
			history(c).add(set);
		}
		List<Object> shots = list(set.get("attachment_list"));
		shots.add(attachment(file, "類別 " + type + " 拍攝 " + s(p, "CAPTURETIME")));
		set.putAll(map("ATT_CNT", String.valueOf(shots.size()), "attachment_type", "PIC"));
		if (type.equals("28") || type.equals("35")) {
			List<Map<String, Object>> problems = list(c.computeIfAbsent("PROBLEMS", k -> new ArrayList<>()));
			Map<String, Object> pr = find(problems, "PIPE_PNO", pno);
			if (pr == null) {
				pno = String.format("P%s%03d", today(), ++seq);
				List<Map<String, Object>> kinds = list(d.get("measureTypes"));
				int m = s(p, "measureTypeNo").matches("\\d+") ? Integer.parseInt(p.get("measureTypeNo")) : -1;
				pr = map("PIPE_PNO", pno, "UNITID", p.get("UNITID"), "UNKIND", p.get("UNKIND"), "MATAL", p.get("MATAL"),
						"MINDEP", p.get("MINDEP"), "MAXDEP", p.get("MAXDEP"), "ACTMINDEP", p.get("ACTMINDEP"),
						"ACTMAXDEP", p.get("ACTMAXDEP"), "ODIAMETER", p.get("odiameter"), "SELF_DEPTH", p.get("selfDepth"),
						"ADDRESS", p.get("address"), "PARALLEL", p.get("parallel"), "VERTICAL", p.get("vertical"),
						"FACILITY", p.get("facility"), "MEASURE_TYPE", m >= 0 && m < kinds.size() ? kinds.get(m).get("KEY") : "",
						"PIPE_MEASURE", p.get("pipeMeasure"), "picture_list", new ArrayList<>());
				problems.add(pr);
			}
			list(pr.get("picture_list")).add(map("CAPTION", url(file), "CAPTURETIME", p.get("CAPTURETIME"),
					"LOCATION_X", p.get("LOCATION_X"), "LOCATION_Y", p.get("LOCATION_Y")));
		}
		// a dig location the app added has no LNUM: it is kept under its APP_NO and address
		boolean added = "".equals(p.get("LNUM"));
		Map<String, Object> at = null;
		for (Map<String, Object> a : addrs(c))
			if (appId(c, a).equals(p.get("APP_ID")) || added && s(a, "APP_NO").equals(p.get("APPNO")) && s(a, "ADDR").equals(p.get("APP_LOCATION")))
				at = a;
		if (at == null && added)
			addrs(c).add(at = map("NUM", String.valueOf(addrs(c).size() + 1), "APP_NO", p.get("APPNO"), "ADDR", p.get("APP_LOCATION")));
		for (String[] k : new String[][] { { "A_LONG", "LENGTH" }, { "A_WIDE", "WIDTH" }, { "A_DEPTH", "DEEP" }, { "AREA", "AREA" } })
			if (at != null && p.get(k[1]) != null) at.put(k[0], p.get(k[1]));
		return map("result", "1", "count", String.valueOf(count), "PIPE_PNO", pno);
	}

	private Object videoList(Map<String, String> p) {
		Map<String, Object> c = find(cases, "APP_NO", p.get("APP_NO"));
		if (c == null) return map("result", "0");
		List<Object> routes = new ArrayList<>();
		for (Map<String, Object> a : addrs(c))
			routes.add(map("NUM", a.get("NUM"), "APP_ROUTE", a.get("ADDR")));
		return map("result", "1", "ROUTE_LIST", routes, "VIDEO_LIST", c.computeIfAbsent("VIDEOS", k -> new ArrayList<>()));
	}

	private Object video(Map<String, String> p, Map<String, File> f) {
		Map<String, Object> c = find(cases, "APP_NO", p.get("APP_NO"));
		if (c == null) c = find(cases, "DIGNO", p.get("DIGNO"));
		File file = f.get("VIDEO");
		if (c == null || file == null && s(p, "DEL_VIDEO").isEmpty()) return fail("0");
		List<Map<String, Object>> videos = list(c.computeIfAbsent("VIDEOS", k -> new ArrayList<>()));
		for (String no : s(p, "DEL_VIDEO").split(";")) {
			Map<String, Object> v = find(videos, "VIDEO_NO", no);
			if (v != null) v.put("IS_DEL", "Y");
		}
		if (file != null)
			videos.add(map("VIDEO_NO", "V" + (++seq), "FILE_ONAME", p.get("VIDEO_NAME"),
					"CR_DATE", today() + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmm")),
					"IS_DEL", "", "NUM", p.get("NUM"), "URL", url(file)));
		return ok();
	}

	private Object pipeProblemList(Map<String, String> p) {
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> c : select(p, c -> ofUnit(c, s(p, "unitId")) && !list(c.get("PROBLEMS")).isEmpty() && search(c, p))) {
			Map<String, Object> row = applyRow(c);
			row.put("problem_list", c.get("PROBLEMS"));
			rows.add(row);
		}
		return map("result", "1", "list", rows);
	}

	// ---- history (歷史資料查詢) ----

	/** The cases applied for in yearMonth (申請年月, yyyMM or western yyyyMM) that match the search. */
	private Object historyList(Map<String, String> p) {
		String ym = s(p, "yearMonth").replace("/", "");
		if (ym.length() == 6) ym = (Integer.parseInt(ym.substring(0, 4)) - 1911) + ym.substring(4);
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> c : cases) {
			if (!ofUnit(c, s(p, "unitId")) || !unitName(c).contains(s(p, "appunit_name"))
					|| !s(c, "DIGNO").contains(s(p, "digno")) || !join(c, "ADDR", ";").contains(s(p, "address"))
					|| !s(c, "APP_DATE").startsWith(ym))
				continue;
			List<List<Object>> groups = new ArrayList<>();
			for (int i = 0; i < 6; i++) groups.add(new ArrayList<>());
			List<Map<String, Object>> tasks = new ArrayList<>();
			tasks.add(entry("1", "申請案件", s(c, "APP_DATE"), "已受理", "", new ArrayList<>()));
			tasks.add(entry("2", "核發許可", s(c, "PRJ_S_DATE"), "許可證號 " + s(c, "DIGNO"), "", new ArrayList<>()));
			if (!s(c, "COMAPPDATE").isEmpty())
				tasks.add(entry("4", "完工申報", s(c, "COMAPPDATE"), "", "", new ArrayList<>()));
			tasks.addAll(history(c));
			for (Map<String, Object> h : tasks) {
				List<Object> g = groups.get(Integer.parseInt(s(h, "GROUP_ID")) - 1);
				g.add(h);
				// a task's result shows on the line under it (WORK_TYPE 2)
				if (!s(h, "WORK_RESULT").isEmpty())
					g.add(map("GROUP_ID", h.get("GROUP_ID"), "TASKS_NAME", "", "WORK_DATE", "", "WORK_RESULT", h.get("WORK_RESULT"),
							"WORK_COLOR", h.get("WORK_COLOR"), "WORK_TYPE", "2", "ATT_CNT", "0", "attachment_type", "",
							"attachment_list", new ArrayList<>()));
			}
			List<Object> status = new ArrayList<>();
			for (int i = 0; i < 6; i++)
				status.add(map("GROUP_ID", String.valueOf(i + 1), "GROUP_CNT", String.valueOf(groups.get(i).size()), "group_list", groups.get(i)));
			Map<String, Object> row = applyRow(c);
			row.put("status_list", status);
			rows.add(row);
		}
		return map("result", "1", "list", rows);
	}

	private Map<String, Object> entry(String group, String task, String date, String result, String color, List<Object> att) {
		return map("GROUP_ID", group, "TASKS_NAME", task, "WORK_DATE", date, "WORK_RESULT", result, "WORK_COLOR", color,
				"WORK_TYPE", "1", "ATT_CNT", String.valueOf(att.size()),
				"attachment_type", att.isEmpty() ? "" : "jpg".equals(((Map<?, ?>) att.get(0)).get("FILETYPE")) ? "PIC" : "ATT",
				"attachment_list", att);
	}

	/** A document of the data file's history (a file in stubs/server/files). */
	private Map<String, Object> document(Map<String, Object> f) {
		String name = s(f, "FILENAME");
		return map("FILEPATH", base + "/files/" + name, "FILEMEMO", f.get("FILEMEMO"), "FILENAME", name,
				"FILETYPE", name.substring(name.lastIndexOf('.') + 1));
	}

	private Map<String, Object> attachment(File file, String memo) {
		return map("FILEPATH", url(file), "FILEMEMO", memo, "FILENAME", file.getName(), "FILETYPE", "jpg");
	}

	// ---- road works (施工路況資訊), hand-holes, emergency, roads ----

	private Object engineeringList(Map<String, String> p) {
		String checkUnit = "";
		for (Map<String, Object> u : units)
			if ("Y".equals(u.get("CHECK"))) checkUnit = s(u, "APPUNIT_NAME");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> c : cases) {
			Map<String, Object> unit = find(units, "UNITID", s(c, "UNIT"));
			rows.add(map("SOURCETYPE", "1", "DIST", c.get("DIST"), "LOCATION", join(c, "ADDR", "、"), "UN_NA", unitName(c),
					"ABE_DA", west(s(c, "PRJ_S_DATE")), "AEN_DA", west(s(c, "PRJ_E_DATE")),
					"DACO_TI", s(c, "APP_TIME1").isEmpty() ? "全天" : c.get("APP_TIME1") + "~" + c.get("APP_TIME2"),
					"CONST_NAME", c.get("APP_PRJNAME"), "CENTER_COORDS_X", c.get("CENTER_X"), "CENTER_COORDS_Y", c.get("CENTER_Y"),
					"AC_NO", c.get("DIGNO"), "A_UN", checkUnit, "UR_NA", s(unit, "CONTACT"), "UR_T", s(unit, "APPUNIT_TEL")));
		}
		for (Map<String, Object> m : CityService.<Map<String, Object>>list(d.get("maintenance")))
			rows.add(new LinkedHashMap<>(m));
		double lat = num(s(p, "user_lat")), lng = num(s(p, "user_lng"));
		boolean search = "2".equals(p.get("filter_type"));
		String kind = s(p, "filter_case"), sdate = s(p, "filter_sdate"), edate = s(p, "filter_edate");
		rows.removeIf(r -> !kind.isEmpty() && !kind.equals("0") && !kind.equals(r.get("SOURCETYPE"))
				|| search && (!s(p, "filter_twonId").isEmpty() && !s(p, "filter_twonId").equals(r.get("DIST"))
						|| !s(r, "LOCATION").contains(s(p, "filter_address")) || !s(r, "AC_NO").contains(s(p, "filter_acno"))
						|| !sdate.isEmpty() && num(s(r, "AEN_DA")) < num(sdate) || !edate.isEmpty() && num(s(r, "ABE_DA")) > num(edate))
				|| !search && meters(r, "CENTER_COORDS_Y", "CENTER_COORDS_X", lat, lng) > 3000);
		for (Map<String, Object> r : rows) {
			double m = meters(r, "CENTER_COORDS_Y", "CENTER_COORDS_X", lat, lng);
			r.put("TOWN_NAME", distName(s(r, "DIST")));
			r.put("distance", m == Double.MAX_VALUE ? "" : Math.round(m) + "公尺");
		}
		if (!search) rows.sort(Comparator.comparingDouble(r -> meters(r, "CENTER_COORDS_Y", "CENTER_COORDS_X", lat, lng)));
		return rows;
	}

	private Object handHoleList(Map<String, String> p) {
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> h : handholes)
			if (s(h, "UNIT").equals(p.get("unit"))) rows.add(h);
		return map("result", "1", "list", rows);
	}

	// ---- pipes of the 2D map (GisActivity) ----

	/**
	 * The pipes (TaichungPipeline fields, by layer) whose middle lies within userDist meters (3000
	 * when not sent) of lat/lon, nearest first, with the attributes the map's pickers return:
	 * minDp/maxDp are the smaller/larger end depth (SP_DP, EP_DP), realMinDp the pipe-bottom depth
	 * BOTTOM_DIS; the layer keeps depths in meters. CENTER_X/Y are the middle's lon/lat.
	 */
	private Object pipeList(Map<String, String> p) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> layer : CityService.<Map<String, Object>>list(d.get("pipeLayers")))
			for (Map<String, Object> f : CityService.<Map<String, Object>>list(layer.get("features"))) {
				double sp = num(s(f, "SP_DP")), ep = num(s(f, "EP_DP"));
				rows.add(map("objectid", f.get("OBJECTID"), "layerName", layer.get("layerName"),
						"material", f.get("MARERIAL"), "minDp", String.valueOf(Math.min(sp, ep)),
						"maxDp", String.valueOf(Math.max(sp, ep)), "realMinDp", f.get("BOTTOM_DIS"), "realDpUnit", "m",
						"CENTER_X", String.valueOf((num(s(f, "POINT1_X")) + num(s(f, "POINT2_X"))) / 2),
						"CENTER_Y", String.valueOf((num(s(f, "POINT1_Y")) + num(s(f, "POINT2_Y"))) / 2)));
			}
		near(p, rows);
		return map("result", "1", "list", rows);
	}

	private Object inspectionView(Map<String, String> p) {
		if (s(p, "HOLEID").isEmpty()) return fail("0");
		handholes.add(map("HOLENUM", p.get("HOLEID"), "ENGINENUM", p.get("ENGIN_NO"), "E_SDATE", p.get("WORK_SDATE"),
				"PERSON", p.get("CHARGE_PEOPLE"), "E_ADDRES", p.get("SIT"), "REASON", p.get("WORK_REASON"), "UNIT", p.get("APP_UNITID")));
		return ok();
	}

	/** An accepted emergency repair becomes a case of the unit, in the lists from then on. */
	private Object emergency(Map<String, String> p, Map<String, File> f) {
		if (distName(s(p, "app_area")).isEmpty() || f.isEmpty()) return fail("0");
		String no = "E" + today() + (++seq);
		double area = num(s(p, "a_long")) * num(s(p, "a_wide"));
		List<Object> addr = new ArrayList<>();
		addr.add(map("NUM", "1", "ADDR", p.get("app_route"), "A_LONG", p.get("a_long"), "A_WIDE", p.get("a_wide"),
				"A_DEPTH", p.get("a_depth"), "AREA", Double.isNaN(area) ? "" : String.valueOf(area), "STATE", "0"));
		cases.add(map("DIGNO", no, "APP_NO", "A" + no, "UNIT", p.get("unit_no"), "APP_PRJNAME", "搶修-" + s(p, "repair_reason"),
				"APP_DATE", today(), "PRJ_S_DATE", p.get("prj_s_date"), "PRJ_E_DATE", p.get("prj_e_date"), "APP_TIME1", "",
				"APP_TIME2", "", "DISPATCH_NO", "", "DIST", p.get("app_area"), "VIL", "", "STATUS", "1",
				"CENTER_X", p.get("user_lng"), "CENTER_Y", p.get("user_lat"), "ADDRS", addr));
		Map<String, Object> r = ok();
		r.put("DIGNO", no);
		return r;
	}

	private Object roads(Map<String, String> p) {
		String name = s(p, "distName");
		if (!districts.contains(name)) return map("result", "0");
		Object roads = ((Map<?, ?>) d.get("roads")).get(name);
		return map("result", "1", "roadIDList", roads == null ? new ArrayList<>() : roads);
	}

	// ---- camera server ----

	Object cameras() {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> c : cameras)
			list.add(map("id", c.get("id"), "name", c.get("name")));
		return list;
	}

	Object records(String id, String start, String end) {
		List<Object> list = new ArrayList<>();
		Map<String, Object> cam = find(cameras, "id", id);
		for (Map<String, Object> r : CityService.<Map<String, Object>>list(cam == null ? null : cam.get("records"))) {
			String t = s(r, "startTime");
			if (start != null && t.compareTo(start) < 0 || end != null && t.compareTo(end) > 0) continue;
			long ms = LocalDateTime.parse(t).toInstant(ZoneOffset.ofHours(8)).toEpochMilli();
			list.add(map("startTime", t, "durationMS", r.get("durationMS"), "startTimeMS", String.valueOf(ms), "message", "success"));
		}
		return list;
	}

	String cameraState(String id) {
		Map<String, Object> cam = find(cameras, "id", id);
		return cam == null ? "查無此攝影機" : "Y".equals(cam.get("online")) ? "success" : "攝影機離線";
	}

	Object stream(String id, String start) {
		String state = cameraState(id);
		return map("streamurl", state.equals("success") ? base + "/video/cctv.mp4?cameraid=" + id + "&starttime=" + start : "",
				"message", state);
	}

	Object videoEnable(String id) {
		boolean on = cameraState(id).equals("success");
		Map<String, Object> result = map("ErrorCode", on ? "200" : "404", "Description", cameraState(id));
		return map("soap:Envelope", map("soap:Body", map("VideoEnableResponse", map("VideoEnableResult",
				map("diffgr:diffgram", map("DocumentElement", map("result", result)))))));
	}

	// ---- helpers ----

	/** The cases that keep passes; for choice 1 only those near lat/lon, nearest first. */
	private List<Map<String, Object>> select(Map<String, String> p, Predicate<Map<String, Object>> keep) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> c : cases)
			if (keep.test(c)) out.add(c);
		if ("1".equals(p.get("choice"))) near(p, out);
		return out;
	}

	/** Keeps the rows whose CENTER_Y/CENTER_X lie within userDist meters (3000 when not sent) of lat/lon, nearest first. */
	private static void near(Map<String, String> p, List<Map<String, Object>> rows) {
		double lat = num(s(p, "lat")), lon = num(s(p, "lon"));
		double radius = s(p, "userDist").isEmpty() ? 3000 : num(s(p, "userDist"));
		rows.removeIf(r -> !(meters(r, "CENTER_Y", "CENTER_X", lat, lon) <= radius));
		rows.sort(Comparator.comparingDouble(r -> meters(r, "CENTER_Y", "CENTER_X", lat, lon)));
	}

	/** digno, address and the work period (sdate/edate, ROC or western) of a search. */
	private boolean search(Map<String, Object> c, Map<String, String> p) {
		String sdate = roc(s(p, "sdate")), edate = roc(s(p, "edate"));
		return s(c, "DIGNO").contains(s(p, "digno")) && join(c, "ADDR", ";").contains(s(p, "address"))
				&& (sdate.isEmpty() || num(s(c, "PRJ_E_DATE")) >= num(sdate))
				&& (edate.isEmpty() || num(s(c, "PRJ_S_DATE")) <= num(edate));
	}

	/** A checking unit (CHECK "Y") sees every case; another unit its own. */
	private boolean ofUnit(Map<String, Object> c, String unitId) {
		Map<String, Object> u = find(units, "UNITID", unitId);
		return unitId.isEmpty() || u != null && "Y".equals(u.get("CHECK")) || unitId.equals(c.get("UNIT"));
	}

	private String unitName(Map<String, Object> c) {
		return s(find(units, "UNITID", s(c, "UNIT")), "APPUNIT_NAME");
	}

	private String distName(String no) {
		int i = no.matches("\\d{2}00") ? Integer.parseInt(no.substring(0, 2)) - 1 : -1;
		return i >= 0 && i < districts.size() ? districts.get(i).toString() : "";
	}

	private static List<Map<String, Object>> addrs(Map<String, Object> c) {
		return list(c.get("ADDRS"));
	}

	private static List<Map<String, Object>> history(Map<String, Object> c) {
		return list(c.computeIfAbsent("HISTORY", k -> new ArrayList<>()));
	}

	private static int checks(Map<String, Object> c) {
		int n = 0;
		for (Map<String, Object> h : history(c))
			if ("5".equals(h.get("GROUP_ID"))) n++;
		return n;
	}

	private static String appId(Map<String, Object> c, Map<String, Object> a) {
		return a.get("APP_ID") != null ? s(a, "APP_ID") : s(c, "APP_NO") + "-" + s(a, "NUM");
	}

	private static String join(Map<String, Object> c, String key, String sep) {
		List<String> v = new ArrayList<>();
		for (Map<String, Object> a : addrs(c))
			v.add(s(a, key));
		return String.join(sep, v);
	}

	private String url(File file) {
		return base + "/files/" + file.getName();
	}

	private static double meters(Map<String, Object> m, String latKey, String lonKey, double lat, double lon) {
		double lat2 = num(s(m, latKey)), lon2 = num(s(m, lonKey));
		if (Double.isNaN(lat + lon + lat2 + lon2) || lat == 0 && lon == 0) return Double.MAX_VALUE;
		double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static double num(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	private static String today() {
		LocalDate t = LocalDate.now();
		return (t.getYear() - 1911) + t.format(DateTimeFormatter.ofPattern("MMdd"));
	}

	private static String roc(String date) {
		date = date.replace("/", "");
		return date.length() == 8 ? (Integer.parseInt(date.substring(0, 4)) - 1911) + date.substring(4) : date;
	}

	private static String west(String roc) {
		return roc.length() == 7 ? (Integer.parseInt(roc.substring(0, 3)) + 1911) + roc.substring(3) : roc;
	}

	private static Map<String, Object> ok() {
		return map("result", "1", "type", "0", "stopAt", "-1");
	}

	private static Map<String, Object> fail(String type) {
		return map("result", "0", "type", type, "stopAt", "-1", "count", "0");
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i].toString(), kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> list(Object o) {
		return o == null ? new ArrayList<T>() : (List<T>) o;
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
		for (Map<String, Object> m : list)
			if (value != null && value.equals(m.get(key))) return m;
		return null;
	}

	private static String s(Map<String, ?> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v == null ? "" : v.toString();
	}
}
