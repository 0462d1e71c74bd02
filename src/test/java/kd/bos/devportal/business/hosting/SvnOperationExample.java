package kd.bos.devportal.business.hosting;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAOFactory;

/**
 * Runs one SVN operation as the dev portal does, the host's part included, and prints what the
 * view was asked to show. Arguments: the app's SVN URL, user, password, operation key (svnlock,
 * svnunlock, svnrevert, svndelete, svndiff, svnlog, svnclean) and type (script, page or app).
 */
public class SvnOperationExample {

	public static void main(String[] args) throws IOException {
		String svnPath = args[0];
		Path localPath = Files.createTempDirectory("svnwork");
		Files.write(localPath.resolve("demo_script.ks"), new byte[0]);
		putSampleRecords(svnPath, localPath.toString());
		String sessionId = UUID.randomUUID().toString();
		saveLogin(svnPath, sessionId, args[1], args[2]);
		run(args[3], args[4], sessionId);
		System.out.println("working folder " + localPath + (Files.exists(localPath) ? " kept" : " deleted"));
	}

	/**
	 * Puts the sample app (its SVN settings included), script and page with its unit relation in
	 * the record store. Each record's id is its type: "app", "script", "page".
	 */
	public static void putSampleRecords(String svnPath, String localPath) {
		RequestContext.get().setUserId("1");
		save("bos_devportal_bizapp", "app", "number", "demo_app", "name", "Demo app", "type", "0", "bizcloud_id",
				"cloud", "svnpath", svnPath, "localpath", localPath);
		save("ide_pluginscript", "script", "txt_scriptnumber", "demo_script", "bizappid", "app", "classname",
				"demo_script", "txt_scriptcontext_tag", "edited locally");
		save("bos_formmeta", "page", "number", "demo_form", "bizappid", "app", "name", "Demo form", "type", "0");
		save("bos_devportal_unitrelform", "page", "form", "page", "bizunit", "unit", "bizapp", "app");
	}

	/**
	 * Saves the credentials in the session, as the login form does.
	 */
	public static void saveLogin(String svnPath, String sessionId, String userName, String passWord) {
		JSONObject userInfo = new JSONObject();
		userInfo.put("username", userName);
		userInfo.put("password", passWord);
		SessionDAOFactory.getSessionDAO(sessionId).setAttribute(AppUtils.getSessionKey(svnPath, sessionId),
				userInfo.toJSONString());
	}

	/**
	 * Confirms the operation on the sample record of the type, then answers Yes as the calling
	 * plugin's svnOperateCallBack does, with what the page cache holds.
	 */
	public static AbstractFormPlugin run(String key, String type, String sessionId) {
		AbstractFormPlugin plugin = new AbstractFormPlugin() {
		};
		SvnOperationUtil.svnConfirmOperate(type, type, key, sessionId, plugin);
		JSONObject svnInfo = JSONObject.parseObject(plugin.getPageCache().get("svninfo"));
		SvnOperationUtil.beforeSvnOperate(svnInfo.getString("svnoperatekey"), svnInfo.getString("svnoperateid"),
				svnInfo.getString("svnoperatetype"), svnInfo.getString("svnoperatesessionid"), false, plugin);
		return plugin;
	}

	private static void save(String entityName, String id, String... fieldsAndValues) {
		DynamicObject record = new DynamicObject(entityName);
		record.set("id", id);
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			record.set(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { record });
	}
}
