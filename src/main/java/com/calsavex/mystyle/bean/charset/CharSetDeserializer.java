/*
 * Gson deserializer that picks the concrete effect type of a BaseCharSet from the integer type
 * member of the JSON object, then parses the whole object as that parameterized type.
 */
package com.calsavex.mystyle.bean.charset;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class CharSetDeserializer implements JsonDeserializer<BaseCharSet<?>> {

	@Override
	public BaseCharSet<?> deserialize(JsonElement json, Type type,
			JsonDeserializationContext context) throws JsonParseException {
		
		JsonObject object = json.getAsJsonObject();
		// The object must contain a numeric type member, and its value selects the effect through
		// EffectMethod.
		int effectTypeValue = object.get("type").getAsInt();
		BaseCharSet<?> result = null;
		EffectMethod effectType = EffectMethod.findEffectTypeByValue(effectTypeValue);
		if (effectType != null) {
			Type targetType = null;
			// For example, type 2 maps to WIRELESS_A and so to BaseCharSet<EffectWireLessA>. A
			// value with no matching constant, such as 0, skips the switch and the method returns
			// null.
			switch (effectType) {
			case WIRE:
				targetType = new TypeToken<BaseCharSet<EffectWire>>(){}.getType();
				break;
			case WIRELESS_A:
				targetType = new TypeToken<BaseCharSet<EffectWireLessA>>(){}.getType();
				break;
			case WIRELESS_B:
				targetType = new TypeToken<BaseCharSet<EffectWireLessB>>(){}.getType();
				break;
			}
			
			if (targetType != null){
				// A fresh Gson with no adapters registered parses the object, so this deserializer
				// does not run again on it.
				result = new Gson().fromJson(json, targetType);
			}
		}
		
		return result;
	}

}
