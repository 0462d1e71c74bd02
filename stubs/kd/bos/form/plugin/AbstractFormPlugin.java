package kd.bos.form.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormView;

/**
 * Stand-in for the host platform: the base of form plugins, with the view they show through and
 * the page cache they keep values in.
 */
public abstract class AbstractFormPlugin {

	private final FormView view = new FormView();
	private final Map<String, String> pageCache = new HashMap<>();

	public FormView getView() {
		return view;
	}

	public Map<String, String> getPageCache() {
		return pageCache;
	}
}
