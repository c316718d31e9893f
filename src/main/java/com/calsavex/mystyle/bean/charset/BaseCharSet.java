package com.calsavex.mystyle.bean.charset;

/**
 * One effect instruction: {"type":1|2|3,"detail":{...}}; type is an EffectMethod value and
 * selects the detail class (EffectWire, EffectWireLessA, EffectWireLessB).
 */
public class BaseCharSet<T> {
	private int type;
	private T detail;

	public int getType() {
		return type;
	}

	public T getDetail() {
		return detail;
	}
}
