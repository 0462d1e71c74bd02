package kd.bos.devportal.common.util;

import java.io.File;
import java.nio.file.Files;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.common.hosting.SVNUtil;

/**
 * App helpers: the app's SVN path, the session key of an SVN login, and the local working folder.
 */
public class AppUtils {

	private static final String SVNPATH = "svnpath";

	/**
	 * The app's svnpath, null where it has none.
	 */
	public static String getSVNPathByAppId(String bizAppId) {
		return SVNUtil.getSVNMsgByAppId(bizAppId).getString(SVNPATH);
	}

	/**
	 * The svnpath of the app of a resource (script, page), null where it has none.
	 */
	public static String getSVNPathByAppId(String bizAppId, String id) {
		return SVNUtil.getSVNMsgByAppId(bizAppId, id).getString(SVNPATH);
	}

	/**
	 * The session key under which the login form saves {"username": …, "password": …}. It holds
	 * both the SVN path and the session id, so a login for one SVN path does not serve another.
	 */
	public static String getSessionKey(String svnPath, String sessionId) {
		return String.format("svn_%s_%s", sessionId, svnPath);
	}

	/**
	 * Gives the path back; a path with a ".." segment is refused.
	 */
	public static String checkFilePath(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				throw new IllegalArgumentException(ResManager.loadKDString("文件路径不能含有“..”。", "AppUtils_0",
						"bos-devportal-common") + path);
			}
		}
		return path;
	}

	/**
	 * Deletes the file, or the folder with all it holds. A link is deleted, not followed.
	 */
	public static void deleteKd(File file) {
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteKd(child);
			}
		}
		file.delete();
	}
}
