/*
 * Runs the SVN operations end to end against a real svnserve. One server process is started for
 * the whole class over a temporary root on a free loopback port. Before each test a new repository
 * is created in that root, opened to password logins for alice and bob, and filled by importing
 * src/test/resources; the sample records and alice's saved login are pointed at it. Most tests
 * drive a confirm-then-Yes cycle through SvnOperationExample.run and check the texts the view
 * showed, the forms it opened, or the repository as read back with the svn command line.
 */
package kd.bos.devportal.business.hosting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The operations of SvnOperationUtil, run as a calling form plugin runs them, against svnserve on
 * 127.0.0.1. Each test has a repository of its own, made from the sample content, where alice
 * and bob may write.
 */
class SvnOperationUtilTest {

	/**
	 * Holds the metadata files imported into each repository; sample reads expected file contents
	 * from here.
	 */
	private static final Path SAMPLE = Paths.get("src/test/resources/metadata");

	/**
	 * Shared by all tests: the svnserve root holding every repository, the server process and its
	 * port.
	 */
	private static Path root;
	private static Process svnserve;
	private static int port;

	/**
	 * Set per test; JUnit makes a new instance for each test by default, so each test also gets
	 * its own session id.
	 */
	private Path repository;
	private String svnPath;
	private Path localPath;
	private String sessionId = UUID.randomUUID().toString();

	@BeforeAll
	static void startSvnserve() throws Exception {
		root = Files.createTempDirectory("svnroot");
		// Port 0 makes the system pick a free port. The socket is closed before svnserve starts,
		// so svnserve can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		svnserve = new ProcessBuilder("svnserve", "--foreground", "-d", "-r", root.toString(), "--listen-host",
				"127.0.0.1", "--listen-port", String.valueOf(port)).inheritIO().start();
		// Tries to connect up to 101 times, 50 ms apart, which is about 5 seconds. The last
		// failure is rethrown and fails the whole class.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@AfterAll
	static void stopSvnserve() {
		svnserve.destroy();
	}

	@BeforeEach
	void newRepository() throws Exception {
		String name = UUID.randomUUID().toString();
		repository = root.resolve(name);
		run("svnadmin", "create", repository.toString());
		// Anonymous users get no access, logged-in users may write, and passwords are read from
		// conf/passwd, written next.
		Files.write(repository.resolve("conf/svnserve.conf"),
				"[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n".getBytes());
		Files.write(repository.resolve("conf/passwd"), "[users]\nalice = alice-pw\nbob = bob-pw\n".getBytes());
		run("svn", "import", "-q", "src/test/resources", fileUrl(""), "-m", "sample content");
		svnPath = "svn://127.0.0.1:" + port + "/" + name;
		localPath = Files.createTempDirectory("svnwork");
		SvnOperationExample.putSampleRecords(svnPath, localPath.toString());
		SvnOperationExample.saveLogin(svnPath, sessionId, "alice", "alice-pw");
	}

	@Test
	void confirmCachesTheOperationAndAsksYesNo() {
		AbstractFormPlugin plugin = newPlugin();
		SvnOperationUtil.svnConfirmOperate("script", "script", "svndelete", sessionId, plugin);
		JSONObject svnInfo = JSONObject.parseObject(plugin.getPageCache().get("svninfo"));
		assertEquals("script", svnInfo.getString("svnoperateid"));
		assertEquals("script", svnInfo.getString("svnoperatetype"));
		assertEquals("svndelete", svnInfo.getString("svnoperatekey"));
		assertEquals(sessionId, svnInfo.getString("svnoperatesessionid"));
		assertEquals(Collections.singletonList("confirm: 确定要删除svn上的脚本文件吗? YesNo svnOperateCallBack"),
				plugin.getView().getShown());
	}

	@Test
	void loginFormOpensUnlessALoginForThisPathIsFound() {
		// No session at all, then a session whose login was saved for another SVN path.
		assertLoginForm(newPlugin(), "undefined");
		// The session key holds the SVN path, so a login saved for svnPath + "/other" is not found
		// for svnPath.
		SvnOperationExample.saveLogin(svnPath + "/other", "other", "alice", "alice-pw");
		assertLoginForm(newPlugin(), "other");
		// A password the server refuses opens the login form again.
		SvnOperationExample.saveLogin(svnPath, "refused", "alice", "wrong");
		assertLoginForm(newPlugin(), "refused");
		// Credentials in the page cache serve without a session.
		AbstractFormPlugin plugin = newPlugin();
		plugin.getPageCache().put("username", "alice");
		plugin.getPageCache().put("password", "alice-pw");
		SvnOperationUtil.beforeSvnOperate("svnlock", "script", "script", "undefined", false, plugin);
		assertEquals("alice", lockOwner("demo_script.ks"));
	}

