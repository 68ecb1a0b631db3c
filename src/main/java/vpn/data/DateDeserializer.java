/*
 * Gson deserializer that reads a JSON value as a string of epoch milliseconds and builds a Date
 * from it.
 */
package vpn.data;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer {

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		Date result = null;
		try {
			String json_string_date = json.getAsString();
			// Created before parsing, so a non-numeric string gives the current time rather than
			// null; only a failure in getAsString leaves null.
			result = new Date();
			result.setTime(Long.parseLong(json_string_date));
		} catch (Exception ex) {
			Log.d("DateDeserializer", ex.toString());
		}
		return result;
	}
}
