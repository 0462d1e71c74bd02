package kd.bos.devportal.common.hosting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;

/**
 * An app's SVN settings, and deletes on SVN. The settings are two fields of the app's
 * "bos_devportal_bizapp" record: svnpath, the app's repository URL, whose files lie under
 * "&lt;svnpath&gt;/metadata/", and localpath, the app's local working folder.
 */
public class SVNUtil {

	private static final String SVNPATH = "svnpath";
	private static final String ERROR = "ERROR";

	/**
	 * The app's svnpath and localpath; where the app has no svnpath, the message to show under
	 * ERROR.
	 */
	public static JSONObject getSVNMsgByAppId(String bizAppId) {
		DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp", "svnpath,localpath");
		JSONObject svnMsg = new JSONObject();
		if (StringUtils.isBlank(app.getString(SVNPATH))) {
			svnMsg.put(ERROR, ResManager.loadKDString("svn路径为空，请先到开发平台配置svn路径。", "SVNUtil_0",
					"bos-devportal-common"));
			return svnMsg;
		}
		svnMsg.put(SVNPATH, app.getString(SVNPATH));
		svnMsg.put("localpath", app.getString("localpath"));
		return svnMsg;
	}

	/**
	 * The same settings, looked up for a resource (script, page) of the app.
	 */
	public static JSONObject getSVNMsgByAppId(String bizAppId, String id) {
		return getSVNMsgByAppId(bizAppId);
	}

	/**
	 * "repository", an SVNRepository at svnMsg's svnpath, and "commitClient", an SVNCommitClient,
	 * both authenticated with svnMsg's username and stored password, which is decoded here.
	 */
	public static Map<String, Object> getRepositoryAndCommitClient(JSONObject svnMsg) {
		String svnPath = svnMsg.getString(SVNPATH);
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, svnMsg.getString("username"),
				Encrypters.decode(svnMsg.getString("password")));
		Map<String, Object> result = new HashMap<>();
		try {
			result.put("repository", clientManager.createRepository(SVNURL.parseURIEncoded(svnPath), true));
		} catch (SVNException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		result.put("commitClient", clientManager.getCommitClient());
		return result;
	}

	/**
	 * Deletes each form's "&lt;formnumber&gt;.dym" on SVN; see {@link #deleteFiles}.
	 */
	public static JSONObject deleteSVN(JSONObject svnMsg, JSONArray forms) {
		List<String> fileNames = new ArrayList<>();
		for (int i = 0; i < forms.size(); i++) {
			fileNames.add(forms.getJSONObject(i).getString("formnumber") + ".dym");
		}
		return deleteFiles(svnMsg, fileNames);
	}

	/**
	 * Deletes "&lt;svnpath&gt;/metadata/&lt;file name&gt;" of each file name in one commit whose
	 * message is svnMsg's annotation. On failure the SVN error's text is under ERROR.
	 */
	public static JSONObject deleteFiles(JSONObject svnMsg, List<String> fileNames) {
		JSONObject result = new JSONObject();
		try {
			SVNURL[] urls = new SVNURL[fileNames.size()];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = SVNURL.parseURIEncoded(
						String.format("%s/metadata/%s", svnMsg.getString(SVNPATH), fileNames.get(i)));
			}
			SVNCommitClient commitClient = (SVNCommitClient) getRepositoryAndCommitClient(svnMsg).get("commitClient");
			commitClient.doDelete(urls, svnMsg.getString("annotation"));
		} catch (SVNException e) {
			result.put(ERROR, e.getMessage());
		}
		return result;
	}
}
