package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: one in-memory session per session id.
 */
public class SessionDAOFactory {

	private static final Map<String, SessionDAO> SESSIONS = new HashMap<>();

	public static SessionDAO getSessionDAO(String sessionId) {
		return SESSIONS.computeIfAbsent(sessionId, id -> new SessionDAO());
	}
}
