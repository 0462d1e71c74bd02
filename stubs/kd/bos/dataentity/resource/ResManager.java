package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: every text is given back as written, in the
 * one language there is.
 */
public class ResManager {

	public static String loadKDString(String text, String resourceId, String projectName) {
		return text;
	}
}
