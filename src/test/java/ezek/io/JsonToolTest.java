/*
 * Parses a JSON answer and turns its arrays into lists of maps. It checks that scalar values come
 * back as strings, JSON null becomes an empty string, nested arrays stay JSONArray and a null
 * array gives null.
 */
package ezek.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonToolTest {

	@Test
	public void arrayBecomesLinkedListOfStringMapsKeepingNestedArrays() throws Exception {
		JSONObject answer = JsonTool.toJsonObject(new ByteArrayInputStream(
				"{\"result\":\"1\",\"list\":[{\"APP_NO\":123,\"OK\":true,\"MEMO\":null,\"ulist\":[{\"LNUM\":\"1\"}]}]}".getBytes("UTF-8")));
		List<HashMap<String, Object>> list = JsonTool.convertJSONArrayToList(answer.getJSONArray("list"), 0);

		assertTrue(list instanceof LinkedList);
		// The number 123 and the boolean true below are stored as their string forms.
		assertEquals("123", list.get(0).get("APP_NO"));
		assertEquals("true", list.get(0).get("OK"));
		// A JSON null is stored as an empty string, not as null.
		assertEquals("", list.get(0).get("MEMO"));
		// A nested array is left unconverted, so it can be passed back into the same conversion.
		JSONArray ulist = (JSONArray) list.get(0).get("ulist");
		assertEquals("1", JsonTool.convertJSONArrayToList(ulist, 0).get(0).get("LNUM"));
		assertNull(JsonTool.convertJSONArrayToList(null, 0));

		// convertJSONArrayToList3 also stringifies numbers and keeps non-ASCII text as it is.
		List<Map<String, Object>> cams = JsonTool.convertJSONArrayToList3(
				JsonTool.toJsonArray("[{\"CamID\":7,\"CamName\":\"台中\"}]"), null);
		assertEquals("7", cams.get(0).get("CamID"));
		assertEquals("台中", cams.get(0).get("CamName"));
	}
}
