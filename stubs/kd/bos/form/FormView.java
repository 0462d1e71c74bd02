package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's form view: it records, and prints, every message,
 * notification, confirm, shown form and client action it is asked for.
 */
public class FormView implements IClientViewProxy {

	/**
	 * One line each, in order: "message: ", "success: ", "error: ", "confirm: ", "form: " or
	 * "action: " and what was shown.
	 */
	private final List<String> shown = new ArrayList<>();
	private final List<FormShowParameter> forms = new ArrayList<>();

	public List<String> getShown() {
		return shown;
	}

	public List<FormShowParameter> getForms() {
		return forms;
	}

	public void showMessage(String message) {
		record("message: " + message);
	}

	public void showSuccessNotification(String message) {
		record("success: " + message);
	}

	public void showErrorNotification(String message) {
		record("error: " + message);
	}

	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		record("confirm: " + message + " " + options + " " + listener.getCallBackId());
	}

	public void showForm(FormShowParameter parameter) {
		forms.add(parameter);
		record("form: " + parameter);
	}

	/**
	 * The view serves its client proxy itself.
	 */
	public <T> T getService(Class<T> type) {
		return type.cast(this);
	}

	@Override
	public void addAction(String name, Object data) {
		record("action: " + name + " " + data);
	}

	private void record(String line) {
		shown.add(line);
		System.out.println(line);
	}
}
