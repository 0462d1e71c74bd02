package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: one record of an entity, its fields by name. Its primary key is
 * the field "id".
 */
public class DynamicObject {

	private final String entityName;
	private final Map<String, Object> fields = new HashMap<>();

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * A copy of the record, as a load from the store gives.
	 */
	public DynamicObject(DynamicObject record) {
		this(record.entityName);
		fields.putAll(record.fields);
	}

	public String getEntityName() {
		return entityName;
	}

	public Object get(String name) {
		return fields.get(name);
	}

	public void set(String name, Object value) {
		fields.put(name, value);
	}

	public String getString(String name) {
		Object value = fields.get(name);
		return value == null ? null : value.toString();
	}

	public ILocaleString getLocaleString(String name) {
		return () -> getString(name);
	}
}
