/*
 * Parses a JSON charset list through EffectiveController.str2Charsets and checks that each entry's
 * detail object is typed by the entry's type number, and that the type 7 entry becomes null in the
 * list.
 */
package com.calsavex.mystyle.bean.charset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calsavex.mystyle.controller.EffectiveController;

import java.util.List;

import org.junit.Test;

/** A prop's charset string becomes the typed effect instructions sent to the serial devices. */
public class CharSetDeserializerTest {

	@Test
	public void eachInstructionGetsTheDetailOfItsType() {
		List<BaseCharSet<?>> charSets = EffectiveController.str2Charsets("[{\"type\":2,\"detail\":{\"deviceType\":1,\"index\":3,\"seconds\":5}},"
				+ "{\"type\":3,\"detail\":{\"index\":2,\"seconds\":9}},{\"type\":1,\"detail\":{\"lightIndex\":4,\"seconds\":6}},{\"type\":7}]");
		EffectWireLessA foam = (EffectWireLessA) charSets.get(0).getDetail();
		assertEquals(EffectDeviceType.FOAM, EffectDeviceType.findEffectDeviceTypeByValue(foam.getDeviceType()));
		assertEquals(3, foam.getIndex());
		assertEquals(5, foam.getSeconds());
		assertEquals(9, ((EffectWireLessB) charSets.get(1).getDetail()).getSeconds());
		assertEquals(4, ((EffectWire) charSets.get(2).getDetail()).getLightIndex());
		// The type 7 entry has no detail; the list keeps a null in its place, so the positions
		// still match the input.
		assertNull(charSets.get(3));
	}
}
