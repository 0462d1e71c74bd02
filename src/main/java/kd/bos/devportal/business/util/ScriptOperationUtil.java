package kd.bos.devportal.business.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Script operations on SVN.
 */
public class ScriptOperationUtil {

	/**
	 * Deletes each script's "&lt;svnpath&gt;/metadata/&lt;txt_scriptnumber&gt;.ks" on SVN in one
	 * commit whose message is svnMsg's annotation. On failure the SVN error's text is under ERROR.
	 */
	public static JSONObject deleteScript(JSONObject svnMsg, JSONArray scriptIds) {
		List<String> fileNames = new ArrayList<>();
		for (int i = 0; i < scriptIds.size(); i++) {
			fileNames.add(BusinessDataServiceHelper.loadSingle(scriptIds.getString(i), "ide_pluginscript",
					"txt_scriptnumber").getString("txt_scriptnumber") + ".ks");
		}
		return SVNUtil.deleteFiles(svnMsg, fileNames);
	}
}
