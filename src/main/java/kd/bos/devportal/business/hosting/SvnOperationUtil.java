/*
 * Runs the developer portal's SVN actions on scripts, pages and app metadata, and reports results
 * through the calling form plugin's view. beforeSvnOperate is the gatekeeper: it resolves the app
 * and file name with getBizAppIdAndFileNameByType, finds credentials in the plugin's page cache or
 * the user's session, asks getSVNLockUser for the current lock owner, and only after those checks
 * pass calls svnOperate to dispatch by operation key. The password travels in encoded form, and
 * the revert, lock and unlock handlers decode it with Encrypters before talking to SVN. The page
 * cache carries state between the confirm box, the login form and the plugin's later callbacks.
 * Most handlers also push a timestamped line to the client console through the CONSOLE_KDEMARK
 * action.
 */
package kd.bos.devportal.business.hosting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.util.ScriptOperationUtil;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;

public class SvnOperationUtil {

	private static final Log logger = LogFactory.getLog(SvnOperationUtil.class);

	/**
	 * Type value for plugin scripts; compared case-insensitively wherever the type is tested.
	 */
	private static final String SCRIPT = "script";
	/**
	 * Resource project name passed to every ResManager.loadKDString lookup in this class.
	 */
	private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
	private static final String SVN_REVERT = "svnrevert";
	private static final String SVN_DELETE = "svndelete";
	private static final String SVN_LOCK = "svnlock";
	private static final String SVN_UNLOCK = "svnunlock";
	private static final String SVNCLEAN = "svnclean";
	private static final String BIZAPPID = "bizappid";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String NOFILE = "nofile";
	private static final String FILENAME = "filename";
	private static final String SVNPATH = "svnpath";
	/**
	 * Format for a metadata file's SVN URL: the item's SVN path, then a metadata folder, then the
	 * file name. For example, path "base" and file "f.dym" give "base/metadata/f.dym".
	 */
	private static String metadata = "%s/metadata/%s";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String MASTERID = "masterid";
	private static final String BIZAPP = "bizapp";
	private static final String BOS_FORMMETA = "bos_formmeta";
	private static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
	private static final String OUTPUT = "output";
	private static final String CONSOLE_KDEMARK = "CONSOLE_KDEMARK";
	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
	private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
	/**
	 * Substring searched for in SVN error text; together with FORBIDDEN it selects the
	 * wrong-credentials or no-write-permission message instead of showing the raw error.
	 */
	private static final String AUTHENTICATIONREQUIRED = "Authentication required";
	private static final String FORBIDDEN = "403 Forbidden";
	
	private static final String SVNOPERATIONUTIL_40 = "SvnOperationUtil_40"; //svn用户名密码错误或没有写权限，请检查后再试。

	/**
	 * Key under which SVNUtil and ScriptOperationUtil results carry an error text; a non-null
	 * value there means the call failed.
	 */
	private static final String ERROR = "ERROR";

