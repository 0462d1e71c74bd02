package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a condition on a field of a record. Only "=" is served.
 */
public class QFilter {

	private final String property;
	private final String compare;
	private final Object value;

	public QFilter(String property, String compare, Object value) {
		this.property = property;
		this.compare = compare;
		this.value = value;
	}

	/**
	 * Whether the record's field, as text, equals the value.
	 */
	public boolean test(DynamicObject record) {
		return "=".equals(compare) && String.valueOf(value).equals(record.getString(property));
	}
}
