/*
 * Checks that an AMF0 command body built from strings, numbers, booleans, nulls, nested objects, a
 * mixed array and a list serializes and parses back to the same values, the same key order and the
 * same bytes.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class AMFDataTest
{
	@Test
	public void amf0RoundTripOfEveryUsedType() throws Exception
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("objectEncoding", 3);
		obj.put("flag", new AMFDataItem(true));
		obj.put("none", new AMFDataItem());
		AMFDataMixedArray tracks = new AMFDataMixedArray();
		AMFDataObj track = new AMFDataObj();
		track.put("port", 5000);
		tracks.put("1", track);
		obj.put("tracks", tracks);
		AMFDataList array = new AMFDataList();
		array.add(new AMFDataItem("a"));
		array.add(new AMFDataItem(2.5));

		AMFDataList body = new AMFDataList();
		body.add(new AMFDataItem("connect"));
		body.add(new AMFDataItem(1));
		body.add(obj);
		body.add(array);
		byte[] bytes = body.serialize();
		// the name: string marker, 16-bit length, UTF-8
		assertArrayEquals(new byte[]{2, 0, 7, 'c', 'o', 'n', 'n', 'e', 'c', 't'}, java.util.Arrays.copyOf(bytes, 10));

		AMFDataList back = new AMFDataList(bytes, 0, bytes.length);
		assertEquals(4, back.size());
		assertEquals("connect", back.getString(0));
		// AMF0 numbers are doubles, so the int 1 comes back as 1.0.
		assertEquals(1.0, (Double)back.get(1).getValue(), 0);
		AMFDataObj objBack = back.getObject(2);
		// Keys come back in the order they were put.
		assertEquals(List.of("app", "objectEncoding", "flag", "none", "tracks"), objBack.getKeys());
		assertEquals("live", objBack.getString("app"));
		assertEquals(3, objBack.getInt("objectEncoding"));
		assertEquals(Boolean.TRUE, objBack.get("flag").getValue());
		// An empty AMFDataItem travels as AMF null and carries no value.
		assertEquals(AMFData.DATA_TYPE_NULL, objBack.get("none").getType());
		assertNull(objBack.get("none").getValue());
		AMFDataMixedArray tracksBack = (AMFDataMixedArray)objBack.get("tracks");
		assertEquals(5000, ((AMFDataObj)tracksBack.get("1")).getInt("port"));
		AMFDataList arrayBack = (AMFDataList)back.get(3);
		assertEquals("a", arrayBack.getString(0));
		assertEquals(2.5, (Double)arrayBack.get(1).getValue(), 0);
		// Serializing the parsed list again must give the very same bytes.
		assertArrayEquals(bytes, back.serialize());
	}
}