	/**
	 * The login form must be the first form opened, as a modal with the svnlogincallback callback.
	 * Its custom params must carry the app and the operation, so the operation can run again after
	 * login. The page cache keeps the session id under old_svnmsg.
	 */
	private static void assertLoginForm(AbstractFormPlugin plugin, String sessionId) {
		SvnOperationUtil.beforeSvnOperate("svnlock", "script", "script", sessionId, false, plugin);
		FormShowParameter login = plugin.getView().getForms().get(0);
		assertEquals("bos_devp_svnlogin", login.getFormId());
		assertEquals(ShowType.Modal, login.getOpenStyle().getShowType());
		assertEquals("svnlogincallback", login.getCloseCallBack().getActionId());
		assertEquals("{bizappid=app, svnoperate=true, svnoperatekey=svnlock, svnoperateid=script, svnoperatetype=script}",
				login.getCustomParams().toString());
		assertEquals(sessionId, plugin.getPageCache().get("old_svnmsg"));
		assertTrue(plugin.getPageCache().get("svnmsg").length() > 0);
	}

	@Test
	void lockGateRefuses() throws Exception {
		// Index 0 of the shown texts is always the confirmation, so each gate's message is at
		// index 1. Removing the form's file leaves a page lock nothing to lock.
		run("svn", "rm", "-q", fileUrl("/metadata/demo_form.dym"), "-m", "gone");
		assertEquals("message: svn上没有资源，无法锁定!", shown("svnlock", "page").get(1));

		// bob holds the lock, so alice's delete, lock and unlock are all refused, and bob's lock
		// is still there afterwards.
		run("svn", "lock", "-q", "--username", "bob", fileUrl("/metadata/demo_script.ks"));
		assertEquals("message: 资源已被bob锁定，无法删除，请优先解锁。", shown("svndelete", "script").get(1));
		assertEquals("message: 资源已被bob锁定，无法锁定，请优先解锁。", shown("svnlock", "script").get(1));
		assertEquals("message: 资源已被bob锁定，无法解锁，请优先解锁。", shown("svnunlock", "script").get(1));
		assertEquals("bob", lockOwner("demo_script.ks"));

		// A lock alice already holds gives the already-locked message rather than a new lock.
		run("svn", "lock", "-q", "--username", "alice", fileUrl("/metadata/demo_app.app"));
		assertEquals("message: 资源已经锁定，无需再次锁定。", shown("svnlock", "app").get(1));
	}

	@Test
	void unlockOnNoLockOnlySaysSo() {
		assertEquals(Arrays.asList("confirm: 确定要解锁这个脚本吗? YesNo svnOperateCallBack", "message: 资源没有锁定，无需解锁。"),
				shown("svnunlock", "script"));
	}

	@Test
	void lockMakesTheUserTheLockOwner() {
		List<String> script = shown("svnlock", "script");
		assertEquals("message: 已成功锁定该脚本!", script.get(1));
		assertTrue(script.get(2).startsWith("action: CONSOLE_KDEMARK") && script.get(2).contains("成功锁定脚本【demo_script.ks】"));
		assertEquals("message: 已成功锁定该页面!", shown("svnlock", "page").get(1));
		assertEquals("alice", lockOwner("demo_script.ks"));
		assertEquals("alice", lockOwner("demo_form.dym"));
	}

	@Test
	void unlockRemovesTheLock() throws Exception {
		run("svn", "lock", "-q", "--username", "alice", fileUrl("/metadata/demo_script.ks"),
				fileUrl("/metadata/demo_form.dym"));
		List<String> script = shown("svnunlock", "script");
		assertEquals("message: 已成功解锁该脚本!", script.get(1));
		assertTrue(script.get(2).contains("成功解锁脚本【demo_script.ks】"));
		assertTrue(shown("svnunlock", "page").get(2).contains("成功解锁页面【Demo form】"));
		assertNull(lockOwner("demo_script.ks"));
		assertNull(lockOwner("demo_form.dym"));
	}

