/*
 * Keeps a form's show settings in plain fields and its custom parameters in insertion order, and
 * prints them all through toString.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: what a form is shown with.
 */
public class FormShowParameter {

	private String formId;
	private String caption;
	private String pageId;
	private OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;
	private final Map<String, Object> customParams = new LinkedHashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setOpenStyle(OpenStyle openStyle) {
		this.openStyle = openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParam(String name, Object value) {
		customParams.put(name, value);
	}

	@Override
	public String toString() {
		return formId + " \"" + caption + "\" " + openStyle + " params=" + customParams + " pageId=" + pageId
				+ " closeCallBack=" + (closeCallBack == null ? null : closeCallBack.getActionId());
	}
}
