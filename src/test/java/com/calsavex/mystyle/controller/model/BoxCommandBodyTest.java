/*
 * Parses sample command bodies with Gson and checks that each maps to the enum constant its value
 * stands for. Operator bodies go through a TypeToken so that the generic item becomes a
 * SongsEntity. A multi-command body is parsed twice: first as an operator body to read its outer
 * type, then its inner list is taken out with org.json and parsed as a list of operator bodies.
 */
package com.calsavex.mystyle.controller.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioManager;

import com.calsavex.mystyle.bean.SongsEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** TV-box command bodies parsed the way MainActivity's receiver parses them. */
public class BoxCommandBodyTest {

	@Test
	public void operatorCommandCarriesTheSongAndMultiCarriesAList() throws Exception {
		String body = "{\"type\":1,\"item\":{\"uid\":\"r1\",\"songId\":\"s9\",\"songName\":\"Song\",\"nickName\":\"bob\",\"popular\":7}}";
		// The anonymous TypeToken subclass keeps the SongsEntity type argument, which erasure
		// would otherwise drop, so Gson knows what to build for item.
		Type type = new TypeToken<BoxCommandBodyForOperate<SongsEntity>>() {
		}.getType();
		BoxCommandBodyForOperate<SongsEntity> operate = new Gson().fromJson(body, type);
		// Type value 1 maps to ADD.
		assertEquals(BoxCommandBodyForOperateType.ADD, BoxCommandBodyForOperateType.getBoxCommandBodyForOperateTypeByValue(operate.getType()));
		assertEquals("r1", operate.getItem().getUid());
		assertEquals("s9", operate.getItem().songId);
		assertEquals(7, operate.getItem().popular);

		// Type 99 is MULTI, and its item is an object holding a list rather than a song, so only
		// the outer type is used from this parse.
		String multi = "{\"type\":99,\"item\":{\"list\":[{\"type\":2},{\"type\":6,\"item\":{\"uid\":\"r2\"}}]}}";
		operate = new Gson().fromJson(multi, type);
		assertEquals(BoxCommandBodyForOperateType.MULTI, BoxCommandBodyForOperateType.getBoxCommandBodyForOperateTypeByValue(operate.getType()));
		// optString on an array value returns the array's JSON text, which Gson then parses into
		// the typed list.
		String json = new JSONObject(multi).optJSONObject("item").optString("list");
		List<BoxCommandBodyForOperate<SongsEntity>> list = new Gson().fromJson(json, new TypeToken<List<BoxCommandBodyForOperate<SongsEntity>>>() {
		}.getType());
		// Type 2 is NEXT, and the second element shows that nested items still become SongsEntity.
		assertEquals(BoxCommandBodyForOperateType.NEXT.getValue(), list.get(0).getType());
		assertEquals("r2", list.get(1).getItem().getUid());
	}

	@Test
	public void volumeModeAndGameBodiesMapToTheirTypes() {
		BoxCommandBodyForVolume volume = new Gson().fromJson("{\"action\":3}", BoxCommandBodyForVolume.class);
		// Action 3 maps to ADJUST_RAISE and action 2 maps to ADJUST_SAME. Action 0 has no
		// constant, so the lookup returns null and callers must allow for it.
		assertEquals(AudioManager.ADJUST_RAISE, BoxCommandBodyForVolumeType.getBoxCommandBodyForVolumeTypeByValue(volume.getAction()).getDirection());
		assertEquals(AudioManager.ADJUST_SAME, BoxCommandBodyForVolumeType.getBoxCommandBodyForVolumeTypeByValue(2).getDirection());
		assertNull(BoxCommandBodyForVolumeType.getBoxCommandBodyForVolumeTypeByValue(0));

		// Mode 5 maps to VIDEO_AND_VOD.
		BoxCommandBodyForMode mode = new Gson().fromJson("{\"mode\":5}", BoxCommandBodyForMode.class);
		assertEquals(BoxCommandBodyForModeType.VIDEO_AND_VOD, BoxCommandBodyForModeType.getBoxCommandBodyForOperateTypeByValue(mode.getMode()));

		// The display lookup takes the position as text, and 4 maps to the bottom-right corner.
		BoxCommandBodyForGameDisplay game = new Gson().fromJson("{\"position\":4,\"url\":\"http://127.0.0.1/g\"}", BoxCommandBodyForGameDisplay.class);
		assertEquals(BoxCommandBodyForGameDisplay.DisplayType.GAME_DISPLAY_BOTTOM_RIGHT, BoxCommandBodyForGameDisplay.DisplayType.getBoxCommandGameDisplayByValue(game.getPosition()));
		// an unknown position turns the game off rather than breaking the controller's switch
		assertEquals(BoxCommandBodyForGameDisplay.DisplayType.GAME_DISPLAY_OFF, BoxCommandBodyForGameDisplay.DisplayType.getBoxCommandGameDisplayByValue("9"));
	}
}