	/**
	 * <h2>处理确认框 (解锁 锁定等)</h2>
	 */
	public static void svnConfirmOperate(String id, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
		// These four values go into the page cache as one JSON string under "svninfo", so the
		// handler of the confirm answer can tell which item, type, operation and session were
		// confirmed.
		JSONObject svnInfo = new JSONObject();
		svnInfo.put("svnoperateid", id);
		svnInfo.put("svnoperatetype", type);
		svnInfo.put("svnoperatekey", operateKey);
		svnInfo.put("svnoperatesessionid", sessionId);
		plugin.getPageCache().put("svninfo", svnInfo.toJSONString());
		String resourceMsg = null;
		// Only the script and page types get a localized noun; any other type leaves resourceMsg
		// null.
		if (SvnOperationUtil.SCRIPT.equalsIgnoreCase(type)) {
			resourceMsg = ResManager.loadKDString("脚本", "SvnOperationUtil_0", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		} else if ("page".equalsIgnoreCase(type)) {
			resourceMsg = ResManager.loadKDString("页面", "SvnOperationUtil_1", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		}
		// Keys other than the five handled below leave showMsg null.
		String showMsg = null;
		if (SvnOperationUtil.SVN_REVERT.equals(operateKey)) {
			showMsg = ResManager.loadKDString("确定要将", "SvnOperationUtil_2", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + resourceMsg
					+ ResManager.loadKDString("恢复到svn最新版本吗?", "SvnOperationUtil_3", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		} else if (SvnOperationUtil.SVN_DELETE.equals(operateKey)) {
			showMsg = ResManager.loadKDString("确定要删除svn上的", "SvnOperationUtil_4", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS)
					+ resourceMsg + ResManager.loadKDString("文件吗?", "SvnOperationUtil_5", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		} else if (SvnOperationUtil.SVN_LOCK.equals(operateKey)) {
			showMsg = ResManager.loadKDString("确定要锁定这个", "SvnOperationUtil_6", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + resourceMsg
					+ ResManager.loadKDString("吗?", "SvnOperationUtil_7", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		} else if (SvnOperationUtil.SVN_UNLOCK.equals(operateKey)) {
			showMsg = ResManager.loadKDString("确定要解锁这个", "SvnOperationUtil_8", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + resourceMsg
					+ ResManager.loadKDString("吗?", "SvnOperationUtil_7", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		} else if (SvnOperationUtil.SVNCLEAN.equals(operateKey)) {
			showMsg = ResManager.loadKDString("确定要清理svn工作区间吗?", "SvnOperationUtil_9", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		}
		// No SVN work happens here; the Yes/No answer comes back to the plugin through the
		// callback id "svnOperateCallBack".
		plugin.getView().showConfirm(showMsg, MessageBoxOptions.YesNo,
				new ConfirmCallBackListener("svnOperateCallBack"));
	}
	
	/**
	 * <h2>版本改变前方法，确认是否登录svn</h2>
	 */
	public static void beforeSvnOperate(String key, String id, String type, String sessionId, boolean isNeedSaveSvnMsg, AbstractFormPlugin plugin) {
		// The app id drives the SVN path lookup below; for the app type the id itself is the app
		// id.
		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		String svnPath = null;
		// App-level operations use the app's SVN path alone, while scripts and pages also pass the
		// item id to AppUtils.getSVNPathByAppId.
		if (StringUtils.equals("app", type)) {
			svnPath = AppUtils.getSVNPathByAppId(bizAppId);
		} else {
			svnPath = AppUtils.getSVNPathByAppId(bizAppId, id);
		}
		// Without a configured SVN path nothing can be checked, so the user is told to configure
		// one and the operation stops.
		if (svnPath == null) {
			plugin.getView().showMessage(ResManager.loadKDString("svn路径为空，请先到开发平台配置svn路径。", "SvnOperationUtil_10",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
			return;
		}
		// Credentials cached on this page take precedence over those stored in the session.
		String userName = plugin.getPageCache().get(SvnOperationUtil.USERNAME);
		String passWord = plugin.getPageCache().get(SvnOperationUtil.PASSWORD);
		boolean hasUserInfo = StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(passWord);
		// The literal "undefined" is treated like a blank session id, so with nothing cached the
		// login form opens straight away.
		if (!hasUserInfo && (StringUtils.isBlank(sessionId) || "undefined".equals(sessionId))) {
			showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
			return;
		}

		if (!hasUserInfo) {
			// The session holds the credentials as a JSON string under a key made by
			// AppUtils.getSessionKey from the SVN path and the session id.
			String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
			SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
			String userInfoString = sessionDao.getAttribute(sessionKey);
			// No stored entry for this path and session means the user has not logged in to this
			// repository yet.
			if (userInfoString == null) {
				showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
				return;
			}
			JSONObject userInfo = JSONObject.parseObject(userInfoString);
			userName = userInfo.getString(SvnOperationUtil.USERNAME);
			passWord = userInfo.getString(SvnOperationUtil.PASSWORD);
		}
		// Checked again because the session JSON can lack either field or hold blank values.
		hasUserInfo = StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(passWord);
		
		if (!hasUserInfo) {
			showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
			return;
		}

		// The result has four meanings: "error_username" when the repository root cannot be read
		// with these credentials, "nofile" when the file is absent on SVN, the lock owner's name
		// when locked, and null when the file exists unlocked.
		String lockUser = getSVNLockUser(id, type, userName, passWord);
		if (lockUser != null) {
			// A failed credential probe is treated like missing credentials, so the user is asked
			// to log in again.
			if ("error_username".equals(lockUser)) {
				showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
				return;
			}
			String showMessage = getOperateMsgByKey(key);
			// A file missing on SVN blocks every operation except svndiff and checkin, which go on
			// to svnOperate.
			if (SvnOperationUtil.NOFILE.equals(lockUser) && !"svndiff".equals(key) && !"checkin".equals(key)) {
				plugin.getView().showMessage(ResManager.loadKDString("svn上没有资源，无法", "SvnOperationUtil_11",
						SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + showMessage + "!");
				return;
			}
			if (!SvnOperationUtil.NOFILE.equals(lockUser)) {
				// Locking a file the caller already holds is refused as pointless.
				if (SvnOperationUtil.SVN_LOCK.equals(key) && lockUser.equals(userName)) {
					plugin.getView().showMessage(ResManager.loadKDString("资源已经锁定，无需再次锁定。", "SvnOperationUtil_12",
							SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
					return;
				}
				// Delete is refused whenever any lock exists, even the caller's own; lock reaches
				// this point only when another user holds the lock.
				if (SvnOperationUtil.SVN_DELETE.equals(key) || SvnOperationUtil.SVN_LOCK.equals(key)) {
					plugin.getView()
							.showMessage(
									ResManager.loadKDString("资源已被", "SvnOperationUtil_13",
											SvnOperationUtil.BOS_DEVPORTAL_BUSINESS)
											+ lockUser
											+ ResManager.loadKDString("锁定，无法", "SvnOperationUtil_14",
													SvnOperationUtil.BOS_DEVPORTAL_BUSINESS)
											+ showMessage
											+ ResManager.loadKDString("，请优先解锁。", "SvnOperationUtil_15",
													SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
					return;
				} else if (SvnOperationUtil.SVN_UNLOCK.equals(key) && !lockUser.equals(userName)) {
					plugin.getView()
							.showMessage(
									ResManager.loadKDString("资源已被", "SvnOperationUtil_13",
											SvnOperationUtil.BOS_DEVPORTAL_BUSINESS)
											+ lockUser
											+ ResManager.loadKDString("锁定，无法", "SvnOperationUtil_14",
													SvnOperationUtil.BOS_DEVPORTAL_BUSINESS)
											+ showMessage
											+ ResManager.loadKDString("，请优先解锁。", "SvnOperationUtil_15",
													SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
					return;
				}
			}
		} else if (SvnOperationUtil.SVN_UNLOCK.equals(key)) {
			plugin.getView().showMessage(
					ResManager.loadKDString("资源没有锁定，无需解锁。", "SvnOperationUtil_16",
							SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
			return;
		}
		// Every check passed, so the operation runs with the resolved credentials; the password is
		// still in its encoded form here.
		svnOperate(key, id, type, userName, passWord, isNeedSaveSvnMsg, plugin, sessionId);
	}

	/**
	 * Maps an operation key to the localized verb used inside the refusal messages of
	 * beforeSvnOperate. Keys not listed, such as checkin, svndiff or svnmove, give null.
	 */
	public static String getOperateMsgByKey(String operateKey) {
		String operateMsg = null;
		switch (operateKey) {
		case "svnrevert":
			operateMsg = ResManager.loadKDString("更新", "SvnOperationUtil_17",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			break;
		case "svndelete":
			operateMsg = ResManager.loadKDString("删除", "SvnOperationUtil_18",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			break;
		case "svnlock":
			operateMsg = ResManager.loadKDString("锁定", "SvnOperationUtil_19",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			break;
		case "svnunlock":
			operateMsg = ResManager.loadKDString("解锁", "SvnOperationUtil_20",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			break;
		case "svnclean":
			operateMsg = ResManager.loadKDString("清理", "SvnOperationUtil_21",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			break;
		case "svnlog":
			operateMsg = ResManager.loadKDString("查看日志", "SvnOperationUtil_22",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			break;
		default:break;
		}
		return operateMsg;
	}

	private static void showSvnLoginPage(String key, String id, String type, AbstractFormPlugin plugin, String bizAppId,
			String oldSessionId) {
		// A fresh random id is stored as "svnmsg" and the previous session id is kept as
		// "old_svnmsg", so the login callback can tell the new login apart from the old session.
		String svnMsg = UUID.randomUUID().toString();
		plugin.getPageCache().put("old_svnmsg", oldSessionId);
		plugin.getPageCache().put("svnmsg", svnMsg);
		// The modal login form receives the app id and the pending operation's key, id and type,
		// so that "svnlogincallback" can resume the operation after login.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam(SvnOperationUtil.BIZAPPID, bizAppId);
		parameter.setFormId("bos_devp_svnlogin");
		parameter.setCaption(ResManager.loadKDString("登录SVN", "SvnOperationUtil_23",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		parameter.setCloseCallBack(new CloseCallBack(plugin, "svnlogincallback"));
		parameter.setCustomParam("svnoperate", true);
		parameter.setCustomParam("svnoperatekey", key);
		parameter.setCustomParam("svnoperateid", id);
		parameter.setCustomParam("svnoperatetype", type);
		plugin.getView().showForm(parameter);
	}

	/**
	 * Returns a lock status code rather than only a user name; beforeSvnOperate interprets
	 * "error_username", "nofile", null and owner names differently.
	 */
	public static String getSVNLockUser(String id, String type, String userName, String passWord) {

		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		String fileName = result.getString(SvnOperationUtil.FILENAME);
		JSONObject svnMsg = null;
		if (StringUtils.equals("app", type)) {
			svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
		} else {
			svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		}
		// The SVN settings object is extended with the caller's credentials so that
		// SVNUtil.getRepositoryAndCommitClient connects as that user.
		svnMsg.put(SvnOperationUtil.USERNAME, userName);
		svnMsg.put(SvnOperationUtil.PASSWORD, passWord);
		String svnPath = svnMsg.getString(SvnOperationUtil.SVNPATH);
		// The file checked is the item's metadata file, for example "base/metadata/s1.ks" for a
		// script numbered s1 when the SVN path is "base".
		String svnFilePath = String.format(SvnOperationUtil.metadata, svnPath, fileName);

		// 用户名和密码验证
		Map<String, Object> commitClient = SVNUtil.getRepositoryAndCommitClient(svnMsg);
		SVNRepository repository = (SVNRepository) commitClient.get("repository");
		String root = null;
		// Reading the repository root serves as the credential test; root stays null only when
		// this call throws, and then the caller is sent back to login.
		try {
			root = String.valueOf(repository.getRepositoryRoot(true));
		} catch (SVNException e) {
			SvnOperationUtil.logger.error(e.getMessage());
		}
		if (root == null) {
			return "error_username";
		}

		// The settings object above received the password as passed in; the existence and lock
		// checks below use the decoded form, and if decoding throws, the original string is kept.
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			SvnOperationUtil.logger.error(e.getMessage());
		}

		// 判断文件是否存在
		boolean fileIsExist = SvnOperationUtil.isExitsFile(svnFilePath, userName, passWord);
		// An unreachable or missing file both end here, because isExitsFile returns false on any
		// exception.
		if (!fileIsExist) {
			return SvnOperationUtil.NOFILE;
		}

		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
		SVNURL svnurl = null;
		try {
			svnurl = SVNURL.parseURIEncoded(svnFilePath);
		} catch (SVNException e) {
			SvnOperationUtil.logger.error(e.getMessage());
		}
		// Stays null when there is no info or no lock, which the caller reads as "exists and
		// unlocked".
		String lockUser = null;
		SVNInfo doInfo = SVNCommonUtil.doInfo(clientManager, svnurl);
		if (doInfo != null && doInfo.getLock() != null) {
			lockUser = doInfo.getLock().getOwner();
		}
		return lockUser;
	}

	/**
	 * Parses the path and asks SVNCommonUtil.isURLExist; any exception, including a malformed URL,
	 * is logged and answered with false.
	 */
	public static boolean isExitsFile(String svnFile, String userName, String password) {
		try {
			SVNURL svnUrl = SVNURL.parseURIEncoded(svnFile);
			return SVNCommonUtil.isURLExist(svnUrl, userName, password);
		} catch (Exception e) {
			SvnOperationUtil.logger.error("SvnOperationUtil : file does not exits");
			return false;
		}
	}

	/**
	 * <h2>svn操作</h2>
	 */
	public static void svnOperate(String key, String id, String type, String userName, String passWord,
			Boolean isNeedSaveSvnMsg, AbstractFormPlugin plugin, String sessionId) {
		// When asked, the session id is sent to the client under the SAVE_JSESSION_ID action so
		// later requests can reuse the stored SVN login.
		if (isNeedSaveSvnMsg) {
			JSONObject saveSvnMsg = new JSONObject();
			saveSvnMsg.put("svnmsg", sessionId);
			plugin.getView().getService(IClientViewProxy.class).addAction("SAVE_JSESSION_ID",
					saveSvnMsg);
		}
		// Dispatches on the operation key; an unknown key does nothing. Only the log, revert,
		// delete, lock and unlock handlers receive the credentials.
		switch (key) {
		case "checkin":
			SvnOperationUtil.checkIn(id, type, plugin);
			break;
		case "svndiff":
			SvnOperationUtil.svnDiff(id, type, plugin);
			break;
		case "svnlog":
			SvnOperationUtil.svnLog(id, type, userName, passWord, plugin, sessionId);
			break;
		case "svnrevert":
			SvnOperationUtil.svnRevert(id, type, userName, passWord, plugin);
			break;
		case "svndelete":
			SvnOperationUtil.svnDelete(id, type, userName, passWord, plugin);
			break;
		case "svnmove":
			SvnOperationUtil.svnMove(id, type, plugin);
			break;
		case "svnlock":
			SvnOperationUtil.svnLock(id, type, userName, passWord, plugin);
			break;
		case "svnunlock":
			SvnOperationUtil.svnUnlock(id, type, userName, passWord, plugin);
			break;
		case "svnclean":
			SvnOperationUtil.svnCleanUp(id, type, plugin);
			break;
		default:break;
		}
	}

	/**
	 * Only shows a placeholder message; no check-in is performed.
	 */
	public static void checkIn(String id, String type, AbstractFormPlugin plugin) {
		plugin.getView().showMessage(
				ResManager.loadKDString("开发中。。。。", "SvnOperationUtil_24",
						SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
	}

	/**
	 * Opens a modal diff form comparing the local version with the SVN head for the resolved file.
	 */
	public static void svnDiff(String id, String type, AbstractFormPlugin plugin) {
		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		String fileNumber = result.getString(FILENAME);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		// A non-blank ERROR entry in the SVN settings means they could not be resolved, so that
		// text is shown and no form opens.
		if (StringUtils.isNotBlank(svnMsg.get("ERROR"))) {
			plugin.getView().showMessage(svnMsg.get("ERROR").toString());
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svndiff");
		parameter.setPageId(UUID.randomUUID().toString());
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("type", type);
		parameter.setCustomParam("id", id);
		// Page file names end in ".dym", so four characters are cut for the caption, for example
		// "abc.dym" becomes "abc"; script names keep their ".ks".
		if ("page".equals(type)) {
			fileNumber = fileNumber.substring(0, fileNumber.length() - 4);
		}
		parameter.setCaption(ResManager.loadKDString("svn差异比较(", "SvnOperationUtil_25",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + fileNumber + ")");
		parameter.setCustomParam(SVNPATH, svnMsg.getString(SvnOperationUtil.SVNPATH));
		// "locale" and "head" tell the diff form which two versions to compare.
		parameter.setCustomParam("oldversion", "locale");
		parameter.setCustomParam("newversion", "head");
		OpenStyle style = new OpenStyle();
		StyleCss cssStyle = new StyleCss();
		// The diff form opens at a fixed 1200 by 760 size.
		cssStyle.setHeight("760");
		cssStyle.setWidth("1200");
		style.setInlineStyleCss(cssStyle);
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);
		plugin.getView().showForm(parameter);
	}

	public static void svnLog(String id, String type, String userName, String passWord, AbstractFormPlugin plugin,
			String sessionId) {
		// Scripts and cards share one log form while pages use their own; any other type opens
		// nothing.
		if (SvnOperationUtil.SCRIPT.equalsIgnoreCase(type)) {
			showSvnLog(id, type, userName, passWord, "bos_devp_svnlog", plugin, sessionId);
		} else if ("page".equalsIgnoreCase(type)) {
			showSvnLog(id, type, userName, passWord, "bos_devp_pagesvnlog", plugin, sessionId);
		} else if ("card".equalsIgnoreCase(type)) {
			showSvnLog(id, type, userName, passWord, "bos_devp_svnlog", plugin, sessionId);
		}
	}

	/**
	 * Opens the chosen log form with the file's SVN path, the caller's credentials and session id,
	 * and reports its closing through "svnlogcallback".
	 */
	private static void showSvnLog(String id, String type, String userName, String passWord, String svnLogFormId,
			AbstractFormPlugin plugin, String sessionId) {
		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		String fileNumber = result.getString(FILENAME);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		// An error from the settings lookup is shown in place of the log form.
		if (StringUtils.isNotBlank(svnMsg.get("ERROR"))) {
			plugin.getView().showMessage(svnMsg.get("ERROR").toString());
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(svnLogFormId);
		parameter.setCaption(ResManager.loadKDString("svn日志(", "SvnOperationUtil_26",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + fileNumber + ")");
		parameter.setCustomParam("type", type);
		parameter.setCustomParam("id", id);
		parameter.setCustomParam(SVNPATH, svnMsg.get(SvnOperationUtil.SVNPATH).toString());
		parameter.setCustomParam(SvnOperationUtil.USERNAME, userName);
		parameter.setCustomParam(SvnOperationUtil.PASSWORD, passWord);
		parameter.setCustomParam("sessionid", sessionId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "svnlogcallback"));
		plugin.getView().showForm(parameter);
	}

	/**
	 * Decodes the password once before dispatch; if decoding throws, the handlers get the string
	 * as passed in.
	 */
	public static void svnRevert(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			SvnOperationUtil.logger.error(e.getMessage());
		}
		if (SvnOperationUtil.SCRIPT.equalsIgnoreCase(type)) {
			SvnOperationUtil.svnRevertScript(id, userName, passWord, plugin);
		} else if ("page".equalsIgnoreCase(type)) {
			SvnOperationUtil.svnRevertPage(id, userName, passWord, plugin);
		} else if ("app".equalsIgnoreCase(type)) {
			SvnOperationUtil.svnRevertAppMetadata(id, userName, passWord, plugin);
		}
	}

	// 应用属性 svn 复原
	private static void svnRevertAppMetadata(String bizAppId, String userName, String passWord,
			AbstractFormPlugin plugin) {
		// Loaded from cache only to read the business cloud id, which deployAppMetadata needs for
		// every file.
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
		String bizCloudId = obj.getString("bizcloud_id");
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
		String svnPath = svnMsg.getString(SVNPATH);
		// Each deploy file of the app is fetched from its SVN metadata path and deployed in turn.
		List<DeployFile> list = MetadataDao.getAppDeployFile(bizAppId);
		ILocaleString name = null;
		boolean restored = false;
		// name is set when the deploy list has entries. The success notification below needs that
		// and at least one file restored from SVN.
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String fileName = list.get(i).getFileName();
				String svnFilePath = String.format(SvnOperationUtil.metadata, svnPath, fileName);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
				try {
					// A file that cannot be fetched is logged and skipped, so the remaining files
					// are still restored.
					SVNCommonUtil.doGetFileContent(clientManager, null, svnFilePath, output);
				} catch (Exception e) {
					SvnOperationUtil.logger.error(e.getMessage());
					continue;
				}
				byte[] byteArr = output.toByteArray();
				// 获得实体内容
				String svnFilecontent = new String(byteArr, StandardCharsets.UTF_8);
				// The fetched bytes are decoded as UTF-8 and deployed as app metadata under the
				// business cloud.
				MetadataDao.deployAppMetadata(svnFilecontent, bizCloudId);
				restored = true;
			}
			// Reloaded with type, name and masterid so the name feeds the result check and the
			// type decides which id to rebuild.
			DynamicObject appObj = BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZAPP,
					"id,type,name,masterid");
			name = appObj.getLocaleString("name");
			// For type "2" with a non-blank master id, the runtime rebuild targets the master id
			// read from the cached object instead of the app's own id.
			if (appObj.getString("type").equals("2") && StringUtils.isNotBlank(appObj.getString(MASTERID))) {
				bizAppId = obj.getString(MASTERID);
			}
			// Rebuilds the app's runtime metadata once, after all files are deployed.
			MetadataDao.rebuildRuntimeAppMetaById(bizAppId);
		}
		if (name != null && restored) {
			plugin.getView().showSuccessNotification(ResManager.loadKDString("已成功将应用信息（菜单、功能分组）恢复到svn最新版本!",
					"SvnOperationUtil_27", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		} else {
			plugin.getView().showErrorNotification(ResManager.loadKDString("应用信息（菜单、功能分组）恢复到svn最新版本失败!",
					"SvnOperationUtil_28", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		}
	}

	// 页面svn复原
	private static void svnRevertPage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
		// The form's unit and app come from the unit-to-form relation table, and both are needed
		// to deploy the page metadata.
		QFilter qFormId = new QFilter("form", "=", formId);
		DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit,bizapp",
				new QFilter[] { qFormId });
		String bizUnitId = pageRelInfo.getString("bizunit");
		String bizAppId = pageRelInfo.getString(BIZAPP);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
		String svnPath = svnMsg.getString(SVNPATH);
		// Every deploy file of the form is fetched from SVN; a failed fetch is logged and the loop
		// moves on.
		List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
		ILocaleString name = null;
		boolean restored = false;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {

				String fileName = list.get(i).getFileName();
				String svnFilePath = String.format(SvnOperationUtil.metadata, svnPath, fileName);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
				try {
					SVNCommonUtil.doGetFileContent(clientManager, null, svnFilePath, output);
				} catch (Exception e) {
					SvnOperationUtil.logger.error(e.getMessage());
					continue;
				}
				byte[] byteArr = output.toByteArray();
				// 获得实体内容
				String svnFilecontent = new String(byteArr, StandardCharsets.UTF_8);
				// Each fetched file is deployed under the form's business unit and app.
				MetadataDao.deployMetadata(svnFilecontent, bizUnitId, bizAppId);
				restored = true;
			}
			// For type "2" forms with a master id, the runtime rebuild below uses the master
			// form's id.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, "id,type,name,masterid");
			name = obj.getLocaleString("name");
			if (obj.getString("type").equals("2") && StringUtils.isNotBlank(obj.getString(MASTERID))) {
				formId = obj.getString(MASTERID);
			}
			MetadataDao.rebuildRuntimeMetaById(formId);
		}
		String consoleString = null;
		// Success needs both a non-empty deploy list and at least one file actually restored;
		// otherwise the failure notification is shown.
		if (name != null && restored) {
			plugin.getView().showSuccessNotification(ResManager.loadKDString("已成功将页面恢复到svn最新版本!",
					"SvnOperationUtil_29", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
			consoleString = ResManager.loadKDString("成功将页面【", "SvnOperationUtil_30",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS)
					+ name.getLocaleValue()
					+ ResManager.loadKDString("】恢复到svn最新版本", "SvnOperationUtil_31",
							SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		} else {
			plugin.getView().showErrorNotification(
					ResManager.loadKDString("页面恢复到svn最新版本失败!", "SvnOperationUtil_32",
							SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
			consoleString = ResManager.loadKDString("页面恢复到svn最新版本失败", "SvnOperationUtil_33",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		}
		// A console line is written for success and failure alike.
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		consoleData.put(OUTPUT, consoleString);
		plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK, consoleData);
	}

	// 脚本svn复原
	private static void svnRevertScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {

		// Loads the script record, which supplies the script number for the file name and the app
		// id for the SVN settings.
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT);
		String scriptNumber = scriptInfo.getString(TXT_SCRIPTNUMBER);
		String bizAppId = scriptInfo.getString(BIZAPPID);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		String svnPath = svnMsg.getString(SVNPATH);
		// Script files live at the item's SVN path under metadata as the script number plus ".ks".
		String svnFilePath = String.format("%s/metadata/%s.ks", svnPath, scriptNumber);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
		// Unlike the page and app reverts, there is no try around the fetch here. A failed
		// download propagates to the caller instead of being logged and skipped.
		SVNCommonUtil.doGetFileContent(clientManager, null, svnFilePath, output);
		byte[] byteArr = output.toByteArray();
		// 获得实体内容
		String svnFilecontent = new String(byteArr, StandardCharsets.UTF_8);

		// The SVN file holds a serialized DeployScript, which is rebuilt with DeployScript's
		// binder.
		DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
		serializer.setColloctionIgnorePKValue(true);
		DeployScript deployNew = (DeployScript) serializer.deserializeFromString(svnFilecontent, null);
		List<DynamicObject> dynamicObjects = deployNew.getScripts();
		// Only the first script's "context" value is copied into the record's script text; the
		// list must hold at least one entry.
		scriptInfo.set("txt_scriptcontext_tag", dynamicObjects.get(0).get("context"));
		scriptInfo.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		// Formatting to seconds and parsing back drops milliseconds, so a time of 10:15:30.789 is
		// stored as 10:15:30.
		scriptInfo.set("modifydate", Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
		SaveServiceHelper.save(new DynamicObject[] { scriptInfo });
		// After saving, the distributed cache entry keyed by the script's class name is removed.
		MetaCacheUtils.removeDistributeCache(new String[] { scriptInfo.getString("classname") });
		plugin.getView().showMessage(ResManager.loadKDString("已成功将脚本恢复到svn最新版本!",
				"SvnOperationUtil_34", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		consoleData.put(OUTPUT, ResManager.loadKDString("成功将脚本【", "SvnOperationUtil_35",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + scriptNumber
				+ ResManager.loadKDString(".ks】恢复到svn最新版本", "SvnOperationUtil_36",
						SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK, consoleData);
	}

	/**
	 * Unlike revert, lock and unlock, this does not decode the password before passing it on;
	 * types other than script and page do nothing.
	 */
	public static void svnDelete(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {
		if (SvnOperationUtil.SCRIPT.equalsIgnoreCase(type)) {
			SvnOperationUtil.svnDeleteScript(id, userName, passWord, plugin);
		} else if ("page".equalsIgnoreCase(type)) {
			SvnOperationUtil.svnDeletePage(id, userName, passWord, plugin);
		}
	}

	/**
	 * Deletes the page's file on SVN by handing SVNUtil.deleteSVN the credentials, a commit
	 * comment and a one-element list of form id and number.
	 */
	private static void svnDeletePage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		String formNumber = MetadataDao.getNumberById(formId);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
		svnMsg.put(USERNAME, userName);
		svnMsg.put(PASSWORD, passWord);
		svnMsg.put("annotation", ResManager.loadKDString("svn 操作-删除", "SvnOperationUtil_37",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		JSONArray forms = new JSONArray();
		JSONObject form = new JSONObject();
		form.put("formid", formId);
		form.put("formnumber", formNumber);
		forms.add(form);
		JSONObject checkInMsg = SVNUtil.deleteSVN(svnMsg, forms);

		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));

		String consoleString = "";

		// The error text is classified by substring: "Locked" means another user holds a lock, the
		// authentication or 403 markers mean bad credentials or no write permission, and anything
		// else is reported as the file not existing.
		if (checkInMsg.get("ERROR") != null) {

			if ((checkInMsg.get("ERROR") != null)
					&& (checkInMsg.get("ERROR").toString().indexOf("Locked") != -1)) {
				plugin.getView().showMessage(ResManager.loadKDString("svn上页面元数据被锁定，无法删除，请找锁定人先解锁。",
						"SvnOperationUtil_38", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
				
				consoleString = ResManager.loadKDString("svn删除失败,原因:svn上页面元数据被锁定，无法删除，请找锁定人先解锁",
						"SvnOperationUtil_39", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			} else if ((checkInMsg.get("ERROR") != null)
					&& ((checkInMsg.get("ERROR").toString().indexOf(AUTHENTICATIONREQUIRED) != -1)
							|| (checkInMsg.get("ERROR").toString().indexOf(FORBIDDEN) != -1))) {
				plugin.getView().showMessage(ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_40", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
				
				consoleString = ResManager.loadKDString("svn删除失败,原因:svn用户名密码错误或没有写权限，请检查后再试",
						"SvnOperationUtil_41", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(ResManager.loadKDString("svn上页面元数据不存在，无法删除。",
						"SvnOperationUtil_42", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
				
				consoleString = ResManager.loadKDString("svn删除失败,原因:svn上页面元数据不存在，无法删除",
						"SvnOperationUtil_43", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			}
		} else {
			plugin.getView().showMessage(ResManager.loadKDString("已成功删除svn上的页面文件。", "SvnOperationUtil_44",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
			consoleString = ResManager.loadKDString("成功删除svn上的页面文件", "SvnOperationUtil_45",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		}
		consoleData.put(OUTPUT, consoleString);
		plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK, consoleData);
	}

	/**
	 * Deletes the script on SVN through ScriptOperationUtil.deleteScript with a one-element list
	 * of script ids and the same commit comment as the page delete.
	 */
	private static void svnDeleteScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {

		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT);
		String bizAppId = scriptInfo.getString(BIZAPPID);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		svnMsg.put(USERNAME, userName);
		svnMsg.put(PASSWORD, passWord);
		svnMsg.put("annotation", ResManager.loadKDString("svn 操作-删除", "SvnOperationUtil_37",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		JSONArray scriptIds = new JSONArray();
		scriptIds.add(id);
		JSONObject checkInMsg = ScriptOperationUtil.deleteScript(svnMsg, scriptIds);

		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));

		String consoleString = "";
		// Classified like the page delete, except that an unrecognized error is shown with its raw
		// text rather than as a missing file.
		if (checkInMsg.get(ERROR) != null) {
			if ((checkInMsg.get("ERROR") != null)
					&& (checkInMsg.get("ERROR").toString().indexOf("Locked") != -1)) {
				plugin.getView().showMessage(ResManager.loadKDString("svn上页面元数据被锁定，无法删除，请找锁定人先解锁。",
						"SvnOperationUtil_38", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
				
				consoleString = ResManager.loadKDString("svn删除失败,原因:svn上页面元数据被锁定，无法删除，请找锁定人先解锁",
						"SvnOperationUtil_39", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			} else if ((checkInMsg.get("ERROR") != null)
					&& ((checkInMsg.get("ERROR").toString().indexOf(AUTHENTICATIONREQUIRED) != -1)
							|| (checkInMsg.get("ERROR").toString().indexOf(FORBIDDEN) != -1))) {
				plugin.getView().showMessage(ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_40", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
				
				consoleString = ResManager.loadKDString("svn删除失败,原因:svn用户名密码错误或没有写权限，请检查后再试",
						"SvnOperationUtil_41", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(ResManager.loadKDString("删除失败：", "SvnOperationUtil_46",
						SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + checkInMsg.get(SvnOperationUtil.ERROR));
				
				consoleString = ResManager.loadKDString("svn删除失败,原因:", "SvnOperationUtil_47",
						SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + checkInMsg.get(SvnOperationUtil.ERROR);
			}
		} else {
			plugin.getView().showMessage(ResManager.loadKDString("已成功删除svn上的脚本文件!",
					"SvnOperationUtil_48", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
			consoleString = ResManager.loadKDString("成功删除svn上的脚本文件", "SvnOperationUtil_49",
					SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
		}
		consoleData.put(OUTPUT, consoleString);
		plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK, consoleData);
	}

	/**
	 * Only shows a placeholder message; nothing is moved.
	 */
	public static void svnMove(String id, String type, AbstractFormPlugin plugin) {

		plugin.getView().showMessage(ResManager.loadKDString("开发中。。。", "SvnOperationUtil_50",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
	}

	/**
	 * Decodes the password, keeping the original on failure, then dispatches; only script and page
	 * types are handled.
	 */
	public static void svnLock(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			SvnOperationUtil.logger.error(e.getMessage());
		}
		if (SvnOperationUtil.SCRIPT.equalsIgnoreCase(type)) {
			SvnOperationUtil.svnLockScript(id, userName, passWord, plugin);
		} else if ("page".equalsIgnoreCase(type)) {
			SvnOperationUtil.svnLockPage(id, userName, passWord, plugin);
		}

	}

	/**
	 * Locks every deploy file of the form in one lockSvn call.
	 */
	private static void svnLockPage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
		String svnPath = svnMsg.getString(SVNPATH);
		List<DeployFile> list = MetadataDao.getFormDeployFile(formId);

		// One slot per deploy file; a path that fails to parse is logged and leaves its slot null.
		SVNURL[] lockUrls = new SVNURL[list.size()];

		for (int i = 0; i < list.size(); i++) {
			String fileName = list.get(i).getFileName();
			String svnFilePath = String.format(SvnOperationUtil.metadata, svnPath, fileName);
			try {
				lockUrls[i] = SVNURL.parseURIEncoded(svnFilePath);
			} catch (SVNException e) {
				SvnOperationUtil.logger.error(e);
			}
		}

		// Authentication uses the item's SVN path rather than an individual file URL.
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);

		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));

		String consoleString = "";
		try {
			SVNCommonUtil.lockSvn(clientManager, lockUrls, true, ResManager.loadKDString("svn 操作-锁定",
					"SvnOperationUtil_51", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		} catch (Exception e) {
			// Authentication-required and 403 errors get the credentials message; any other error
			// text is shown as it is.
			if (e.getMessage() != null && ((e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1)
					|| e.getMessage().indexOf(FORBIDDEN) != -1)) {
				plugin.getView().showMessage(ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_40", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
				
				consoleString = ResManager.loadKDString("svn锁定失败,原因:svn用户名密码错误或没有写权限，请检查后再试",
						"SvnOperationUtil_52", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(e.getMessage());
				
				consoleString = ResManager.loadKDString("svn锁定失败,原因:", "SvnOperationUtil_53",
						SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + e.getMessage();
			}
			consoleData.put(OUTPUT, consoleString);
			plugin.getView().getService(IClientViewProxy.class)
					.addAction(CONSOLE_KDEMARK, consoleData);
			// Returning here keeps the success message and console line from being written after a
			// failure.
			return;
		}
		plugin.getView().showMessage(ResManager.loadKDString("已成功锁定该页面!", "SvnOperationUtil_54",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		// The form name is read only for the success console line.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, "name");
		ILocaleString name = obj.getLocaleString("name");
		consoleString = ResManager.loadKDString("成功锁定页面【", "SvnOperationUtil_55",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + name.getLocaleValue() + "】";
		consoleData.put(OUTPUT, consoleString);
		plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK, consoleData);
	}

	private static void svnLockScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
		// Loaded from cache for the script number and app id; the single URL to lock is the
		// script's ".ks" file.
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT);
		String scriptNumber = scriptInfo.getString(TXT_SCRIPTNUMBER);
		String fileName = String.format("%s.ks", scriptNumber);
		String bizAppId = scriptInfo.getString(BIZAPPID);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		String svnPath = svnMsg.getString(SVNPATH);
		SVNURL[] lockUrls = new SVNURL[1];
		String svnFilePath = String.format(SvnOperationUtil.metadata, svnPath, fileName);
		try {
			lockUrls[0] = SVNURL.parseURIEncoded(svnFilePath);
		} catch (SVNException e) {
			SvnOperationUtil.logger.error(e);
		}
		// As with the page lock, authentication uses the item's SVN path.
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		String consoleString = "";
		try {
			SVNCommonUtil.lockSvn(clientManager, lockUrls, true, ResManager.loadKDString("svn 操作-锁定",
					"SvnOperationUtil_51", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		} catch (Exception e) {
			// Error handling matches svnLockPage.
			if (e.getMessage() != null && ((e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1)
					|| e.getMessage().indexOf(FORBIDDEN) != -1)) {
				plugin.getView().showMessage(ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_40", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
				
				consoleString = ResManager.loadKDString("svn锁定失败,原因:svn用户名密码错误或没有写权限，请检查后再试",
						"SvnOperationUtil_52", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(e.getMessage());

				consoleString = ResManager.loadKDString("svn锁定失败,原因:", "SvnOperationUtil_53",
						SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + e.getMessage();
			}
			consoleData.put(OUTPUT, consoleString);
			plugin.getView().getService(IClientViewProxy.class)
					.addAction(CONSOLE_KDEMARK, consoleData);
			return;
		}
		plugin.getView().showMessage(ResManager.loadKDString("已成功锁定该脚本!", "SvnOperationUtil_56",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		
		consoleString = ResManager.loadKDString("成功锁定脚本【", "SvnOperationUtil_57",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + fileName + "】";
		consoleData.put(OUTPUT, consoleString);
		plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK, consoleData);
	}

	/**
	 * Decodes the password, keeping the original on failure, then dispatches; only script and page
	 * types are handled.
	 */
	public static void svnUnlock(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			SvnOperationUtil.logger.error(e.getMessage());
		}
		if (SvnOperationUtil.SCRIPT.equalsIgnoreCase(type)) {
			SvnOperationUtil.svnUnlockScript(id, userName, passWord, plugin);
		} else if ("page".equalsIgnoreCase(type)) {
			SvnOperationUtil.svnUnlockPage(id, userName, passWord, plugin);
		}
	}

	/**
	 * Unlocks those deploy files of the form that exist on SVN, in one doUnLock call.
	 */
	private static void svnUnlockPage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
		String svnPath = svnMsg.getString(SVNPATH);
		List<DeployFile> list = MetadataDao.getFormDeployFile(formId);

		// Only URLs that exist on SVN are collected here, so absent files are left out of the
		// unlock request.
		JSONArray lockUrls = new JSONArray();

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String fileName = list.get(i).getFileName();
				String svnFilePath = String.format(SvnOperationUtil.metadata, svnPath, fileName);
				SVNURL url = null;
				try {
					url = SVNURL.parseURIEncoded(svnFilePath);
				} catch (SVNException e1) {
					SvnOperationUtil.logger.error(e1);
				}
				if (SVNCommonUtil.isURLExist(url, userName, passWord)) {
					lockUrls.add(url);
				}
			}
		}
		// Copies the collected URLs into the array doUnLock takes; for example, three deploy files
		// of which two exist give an array of length 2.
		SVNURL[] fileUrls = new SVNURL[lockUrls.size()];
		for (int i = 0; i < lockUrls.size(); i++) {
			fileUrls[i] = (SVNURL) lockUrls.get(i);
		}

		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);

		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));

		String consoleString = "";

		try {
			SVNCommonUtil.doUnLock(clientManager, fileUrls, true);
		} catch (Exception e) {
			// Only the authentication-required marker selects the credentials message here; a 403
			// error falls through to the raw message, unlike the lock handlers.
			if (e.getMessage() != null && (e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1)) {
				plugin.getView().showMessage(ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_40", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));

				consoleString = ResManager.loadKDString("svn解锁失败,原因:svn用户名密码错误或没有写权限，请检查后再试",
						"SvnOperationUtil_58", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			} else {

				plugin.getView().showMessage(e.getMessage());

				consoleString = ResManager.loadKDString("svn解锁失败,原因:", "SvnOperationUtil_59",
						SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + e.getMessage();
			}
			consoleData.put(OUTPUT, consoleString);
			plugin.getView().getService(IClientViewProxy.class)
					.addAction(CONSOLE_KDEMARK, consoleData);
			// Returning keeps the success message from appearing after a failed unlock.
			return;
		}
		plugin.getView().showMessage(ResManager.loadKDString("已成功解锁该页面!", "SvnOperationUtil_60",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, "name");
		ILocaleString name = obj.getLocaleString("name");
		consoleString = ResManager.loadKDString("成功解锁页面【", "SvnOperationUtil_61",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + name.getLocaleValue() + "】";
		consoleData.put(OUTPUT, consoleString);
		plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK, consoleData);
	}

	private static void svnUnlockScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
		// Builds the single ".ks" URL from the cached script record, as svnLockScript does.
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT);
		String scriptNumber = scriptInfo.getString(TXT_SCRIPTNUMBER);
		String fileName = String.format("%s.ks", scriptNumber);
		String bizAppId = scriptInfo.getString(BIZAPPID);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		String svnPath = svnMsg.getString(SVNPATH);
		SVNURL[] lockUrls = new SVNURL[1];
		String svnFilePath = String.format(SvnOperationUtil.metadata, svnPath, fileName);
		try {
			lockUrls[0] = SVNURL.parseURIEncoded(svnFilePath);
		} catch (SVNException e) {
			SvnOperationUtil.logger.error(e);
		}
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);

		JSONObject consoleData = new JSONObject();
		String consoleString = "";
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		try {
			SVNCommonUtil.doUnLock(clientManager, lockUrls, true);
		} catch (Exception e) {
			// Same classification as svnUnlockPage: only the authentication-required text gets the
			// credentials message.
			if (e.getMessage() != null && (e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1)) {
				plugin.getView().showMessage(ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_40", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));

				consoleString = ResManager.loadKDString("svn解锁失败,原因:svn用户名密码错误或没有写权限，请检查后再试",
						"SvnOperationUtil_58", SvnOperationUtil.BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(e.getMessage());
				
				consoleString = ResManager.loadKDString("svn解锁失败,原因:", "SvnOperationUtil_59",
						SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + e.getMessage();
			}
			consoleData.put(OUTPUT, consoleString);
			plugin.getView().getService(IClientViewProxy.class)
					.addAction(CONSOLE_KDEMARK, consoleData);
			return;
		}
		plugin.getView().showMessage(ResManager.loadKDString("已成功解锁该脚本!", "SvnOperationUtil_62",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		consoleString = ResManager.loadKDString("成功解锁脚本【", "SvnOperationUtil_63",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS) + fileName + "】";
		consoleData.put(OUTPUT, consoleString);
		plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK, consoleData);
	}

	/**
	 * Reads the item's local working path from its SVN settings, passes it through
	 * AppUtils.checkFilePath and hands the result to AppUtils.deleteKd.
	 */
	public static void svnCleanUp(String id, String type, AbstractFormPlugin plugin) {
		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		String localPath = svnMsg.getString("localpath");
		String checkLocalPath = AppUtils.checkFilePath(localPath);
		File file = new File(checkLocalPath);
		AppUtils.deleteKd(file);
		// The success message and console line are written without checking any result from the
		// deletion.
		plugin.getView().showMessage(ResManager.loadKDString("已成功清理svn工作区间。", "SvnOperationUtil_64",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));

		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		consoleData.put(OUTPUT, ResManager.loadKDString("已成功清理svn工作区间。", "SvnOperationUtil_65",
				SvnOperationUtil.BOS_DEVPORTAL_BUSINESS));
		plugin.getView().getService(IClientViewProxy.class).addAction(CONSOLE_KDEMARK, consoleData);
	}

	/**
	 * Returns a JSON object with keys bizappid, filename and bizunitid; an unrecognized type
	 * leaves all three null, and bizunitid is filled only for pages.
	 */
	public static JSONObject getBizAppIdAndFileNameByType(String type, String id) {
		JSONObject result = new JSONObject();
		String bizAppId = null;
		String fileNumber = null;
		String bizUnitId = null;
		if (SvnOperationUtil.SCRIPT.equalsIgnoreCase(type)) {
			// Scripts take their app id from the record and use the script number plus ".ks", for
			// example "s1" becomes "s1.ks".
			DynamicObject scriptObject = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT,
					TXT_SCRIPTNUMBER + ",bizappid");
			bizAppId = scriptObject.getString(BIZAPPID);
			fileNumber = scriptObject.getString(TXT_SCRIPTNUMBER) + ".ks";
		} else if ("page".equalsIgnoreCase(type)) {
			// Pages use the form number plus ".dym" and look up the app and unit through
			// MetadataDao.
			fileNumber = MetadataDao.getNumberById(id) + ".dym";
			bizAppId = MetadataDao.getAppIdByFormId(id);
			bizUnitId = MetadataDao.getUnitIdFromUnitrel(id);
			// When MetadataDao finds no app for the form, both the app and the unit are taken from
			// the unit-to-form relation table instead.
			if (StringUtils.isEmpty(bizAppId)) {
				QFilter qFormId = new QFilter("form", "=", id);
				DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp,bizunit",
						new QFilter[] { qFormId });
				bizAppId = pageRelInfo.getString(BIZAPP);
				bizUnitId = pageRelInfo.getString("bizunit");
			}
		} else if ("app".equalsIgnoreCase(type)) {
			// For apps the id is the app id, and the file name is the app's number plus ".app".
			bizAppId = id;
			fileNumber = BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZAPP, "number").getString("number") + ".app";
		}
		result.put(BIZAPPID, bizAppId);
		result.put(SvnOperationUtil.FILENAME, fileNumber);
		result.put("bizunitid", bizUnitId);
		return result;
	}

}
