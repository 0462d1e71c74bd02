package kd.bos.form;

/**
 * Stand-in for the host platform: the action id to call the plugin back with when a shown form
 * closes.
 */
public class CloseCallBack {

	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.actionId = actionId;
	}

	public String getActionId() {
		return actionId;
	}
}
