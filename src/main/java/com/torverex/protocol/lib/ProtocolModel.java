package com.torverex.protocol.lib;

import android.util.Log;

import com.torverex.protocol.lib.helpers.ProtocolConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model built from JSON: each key of the object is handed to mapToClass with its value, as
 * org.json gives it (Integer, String, JSONObject, JSONArray).
 */
public abstract class ProtocolModel {

	public abstract void mapToClass(String key, Object value);

	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static <T extends ProtocolModel> T createModel(Class<T> modelClass, String json) {
		try {
			return createModel(modelClass, new JSONObject(json));
		} catch (JSONException e) {
			Log.e(ProtocolConstants.LOG_TAG, "Not a JSON object: " + json, e);
			return null;
		}
	}

	/**
	 * Returns null when the text is not a JSON array of objects.
	 */
	public static <T extends ProtocolModel> List<T> createModels(Class<T> modelClass, String jsonArray) {
		try {
			JSONArray array = new JSONArray(jsonArray);
			List<T> models = new ArrayList<T>(array.length());
			for (int i = 0; i < array.length(); i++) {
				models.add(createModel(modelClass, array.getJSONObject(i)));
			}
			return models;
		} catch (JSONException e) {
			Log.e(ProtocolConstants.LOG_TAG, "Not a JSON array: " + jsonArray, e);
			return null;
		}
	}

	private static <T extends ProtocolModel> T createModel(Class<T> modelClass, JSONObject object)
			throws JSONException {
		T model;
		try {
			model = modelClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(modelClass.getName() + " needs a public no-argument constructor", e);
		}
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			model.mapToClass(key, object.get(key));
		}
		return model;
	}
}
