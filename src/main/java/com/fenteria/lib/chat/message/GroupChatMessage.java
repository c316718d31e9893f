/*
 * A group message that adds a receiver list, group id, group name and group image. Serialization
 * and parsing each run the base step through super first, then write or read the group keys on the
 * same JSONObject. ChatMessageHelper creates this class for GROUP_MESSAGE.
 */
package com.fenteria.lib.chat.message;

import com.fenteria.lib.chat.util.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatMessage extends ChatMessage
{
  private static final long serialVersionUID = -1774783901985465426L;

  public static GroupChatMessage fromJsonString(String jsonText)
  {
    GroupChatMessage message = new GroupChatMessage();
    message.fromJson(jsonText);
    return message;
  }

  /**
   * Stays null until it is set or parsed, and a null list is left out of the JSON.
   */
  protected List<String> receivers = null;
  protected String groupId = "";
  private String groupName;
  private String groupImageHead;

  public GroupChatMessage()
  {
    // Only a default: the base fromJsonObject overwrites it with the JSON messageType value.
    this.setMessageType(ChatMessageType.GROUP_MESSAGE);
  }

  public String getGroupId()
  {
    return groupId;
  }

  public void setGroupId(String groupId)
  {
    this.groupId = groupId;
  }

  public List<String> getReceivers()
  {
    return receivers;
  }

  public void setReceivers(List<String> receivers)
  {
    this.receivers = receivers;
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
          // The list is stored as the text of a JSON array, so ["a","b"] becomes the string
          // "[\"a\",\"b\"]", which fromJsonObject parses back.
          jsonObj.put("receivers", (new JSONArray(receivers)).toString());
        }

        if (groupId != null)
        {
          jsonObj.put("groupId", groupId);
        }
        
        if (groupName != null)
        {
          // The name and image travel under the keys nick_name and avatar.
          jsonObj.put("nick_name", groupName);
        }
        
        if (groupImageHead != null) {
          jsonObj.put("avatar", groupImageHead);
        }
      }
      return jsonObj;
    }
    catch (Throwable thrown)
    {
      // Rethrows the original throwable without wrapping it, whether it is checked or not.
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
        // The list is replaced only when the key exists. A malformed value is logged and keeps the
        // previous list, and the group fields below are still read.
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
    // The cast to T is erased, so the throwable leaves unchanged. The RuntimeException return type
    // lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
