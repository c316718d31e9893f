/*
 * A system message carrying a command: an optional receiver list, the user the command concerns,
 * and a command type. toJsonObject extends the base JSON with these fields, and fromJsonObject
 * reads them back. The receiver list travels as a JSON array encoded into a string value, so the
 * writer and the reader must both keep that double encoding.
 */
package com.fenteria.lib.chat.message;

import com.fenteria.lib.chat.util.JsonUtils;

import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息
 */
public class SystemMessage extends ChatMessage {

    private static final long serialVersionUID = -3713833106928054988L;
    /**
     * Null means no receivers, and in that case the key is left out of the JSON.
     */
    protected List<String> receivers = null;
    protected String commandRelatedUid = null;//指令相关人员
    protected ChatMessageCommandType commandType = ChatMessageCommandType.COMMAND_UNKNOWN;//指令类型

    public SystemMessage() {
        super();
        setMessageType(ChatMessageType.SYSTEM_MESSAGE);
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }

    public String getCommandRelatedUid() {
        return commandRelatedUid;
    }

    public void setCommandRelatedUid(String commandRelatedUid) {
        this.commandRelatedUid = commandRelatedUid;
    }

    public ChatMessageCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(ChatMessageCommandType commandType) {
        this.commandType = commandType;
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObj = super.toJsonObject();
        if (jsonObj != null) {
            if (receivers != null) {
                // The array is stored as text, not as a nested array: receivers u1 and u2 become a
                // string value holding ["u1","u2"], which fromJsonObject reads with getString and
                // parses again.
                jsonObj.put("receivers", new JSONArray(receivers).toString());
            }
            if (commandRelatedUid != null) {
                jsonObj.put("commandRelatedUid", commandRelatedUid);
            }
            jsonObj.put("commandType", commandType.getType());
        }
        return jsonObj;
    }

    @Override
    public JSONObject fromJsonObject(JSONObject jsonObj) {
        JSONObject retJsonObj = super.fromJsonObject(jsonObj);
        if (retJsonObj != null) {
            try {
                if (retJsonObj.has("receivers")) {
                    JSONArray jsonArray = new JSONArray(retJsonObj.getString("receivers"));
                    this.receivers = JsonUtils.toStringList(jsonArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            commandRelatedUid = JsonUtils.ConvertNull(retJsonObj.optString("commandRelatedUid"));
            commandType = ChatMessageCommandType.fromInt(retJsonObj.optInt("commandType", 0));
        }
        return retJsonObj;
    }

    public static SystemMessage fromJsonString(String jsonText) {
        SystemMessage message = new SystemMessage();
        message.fromJson(jsonText);
        return message;
    }
}
