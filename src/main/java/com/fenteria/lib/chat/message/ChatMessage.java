/*
 * Holds one chat message and converts it to and from a flat JSON object. toJsonObject writes
 * fields under fixed keys, with the media info stored as a nested JSON string. fromJsonObject
 * reads the same keys back, rebuilds the media info through ChatMessageHelper and fills in
 * defaults for missing keys. Subclasses extend both methods through super.
 */
package com.fenteria.lib.chat.message;

import com.fenteria.lib.chat.message.media.ChatMediaInfo;
import com.fenteria.lib.chat.message.media.ChatMediaTextInfo;
import com.fenteria.lib.chat.util.JsonUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON carries only the id, both type codes, media info, user ids, subject, body, nickname, head
 * image path, create time and push flag. The offline flag, rong message id and the two resource
 * numbers stay on the instance.
 */
public class ChatMessage implements IJsonSerializable
{

  public static final String MESSAGE_ATTR_PUSHFLAG = "pushFlag";

  // chat message's push switch, 1 means keep chat pushed, 0 is not
  public static final String MESSAGE_ATTR_PUSHFLAG_OPEN = "1";

  protected String id;
  /**
   * Both type fields start as UNKNOWN rather than null, because toString and toJsonObject call
   * getName and getType on them; setting either to null breaks those calls.
   */
  protected ChatMessageType messageType = ChatMessageType.UNKNOWN;
  protected ChatMessageDisplayCategory messageCategory = ChatMessageDisplayCategory.UNKNOWN;
  /**
   * This is only a default: fromJsonObject replaces it, and the result is null when the mediaInfo
   * key is missing, because the helper cannot parse an empty string.
   */
  protected ChatMediaInfo mediaInfo = new ChatMediaTextInfo();
  protected String fromUserId;
  protected String toUserId;
  protected String subject;
  protected String body;
  protected Long createTime;
  protected Integer rongMessageId;

  protected String fromUserNickName = null;
  protected String fromUserHeadImgPath = null;
  protected boolean isOfflineFlag = false;
  protected String pushFlag; // chat message's push switch, 1 means keep chat pushed, 0 is not
  protected int fromUserResource; // from user's connection resource
  protected int toUserResource; // to user's connection resource

  public boolean isOfflineFlag()
  {
    return isOfflineFlag;
  }

