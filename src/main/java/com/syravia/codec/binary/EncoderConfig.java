/*
 * Supplies the alphabet and padding string that Base64Encoder reads through its two getters.
 */
package com.syravia.codec.binary;

public class EncoderConfig {
	private String alphabet = "DGJKLMACy2defwx8YjkWHFcXh5aQ3ZiBRz01STPbNOug6UVlmnIE4to-pqr7sv9_";
	private String padding = "*";
	
	
	public EncoderConfig(String rawConfig) {
		
	}
	
	public String getAlphabet() {
		return alphabet;
	}
	
	public String getPadding() {
		return padding;
	}
}
