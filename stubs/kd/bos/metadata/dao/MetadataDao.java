package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's metadata store. Forms are the "bos_formmeta" records (fields
 * number, bizappid) and apps the "bos_devportal_bizapp" records (field number) of the record store;
 * a form's unit is read from its "bos_devportal_unitrelform" record (form, bizunit). Deployed
 * content is kept in {@link #getDeployed()}; the runtime rebuilds do nothing more.
 */
public class MetadataDao {

	private static final List<String> DEPLOYED = new ArrayList<>();

	/**
	 * Every content deployed, in order.
	 */
	public static List<String> getDeployed() {
		return DEPLOYED;
	}

	public static String getNumberById(String formId) {
		return BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta").getString("number");
	}

	public static String getAppIdByFormId(String formId) {
		return BusinessDataServiceHelper.loadSingle(formId, "bos_formmeta").getString("bizappid");
	}

	public static String getUnitIdFromUnitrel(String formId) {
		DynamicObject unitRel = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit",
				new QFilter[] { new QFilter("form", "=", formId) });
		return unitRel == null ? null : unitRel.getString("bizunit");
	}

	public static List<DeployFile> getFormDeployFile(String formId) {
		return Collections.singletonList(new DeployFile(getNumberById(formId) + ".dym"));
	}

	public static List<DeployFile> getAppDeployFile(String bizAppId) {
		String number = BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp").getString("number");
		return Collections.singletonList(new DeployFile(number + ".app"));
	}

	public static void deployMetadata(String content, String bizUnitId, String bizAppId) {
		DEPLOYED.add(content);
	}

	public static void deployAppMetadata(String content, String bizCloudId) {
		DEPLOYED.add(content);
	}

	public static void rebuildRuntimeMetaById(String formId) {
	}

	public static void rebuildRuntimeAppMetaById(String bizAppId) {
	}
}