  public void setOfflineFlag(boolean offlineFlag)
  {
    isOfflineFlag = offlineFlag;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public ChatMessageType getMessageType()
  {
    return messageType;
  }

  public void setMessageType(ChatMessageType messageType)
  {
    this.messageType = messageType;
  }

  public ChatMessageDisplayCategory getMessageCategory()
  {
    return messageCategory;
  }

  public void setMessageCategory(ChatMessageDisplayCategory messageCategory)
  {
    this.messageCategory = messageCategory;
  }

  public ChatMediaInfo getMediaInfo()
  {
    return mediaInfo;
  }

  public void setMediaInfo(ChatMediaInfo mediaInfo)
  {
    this.mediaInfo = mediaInfo;
  }

  public String getFromUserId()
  {
    return fromUserId;
  }

  public void setFromUserId(String fromUserId)
  {
    this.fromUserId = fromUserId;
  }

  public String getToUserId()
  {
    return toUserId;
  }

  public void setToUserId(String toUserId)
  {
    this.toUserId = toUserId;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getBody()
  {
    return body;
  }

  public void setBody(String body)
  {
    this.body = body;
  }

  public String getFromUserNickName()
  {
    return fromUserNickName;
  }

  public void setFromUserNickName(String nickName)
  {
    this.fromUserNickName = nickName;
  }

  public String getFromUserHeadImgPath()
  {
    return fromUserHeadImgPath;
  }

  public void setFromUserHeadImgPath(String headImgPath)
  {
    this.fromUserHeadImgPath = headImgPath;
  }

  public Long getCreateTime()
  {
    return createTime;
  }

  public void setCreateTime(Long createTime)
  {
    this.createTime = createTime;
  }

  public String getPushFlag()
  {
    return pushFlag;
  }

  public void setPushFlag(String pushFlag)
  {
    this.pushFlag = pushFlag;
  }

  public int getFromUserResource()
  {
    return fromUserResource;
  }

  public void setFromUserResource(int fromUserResource)
  {
    this.fromUserResource = fromUserResource;
  }

  public int getToUserResource()
  {
    return toUserResource;
  }

  public void setToUserResource(int toUserResource)
  {
    this.toUserResource = toUserResource;
  }

  
  
  public Integer getRongMessageId() {
    return rongMessageId;
  }

  public void setRongMessageId(Integer rongMessageId) {
    this.rongMessageId = rongMessageId;  
  }

  
  
  
  private static final long serialVersionUID = 6494414193456725090L;

  /**
   * Each new message gets a random UUID id and the current time in milliseconds. Parsing
   * overwrites both, using a time of 0 when createTime is absent.
   */
  public ChatMessage()
  {
    id = UUID.randomUUID().toString();
    createTime = System.currentTimeMillis();
  }

  @Override
  public String toString()
  {
    return String.format("[%s:%s]", id,  messageType.getName());
  }

  @Override
  public JSONObject fromJson(String jsonText)
  {
    JSONObject jsonObj = null;
    try
    {
      jsonObj = new JSONObject(jsonText);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      jsonObj = new JSONObject();
    }
    return fromJsonObject(jsonObj);
  }

  @Override
  public JSONObject toJsonObject()
  {
    JSONObject json = new JSONObject();
    // A put that throws leaves the later keys unwritten, and the partial object is still returned.
    try
    {
      json.put("id", id);
      json.put("messageType", messageType.getType());
      json.put("messageCategory", messageCategory.getType());

      if (mediaInfo != null)
      {
        // Media info is stored as its JSON text rather than a nested object, so the reader has to
        // parse the string again.
        json.put("mediaInfo", mediaInfo.toJsonString());
      }

      // org.json's put with a null value leaves the key out, so an unset subject or body is simply
      // absent.
      json.put("fromUserId", fromUserId);
      json.put("toUserId", toUserId);
      json.put("subject", subject);
      json.put("body", body);
      json.put("fromUserNickName", this.fromUserNickName);
      json.put("fromUserHeadImgPath", this.fromUserHeadImgPath);
      json.put("createTime", createTime);
      json.put("pushFlag", this.getPushFlag());
    }
    catch (JSONException e)
    {
    }
    return json;
  }

  @Override
  public JSONObject fromJsonObject(JSONObject jsonObj)
  {
    this.id = JsonUtils.ConvertNull(jsonObj.optString("id"));
    // The JSON type codes replace whatever a subclass constructor set; a missing or unknown code
    // becomes UNKNOWN.
    messageType = ChatMessageType.fromInt(jsonObj.optInt("messageType", 0));
    messageCategory = ChatMessageDisplayCategory.fromInt(jsonObj.optInt("messageCategory", 0));

    mediaInfo = ChatMessageHelper.createChatMediaInfoFromJsonString(jsonObj.optString("mediaInfo"));
    fromUserId = JsonUtils.ConvertNull(jsonObj.optString("fromUserId"));

    toUserId = JsonUtils.ConvertNull(jsonObj.optString("toUserId"));

    subject = JsonUtils.ConvertNull(jsonObj.optString("subject"));
    body = JsonUtils.ConvertNull(jsonObj.optString("body"));

    fromUserNickName = JsonUtils.ConvertNull(jsonObj.optString("fromUserNickName"));
    fromUserHeadImgPath = JsonUtils.ConvertNull(jsonObj.optString("fromUserHeadImgPath"));

    createTime = jsonObj.optLong("createTime", 0);
    // A missing pushFlag counts as "1", the MESSAGE_ATTR_PUSHFLAG_OPEN value.
    pushFlag = jsonObj.optString("pushFlag", "1");
    // Returns the input so subclass overrides can read their own keys from it after calling super.
    return jsonObj;
  }

  @Override
  public String toJsonString()
  {
    return toJsonObject().toString();
  }

  /**
   * Always builds a base ChatMessage, whatever messageType the text carries; ChatMessageHelper is
   * what picks a subclass.
   */
  public static ChatMessage fromJsonString(String jsonText)
  {
    ChatMessage message = new ChatMessage();
    message.fromJson(jsonText);
    return message;
  }
}
