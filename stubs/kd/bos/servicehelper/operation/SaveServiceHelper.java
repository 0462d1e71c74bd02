package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's save service: puts the records in the record store by their
 * "id", which is also how the host's records are put in.
 */
public class SaveServiceHelper {

	public static void save(DynamicObject[] records) {
		for (DynamicObject record : records) {
			BusinessDataServiceHelper.records(record.getEntityName()).put(record.getString("id"),
					new DynamicObject(record));
		}
	}
}