	@Test
	void credentialsRefusedOnLockAndDelete() throws Exception {
		AbstractFormPlugin plugin = newPlugin();
		SvnOperationUtil.svnLock("script", "script", "alice", "wrong", plugin);
		SvnOperationUtil.svnDelete("script", "script", "alice", "wrong", plugin);
		List<String> shown = plugin.getView().getShown();
		assertEquals("message: svn用户名密码错误或没有写权限，请检查后再试。", shown.get(0));
		assertTrue(shown.get(1).contains("svn锁定失败,原因:svn用户名密码错误或没有写权限，请检查后再试"));
		assertEquals("message: svn用户名密码错误或没有写权限，请检查后再试。", shown.get(2));
		assertTrue(shown.get(3).contains("svn删除失败,原因:svn用户名密码错误或没有写权限，请检查后再试"));
		assertEquals(sample("demo_script.ks"), run("svn", "cat", fileUrl("/metadata/demo_script.ks")));
	}

	@Test
	void revertBringsBackTheSvnContent() throws Exception {
		List<String> script = shown("svnrevert", "script");
		DynamicObject record = BusinessDataServiceHelper.loadSingle("script", "ide_pluginscript");
		assertEquals("model.setValue(\"remark\", \"from svn\");", record.get("txt_scriptcontext_tag"));
		// 1 is the user id that putSampleRecords puts in the request context.
		assertEquals(1L, record.get("modifier"));
		assertTrue(record.get("modifydate") instanceof Timestamp);
		assertEquals("message: 已成功将脚本恢复到svn最新版本!", script.get(1));
		assertTrue(script.get(2).contains("成功将脚本【demo_script.ks】恢复到svn最新版本"));

		// Cleared so the deployed list holds only this test's deployments: first the page's file,
		// then the app's.
		MetadataDao.getDeployed().clear();
		List<String> page = shown("svnrevert", "page");
		assertEquals("success: 已成功将页面恢复到svn最新版本!", page.get(1));
		assertTrue(page.get(2).contains("成功将页面【Demo form】恢复到svn最新版本"));
		assertEquals("success: 已成功将应用信息（菜单、功能分组）恢复到svn最新版本!", shown("svnrevert", "app").get(1));
		assertEquals(Arrays.asList(sample("demo_form.dym"), sample("demo_app.app")), MetadataDao.getDeployed());

		// With both files removed, each revert shows an error at its own index 0 or 2, and the
		// deployed list stays at two entries.
		run("svn", "rm", "-q", fileUrl("/metadata/demo_form.dym"), fileUrl("/metadata/demo_app.app"), "-m", "gone");
		AbstractFormPlugin plugin = newPlugin();
		SvnOperationUtil.svnRevert("page", "page", "alice", "alice-pw", plugin);
		SvnOperationUtil.svnRevert("app", "app", "alice", "alice-pw", plugin);
		List<String> shown = plugin.getView().getShown();
		assertEquals("error: 页面恢复到svn最新版本失败!", shown.get(0));
		assertEquals("error: 应用信息（菜单、功能分组）恢复到svn最新版本失败!", shown.get(2));
		assertEquals(2, MetadataDao.getDeployed().size());
	}

	@Test
	void deleteRemovesTheFilesInACommit() {
		assertEquals("message: 已成功删除svn上的脚本文件!", shown("svndelete", "script").get(1));
		assertEquals("message: 已成功删除svn上的页面文件。", shown("svndelete", "page").get(1));
		// Only the app file is left in metadata, and the newest commit was made by alice.
		assertEquals("demo_app.app\n", run("svn", "ls", fileUrl("/metadata")));
		assertTrue(run("svn", "log", "-l", "1", fileUrl("")).contains("alice"));
	}

	@Test
	void diffOpensTheDiffForm() {
		// The caption carries the form's number, demo_form. The params ask for the local version
		// against HEAD.
		FormShowParameter diff = forms("svndiff", "page").get(0);
		assertEquals("bos_devp_svndiff", diff.getFormId());
		assertEquals("svn差异比较(demo_form)", diff.getCaption());
		assertEquals("{bizappid=app, type=page, id=page, svnpath=" + svnPath + ", oldversion=locale, newversion=head}",
				diff.getCustomParams().toString());
		assertEquals("Modal 1200x760", diff.getOpenStyle().toString());
	}

