package it.sauronsoftware.base64;

class c {

	/**
	 * This is the standard Base64 alphabet, and b is its '=' pad character.
	 */
	static String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	static char b = '=';

}
