package kd.bos.encrypt;

/**
 * Stand-in for the host platform's password encryption, which is not rebuilt: passwords are
 * stored as given, so decoding gives its argument back unchanged.
 */
public class Encrypters {

	public static String decode(String value) {
		return value;
	}
}
