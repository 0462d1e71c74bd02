package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's data service: one in-memory store of records by entity name
 * and id, shared by the query and save helpers and the metadata store. A load gives a copy, so a
 * change lasts only once it is saved; the fields asked for are not narrowed.
 */
public class BusinessDataServiceHelper {

	private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

	/**
	 * The stored records of an entity by id.
	 */
	public static Map<String, DynamicObject> records(String entityName) {
		return STORE.computeIfAbsent(entityName, name -> new HashMap<>());
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		DynamicObject record = records(entityName).get(String.valueOf(pk));
		return record == null ? null : new DynamicObject(record);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}
}
