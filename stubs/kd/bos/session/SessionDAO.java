package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: the attributes of one session, in memory.
 */
public class SessionDAO {

	private final Map<String, String> attributes = new HashMap<>();

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}
}
