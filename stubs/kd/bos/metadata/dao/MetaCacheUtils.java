package kd.bos.metadata.dao;

/**
 * Stand-in for the host platform's metadata cache: there is no distributed cache here, so
 * nothing is to be removed.
 */
public class MetaCacheUtils {

	public static void removeDistributeCache(String[] keys) {
	}
}
