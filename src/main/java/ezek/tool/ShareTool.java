package ezek.tool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sellavel.tccgra.pubVar.GlobalVar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers shared by every screen: dialogs, conversions, list sizing, files, geocoding and
 * the photo lists kept in GlobalVar's records.
 */
public class ShareTool {
	/**
	 * The application context of the last call that had a context; the geocoding calls have none.
	 */
	private static Context appContext = null;

	private static void keepContext(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}

	public static void alertMessage(Context context, String title, String msg) {
		keepContext(context);
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("確定", null).show();
	}

	public static String object2String(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * recs[itemId][key1][index][key2] as text, "" when a level is missing.
	 */
	public static String getTwoTierObj2Str(List<Map> recs, int itemId, String key1, int index, String key2) {
		try {
			return object2String(((Map) ((List) recs.get(itemId).get(key1)).get(index)).get(key2));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Decodes a file shrunk by a power of two to about reqWidth x reqHeight; null on failure.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int inSampleSize = 1;
			while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			return BitmapFactory.decodeFile(path, options);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * The address at a position, or "0" when it can't be found.
	 */
	public static String getAddressFrom(String lat, String lng) {
		try {
			List<Address> list = new Geocoder(appContext, Locale.TAIWAN).getFromLocation(
					Double.parseDouble(lat), Double.parseDouble(lng), 1);
			if (list != null && list.size() > 0) {
				return list.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	/**
	 * The position of an address as "lat,lng", or "" when it can't be found.
	 */
	public static String getLatLongFromGivenAddress(String address) {
		try {
			List<Address> list = new Geocoder(appContext, Locale.TAIWAN).getFromLocationName(address, 1);
			if (list != null && list.size() > 0) {
				return list.get(0).getLatitude() + "," + list.get(0).getLongitude();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Joins the i-th district, village and route of ";"-joined fields into one line each,
	 * lines separated by sep; numbered when number is set and there is more than one.
	 */
	public static String getAddress(String dist, String nba, String route, String sep, boolean number) {
		String[] d = dist.split(";", -1);
		String[] n = nba.split(";", -1);
		String[] r = route.split(";", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < d.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			if (number && d.length > 1) {
				sb.append(i + 1).append(".");
			}
			sb.append(d[i]).append(i < n.length ? n[i] : "").append(i < r.length ? r[i] : "");
		}
		return sb.toString();
	}

	/**
	 * True when every permission of the group is granted; otherwise asks for the missing ones
	 * (request code = code) and returns false. "0": location; "102": camera, location, storage.
	 */
	public static boolean hasPermission(Activity act, String code) {
		keepContext(act);
		List<String> wanted = new ArrayList<String>();
		wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
		wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		if (code.equals("102")) {
			wanted.add(Manifest.permission.CAMERA);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
				wanted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
		List<String> missing = new ArrayList<String>();
		for (String p : wanted) {
			if (ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		ActivityCompat.requestPermissions(act, missing.toArray(new String[0]), Integer.parseInt(code));
		return false;
	}

	public static boolean isGpsAvailable(Context context, boolean alsoNetwork) {
		keepContext(context);
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| (alsoNetwork && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * Sets the list's height to hold all rows and returns the sum of the row heights.
	 */
	public static int getListViewSize(ListView listView) {
		int total = measureRows(listView);
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = total + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
			listView.setLayoutParams(params);
		}
		return total;
	}

	public static int getSectionListViewSize(ListView listView) {
		return measureRows(listView);
	}

	public static int getSectionVideoListViewSize(ListView listView) {
		return measureRows(listView);
	}

	private static int measureRows(ListView listView) {
		keepContext(listView.getContext());
		ListAdapter adapter = listView.getAdapter();
		int total = 0;
		if (adapter == null) {
			return 0;
		}
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += item.getMeasuredHeight();
		}
		return total;
	}

	public static int getConvertPixels(Context context, int dp) {
		keepContext(context);
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static float convertDpToPixel(float dp, Context context) {
		keepContext(context);
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static boolean editTextIsEmpty(TextView textView) {
		return textView.getText().toString().trim().length() == 0;
	}

	public static boolean isNumeric(String str) {
		return str != null && str.matches("[0-9]+");
	}

	public static void scrollToStart(final ScrollView scrollView) {
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Closes the dialog and takes its reused view out of the dialog, so it can be shown again.
	 */
	public static void dialogDismiss(DialogInterface dialog, View view) {
		dialog.dismiss();
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		return dir.delete() || !dir.exists();
	}

	public static void sortByName(File[] files) {
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
	}

	public static int folderImgNum(List<HashMap<String, Object>> list) {
		return list == null ? 0 : list.size();
	}

	/**
	 * valueKey of the first entry whose keyKey equals key, else "".
	 */
	public static String findValueByKey(List<HashMap<String, Object>> list, String keyKey, String valueKey, String key) {
		if (list != null) {
			for (HashMap<String, Object> map : list) {
				if (object2String(map.get(keyKey)).equals(key)) {
					return object2String(map.get(valueKey));
				}
			}
		}
		return "";
	}

	/**
	 * The photo list at records[itemId].ulist[unit].llist[loc]["pickindPicList"+type][kind]["P"+(n+1)],
	 * or null when a level is missing.
	 */
	public static List<HashMap<String, Object>> getUnityPhotoList(int itemId, int unit, int loc, int type, int kind, int n) {
		try {
			return (List<HashMap<String, Object>>) pickindMap(itemId, unit, loc, type, kind).get("P" + (n + 1));
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeUnityPhotoList(int itemId, int unit, int loc, int type, int kind, int n, List<HashMap<String, Object>> list) {
		try {
			pickindMap(itemId, unit, loc, type, kind).put("P" + (n + 1), list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets records[itemId].ulist[unit].folderPipeProblem[index].map_picture_list.
	 */
	public static void writeUnityProblemPhotoList(int itemId, int unit, int index, List<HashMap<String, Object>> list) {
		try {
			((Map) ((List) unitMap(itemId, unit).get("folderPipeProblem")).get(index)).put("map_picture_list", list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All photos of one location and work type: the sizes of every "P" list added up.
	 */
	public static int getImageNum(int itemId, int unit, int loc, int type) {
		int num = 0;
		try {
			List<Map> kinds = (List<Map>) locMap(itemId, unit, loc).get("pickindPicList" + type);
			for (Map kind : kinds) {
				for (Object key : kind.keySet()) {
					if (key.toString().startsWith("P") && kind.get(key) instanceof List) {
						num += ((List) kind.get(key)).size();
					}
				}
			}
		} catch (Exception e) {
			return 0;
		}
		return num;
	}

	private static Map unitMap(int itemId, int unit) {
		return (Map) ((List) GlobalVar.getRecords().get(itemId).get("ulist")).get(unit);
	}

	private static Map locMap(int itemId, int unit, int loc) {
		return (Map) ((List) unitMap(itemId, unit).get("llist")).get(loc);
	}

	private static Map pickindMap(int itemId, int unit, int loc, int type, int kind) {
		return (Map) ((List) locMap(itemId, unit, loc).get("pickindPicList" + type)).get(kind);
	}
}
