/*
 * Lists the three effect modes with codes 1 to 3, which CharSetDeserializer reads from the type
 * member.
 */
package com.calsavex.mystyle.bean.charset;

public enum EffectMethod {
	WIRE(1),
	WIRELESS_A(2),
	WIRELESS_B(3);
	
	private int value;
	
	private EffectMethod(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Returns null for any other code, which leaves the deserializer's result null.
	 */
	public static EffectMethod findEffectTypeByValue(int value) {
		EffectMethod[] types = EffectMethod.values();
		for (EffectMethod type : types) {
			if (type.getValue() == value) {
				return type;
			}
		}
		
		return null;
	}
}