	@Test
	void logOpensTheLogFormOfTheType() {
		// A script opens bos_devp_svnlog and a page opens bos_devp_pagesvnlog. The params carry
		// the credentials read from the session.
		FormShowParameter script = forms("svnlog", "script").get(0);
		assertEquals("bos_devp_svnlog", script.getFormId());
		assertEquals("svnlogcallback", script.getCloseCallBack().getActionId());
		assertEquals("{type=script, id=script, svnpath=" + svnPath + ", username=alice, password=alice-pw, sessionid="
				+ sessionId + "}", script.getCustomParams().toString());
		assertEquals("bos_devp_pagesvnlog", forms("svnlog", "page").get(0).getFormId());
	}

	@Test
	void cleanDeletesTheWorkingFolder() throws Exception {
		// A file inside the working folder checks that the whole folder is deleted, not only an
		// empty one.
		Files.createDirectories(localPath.resolve("metadata"));
		Files.write(localPath.resolve("metadata/demo_script.ks"), new byte[1]);
		List<String> shown = shown("svnclean", "script");
		assertEquals("message: 已成功清理svn工作区间。", shown.get(1));
		assertTrue(shown.get(2).contains("已成功清理svn工作区间。"));
		assertFalse(Files.exists(localPath));

		Path kept = Files.createTempDirectory("svnwork");
		// The "/../" path names the same folder, e.g. /tmp/svnwork7/../svnwork7. Because it has a
		// ".." segment it is refused, so the folder is kept.
		SvnOperationExample.putSampleRecords(svnPath, kept + "/../" + kept.getFileName());
		assertThrows(IllegalArgumentException.class, () -> shown("svnclean", "script"));
		assertTrue(Files.exists(kept));
	}

	@Test
	void sessionIdIsHandedToTheClient() {
		AbstractFormPlugin plugin = newPlugin();
		// With true, the first text shown is the action that hands the session id to the client
		// under "svnmsg".
		SvnOperationUtil.beforeSvnOperate("svndiff", "page", "page", sessionId, true, plugin);
		assertEquals("action: SAVE_JSESSION_ID {\"svnmsg\":\"" + sessionId + "\"}", plugin.getView().getShown().get(0));
	}

	@Test
	void appWithNoSvnPathIsToldSo() {
		// An empty svnpath makes the app record count as having no SVN path. The lock reaches the
		// message after its confirmation, and the diff shows only the message.
		SvnOperationExample.putSampleRecords("", localPath.toString());
		assertEquals("message: svn路径为空，请先到开发平台配置svn路径。", shown("svnlock", "script").get(1));
		AbstractFormPlugin plugin = newPlugin();
		SvnOperationUtil.svnDiff("page", "page", plugin);
		assertEquals(Collections.singletonList("message: svn路径为空，请先到开发平台配置svn路径。"), plugin.getView().getShown());
	}

	private static AbstractFormPlugin newPlugin() {
		return new AbstractFormPlugin() {
		};
	}

	/**
	 * Each call runs a whole confirm-and-Yes cycle on a new plugin, so indexes count from that
	 * cycle's confirmation at 0.
	 */
	private List<String> shown(String key, String type) {
		return SvnOperationExample.run(key, type, sessionId).getView().getShown();
	}

	private List<FormShowParameter> forms(String key, String type) {
		return SvnOperationExample.run(key, type, sessionId).getView().getForms();
	}

	private String fileUrl(String path) {
		// toUri() of a folder ends with "/". Dropping it lets "" give the root URL and
		// "/metadata/x" join cleanly.
		return repository.toUri().toString().replaceFirst("/$", "") + path;
	}

	/**
	 * The file's lock owner on the server, null where it has no lock.
	 */
	private String lockOwner(String fileName) {
		// svn info prints a "Lock Owner:" line only for a locked path, so a missing match means no
		// lock.
		Matcher owner = Pattern.compile("Lock Owner: (\\S+)").matcher(run("svn", "info", fileUrl("/metadata/" + fileName)));
		return owner.find() ? owner.group(1) : null;
	}

	private static String sample(String fileName) throws IOException {
		return new String(Files.readAllBytes(SAMPLE.resolve(fileName)), StandardCharsets.UTF_8);
	}

	/**
	 * Runs a Subversion command and gives its output; a failure fails the test.
	 */
	private static String run(String... command) {
		try {
			// Error output is merged in so it shows in the failure message. The output is read to
			// its end before waitFor, so a full pipe cannot stall the process, and any nonzero
			// exit code fails the test.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try (InputStream input = process.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = input.read(buffer)) > 0;) {
					output.write(buffer, 0, n);
				}
			}
			String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
			assertEquals(0, process.waitFor(), text);
			return text;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
