/*
 * Serializes a live broadcast as the base message JSON plus four keys: receivers, groupId,
 * nick_name and avatar. Both directions call ChatMessage first through super, then write or read
 * the extra keys on that same JSONObject. The result is one flat object holding both the base
 * fields and the extras.
 */
package com.fenteria.lib.chat.message;

import com.fenteria.lib.chat.util.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live broadcast message with the same extra keys as GroupChatMessage. ChatMessageHelper creates it
 * for LIVE_BROADCAST_MESSAGE; fromJsonString reads one directly.
 */
public class LiveBroadcastMessage extends ChatMessage
{
  private static final long serialVersionUID = 948686985389121004L;

  public static LiveBroadcastMessage fromJsonString(String jsonText)
  {
    LiveBroadcastMessage message = new LiveBroadcastMessage();
    message.fromJson(jsonText);
    return message;
  }

  /**
   * groupId starts as an empty string and is written even then; receivers and the two name fields
   * are written only when they are non-null.
   */
  protected List<String> receivers = null;
  protected String groupId = "";
  private String groupName;
  private String groupImageHead;

  public LiveBroadcastMessage()
  {
    // fromJsonObject resets this from the JSON messageType, so it only holds for instances that
    // are never parsed.
    this.setMessageType(ChatMessageType.LIVE_BROADCAST_MESSAGE);
  }

  public List<String> getReceivers()
  {
    return receivers;
  }

  public void setReceivers(List<String> receivers)
  {
    this.receivers = receivers;
  }

  public String getGroupId()
  {
    return groupId;
  }

  public void setGroupId(String groupId)
  {
    this.groupId = groupId;
  }

  public String getGroupName()
  {
    return groupName;
  }

  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }

  public String getGroupImageHead()
  {
    return groupImageHead;
  }

  public void setGroupImageHead(String groupImageHead)
  {
    this.groupImageHead = groupImageHead;
  }

  @Override
  /* override */
  public JSONObject toJsonObject()
  {
    try
    {
      JSONObject jsonObj = super.toJsonObject();
      if (jsonObj != null)
      {
        if (receivers != null)
        {
          // Receivers go out as the string form of a JSON array, so ["u1"] becomes "[\"u1\"]", not
          // a nested array.
          jsonObj.put("receivers", (new JSONArray(receivers)).toString());
        }

        if (groupId != null)
        {
          jsonObj.put("groupId", groupId);
        }

        if (groupName != null)
        {
          jsonObj.put("nick_name", groupName);
        }

        if (groupImageHead != null)
        {
          jsonObj.put("avatar", groupImageHead);
        }
      }
      return jsonObj;
    }
    catch (Throwable thrown)
    {
      // Passes the caught throwable on unchanged rather than wrapping it.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  /* override */
  public JSONObject fromJsonObject(JSONObject jsonObj)
  {
    JSONObject retJsonObj = super.fromJsonObject(jsonObj);
    if (retJsonObj != null)
    {
      try
      {
        // An absent key keeps the current list. Bad array text prints a stack trace and keeps the
        // list, and parsing continues below.
        if (retJsonObj.has("receivers"))
        {
          JSONArray jsonArray = new JSONArray(retJsonObj.getString("receivers"));
          receivers = JsonUtils.toStringList(jsonArray);
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }

      // optString hands an empty string to ConvertNull for any missing key.
      groupId = JsonUtils.ConvertNull(retJsonObj.optString("groupId"));
      groupName = JsonUtils.ConvertNull(retJsonObj.optString("nick_name"));
      groupImageHead = JsonUtils.ConvertNull(retJsonObj.optString("avatar"));
    }
    return retJsonObj;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // Erasure of the generic cast lets a checked exception pass without a throws clause; the
    // RuntimeException return type only serves the throw at the call site.
    throw (T) thrown;
  }
}
