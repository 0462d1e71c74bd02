package kd.bos.context;

/**
 * Stand-in for the host platform: the context of the current request, holding the user's id.
 */
public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private String userId;

	public static RequestContext get() {
		return CURRENT;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Set by the host when the user signs in.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
