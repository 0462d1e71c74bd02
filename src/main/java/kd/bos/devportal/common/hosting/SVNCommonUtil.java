package kd.bos.devportal.common.hosting;

import java.io.OutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * SVN client calls on SVNKit: authentication, lock, unlock, info, existence and file content of
 * repository URLs.
 */
public class SVNCommonUtil {

	private static final Log logger = LogFactory.getLog(SVNCommonUtil.class);

	/**
	 * A client manager that authenticates with the user name and password and caches no
	 * credentials on disk. The repository factory for the URL's protocol (http(s)://, file://,
	 * svn://) is set up first.
	 */
	public static SVNClientManager authSvn(String url, String userName, String passWord) {
		if (url.startsWith("http")) {
			DAVRepositoryFactory.setup();
		} else if (url.startsWith("file")) {
			FSRepositoryFactory.setup();
		} else {
			SVNRepositoryFactoryImpl.setup();
		}
		return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true),
				BasicAuthenticationManager.newInstance(userName, passWord.toCharArray()));
	}

	/**
	 * Locks the URLs on the server; stealLock takes over another user's lock.
	 */
	public static void lockSvn(SVNClientManager clientManager, SVNURL[] urls, boolean stealLock, String message)
			throws SVNException {
		clientManager.getWCClient().doLock(urls, stealLock, message);
	}

	/**
	 * Unlocks the URLs on the server; breakLock removes another user's lock too.
	 */
	public static void doUnLock(SVNClientManager clientManager, SVNURL[] urls, boolean breakLock) throws SVNException {
		clientManager.getWCClient().doUnlock(urls, breakLock);
	}

	/**
	 * Whether the path exists at HEAD. Any error, a null URL included, gives false.
	 */
	public static boolean isURLExist(SVNURL url, String userName, String passWord) {
		try {
			SVNClientManager clientManager = authSvn(url.toString(), userName, passWord);
			try {
				return clientManager.createRepository(url, true).checkPath("", -1) != SVNNodeKind.NONE;
			} finally {
				clientManager.dispose();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The URL's info at HEAD, its lock among it; null when it cannot be read.
	 */
	public static SVNInfo doInfo(SVNClientManager clientManager, SVNURL url) {
		try {
			return clientManager.getWCClient().doInfo(url, SVNRevision.HEAD, SVNRevision.HEAD);
		} catch (SVNException e) {
			logger.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the file's content at the revision, HEAD where it is null, to the output. A failure
	 * is thrown as an unchecked exception holding the SVN error's text.
	 */
	public static void doGetFileContent(SVNClientManager clientManager, SVNRevision revision, String url,
			OutputStream output) {
		SVNRevision fileRevision = revision == null ? SVNRevision.HEAD : revision;
		try {
			clientManager.getWCClient().doGetFileContents(SVNURL.parseURIEncoded(url), fileRevision, fileRevision,
					false, output);
		} catch (SVNException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
