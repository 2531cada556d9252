/*
 * Maps JSON objects to model instances and back by reflection, with no annotations. read builds an
 * instance through the no-arg constructor and fills each non-static, non-transient field of the
 * class and its superclasses, converting each value by the field's declared type. toJson walks the
 * same fields the other way. Nested models and lists recurse through value on input, and through
 * write and plain on output.
 */
package com.mirabex.tunekast3.parsers;

import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The one JSON mapping of the app's models: each JSON key is the name of a model field. Fields may
 * be String, int, long, boolean, a List of Strings or of models, or a nested model with a no-arg
 * constructor. Missing keys keep the field's default.
 */
public final class ModelParser {

	private ModelParser() {
	}

	/**
	 * Returns null for empty or bad JSON.
	 */
	public static <T> T parse(String json, Class<T> cls) {
		try {
			// Blank input returns null before any parse is tried. Any failure is caught below and
			// logged, including a missing no-arg constructor or a type mismatch.
			return json == null || json.trim().length() == 0 ? null : read(new JSONObject(json), cls);
		} catch (Exception e) {
			LogFactory.get().e(ModelParser.class, "Fail to parse " + cls.getSimpleName(), e);
			return null;
		}
	}

	public static <T> T read(JSONObject json, Class<T> cls) throws Exception {
		Constructor<T> constructor = cls.getDeclaredConstructor();
		constructor.setAccessible(true);
		T result = constructor.newInstance();
		for (Field f : fields(cls)) {
			// A key that is absent or JSON null leaves the field as the constructor set it, so a
			// list initialised in its declaration stays empty instead of null.
			if (json.has(f.getName()) && !json.isNull(f.getName())) {
				f.set(result, value(json.get(f.getName()), f.getType(), f.getGenericType()));
			}
		}
		return result;
	}

	public static String toJson(Object model) {
		try {
			return model == null ? null : write(model).toString();
		} catch (Exception e) {
			LogFactory.get().e(ModelParser.class, "Fail to write " + model.getClass().getSimpleName(), e);
			return null;
		}
	}

	private static JSONObject write(Object model) throws Exception {
		JSONObject json = new JSONObject();
		for (Field f : fields(model.getClass())) {
			Object v = f.get(model);
			// Null fields are left out, which read then treats like a missing key.
			if (v != null) {
				json.put(f.getName(), plain(v));
			}
		}
		return json;
	}

	private static Object plain(Object v) throws Exception {
		if (v instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<?>) v) {
				// A null list item is written as JSON null so later items keep their positions; on
				// input, value turns it back into null.
				array.put(item == null ? JSONObject.NULL : plain(item));
			}
			return array;
		}
		// Any other object is written as a nested model, field by field.
		return v instanceof String || v instanceof Number || v instanceof Boolean ? v : write(v);
	}

	private static Object value(Object v, Class<?> t, Type generic) throws Exception {
		if (t == String.class) {
			return v.toString();
		}
		if (t == boolean.class) {
			return v instanceof Boolean ? v : Boolean.valueOf("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
		}
		if (t == int.class || t == long.class) {
			// The cast drops the fraction toward zero, so 7.9 gives 7 and -7.9 gives -7. Values
			// beyond the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
			double d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
			if (t == int.class) return (int) d;
			return (long) d;
		}
		if (List.class.isAssignableFrom(t)) {
			// The field must be declared with a type argument such as List<String>. The item type
			// is cast to Class, so it cannot itself be generic.
			Type item = ((ParameterizedType) generic).getActualTypeArguments()[0];
			JSONArray array = (JSONArray) v;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.isNull(i) ? null : value(array.get(i), (Class<?>) item, item));
			}
			return list;
		}
		// Anything else must be a JSON object for a nested model; a mismatch throws
		// ClassCastException, which parse catches.
		return read((JSONObject) v, t);
	}

	private static List<Field> fields(Class<?> cls) {
		List<Field> result = new ArrayList<Field>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Transient fields, such as WeatherAudio.prerollAudio, are skipped in both
				// directions.
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
					f.setAccessible(true);
					result.add(f);
				}
			}
		}
		return result;
	}
}
