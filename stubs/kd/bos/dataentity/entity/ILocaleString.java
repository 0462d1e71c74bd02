package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform: a text in the user's language.
 */
public interface ILocaleString {

	String getLocaleValue();
}
