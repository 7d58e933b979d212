package it.sauronsoftware.base64;

/**
 * Index n of chars is the character for the 6-bit value n, so chars must stay 64 long.
 */
class Shared {

	/**
	 * This is the standard Base64 alphabet, and pad is its '=' pad character.
	 */
	static String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	static char pad = '=';

}
