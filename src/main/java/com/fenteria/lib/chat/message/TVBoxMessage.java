/*
 * A message for a TV box that carries an integer type code and an optional receiver list on top of
 * the base ChatMessage fields. toJsonObject writes both into the base JSON, with receivers as
 * array text inside a string, and fromJsonObject parses them back.
 */
package com.fenteria.lib.chat.message;

import com.fenteria.lib.chat.util.JsonUtils;

import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVBoxMessage extends ChatMessage {
    private static final long serialVersionUID = 948686985389121004L;

    private int type;
    private List<String> receivers = null;

    public TVBoxMessage() {
        super();
        setMessageType(ChatMessageType.TVBOX_MESSAGE);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public static TVBoxMessage fromJsonString(String jsonText) {
        TVBoxMessage message = new TVBoxMessage();
        message.fromJson(jsonText);
        return message;
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObj = super.toJsonObject();
        if (jsonObj != null) {
            jsonObj.put("type", type);
            if (receivers != null) {
                jsonObj.put("receivers", new JSONArray(receivers).toString());
            }
        }
        return jsonObj;
    }

    @SneakyThrows
    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        if (retJsonObj != null) {
            // getInt requires the key: a payload without an integer type throws JSONException,
            // which SneakyThrows passes on unchecked instead of falling back to a default.
            type = retJsonObj.getInt("type");
            // Receivers are parsed from array text, mirroring toJsonObject. A bad value is logged
            // and leaves the previous list in place.
            try {
                if (retJsonObj.has("receivers")) {
                    JSONArray jsonArray = new JSONArray(retJsonObj.getString("receivers"));
                    this.receivers = JsonUtils.toStringList(jsonArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retJsonObj;
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }
}
