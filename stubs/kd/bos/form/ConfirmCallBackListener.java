package kd.bos.form;

/**
 * Stand-in for the host platform: the callback id a confirm answers to.
 */
public class ConfirmCallBackListener {

	private final String callBackId;

	public ConfirmCallBackListener(String callBackId) {
		this.callBackId = callBackId;
	}

	public String getCallBackId() {
		return callBackId;
	}
}
