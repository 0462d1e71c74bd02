package kd.bos.form;

/**
 * Stand-in for the host platform: the buttons of a confirm.
 */
public enum MessageBoxOptions {
	YesNo
}
