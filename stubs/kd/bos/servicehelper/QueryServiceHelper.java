package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service, over the record store.
 */
public class QueryServiceHelper {

	/**
	 * The first record of the entity that meets every filter, or null.
	 */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		return BusinessDataServiceHelper.records(entityName).values().stream()
				.filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
				.findFirst().map(DynamicObject::new).orElse(null);
	}
}
