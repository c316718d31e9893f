/*
 * Builds the matching message or media object from JSON text: it reads a type code, creates the
 * class for that code, then lets the instance fill itself through fromJsonObject.
 * ChatMessage.fromJsonObject calls back into createChatMediaInfoFromJsonString for its nested
 * media string, so one full message parse uses both methods.
 */
package com.fenteria.lib.chat.message;

import com.fenteria.lib.chat.message.media.ChatMediaCompositionInfo;
import com.fenteria.lib.chat.message.media.ChatMediaGroupCheckInfo;
import com.fenteria.lib.chat.message.media.ChatMediaGroupShareInfo;
import com.fenteria.lib.chat.message.media.ChatMediaImageInfo;
import com.fenteria.lib.chat.message.media.ChatMediaInfo;
import com.fenteria.lib.chat.message.media.ChatMediaLocationInfo;
import com.fenteria.lib.chat.message.media.ChatMediaNoticeInfo;
import com.fenteria.lib.chat.message.media.ChatMediaPageInfo;
import com.fenteria.lib.chat.message.media.ChatMediaTextInfo;
import com.fenteria.lib.chat.message.media.ChatMediaType;
import com.fenteria.lib.chat.message.media.ChatMediaVideoInfo;
import com.fenteria.lib.chat.message.media.ChatMediaVoiceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageHelper
{

  public static ChatMessage createChatMessageFromJsonString(String jsonText)
  {
    // Null text and malformed JSON both return null, so callers must check the result.
    if (jsonText == null)
    {
      return null;
    }

    JSONObject jsonObj = null;
    try
    {
      jsonObj = new JSONObject(jsonText);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      return null;
    }

    ChatMessage chatMessage = null;

    // UNKNOWN falls to the default and comes back as a plain ChatMessage.
    ChatMessageType messageType = ChatMessageType.fromInt(jsonObj.optInt("messageType", 0));
    switch (messageType)
    {
    case PERSONAL_MESSAGE:
    {
      chatMessage = new P2PChatMessage();
    }
      break;

    case USER_EVENT_MESSAGE:
    {
      chatMessage = new UserEventMessage();
    }
      break;

    case SYSTEM_MESSAGE:
    {
      chatMessage = new SystemMessage();
    }
      break;

    case ROOM_MESSAGE:
    {
      chatMessage = new RoomChatMessage();
    }
      break;

    case GROUP_MESSAGE:
    {
      chatMessage = new GroupChatMessage();
    }
      break;

    case TVBOX_MESSAGE:
    {
      chatMessage = new TVBoxMessage();
    }
      break;

    case LIVE_BROADCAST_MESSAGE:
    {
      chatMessage = new LiveBroadcastMessage();
    }
      break;

    default:
    {
      chatMessage = new ChatMessage();
    }
      break;
    }

    // The chosen class's override runs here, so subclass keys such as receivers are read in the
    // same pass.
    chatMessage.fromJsonObject(jsonObj);
    return chatMessage;

  }

  public static ChatMediaInfo createChatMediaInfoFromJsonString(String jsonText)
  {
    if (jsonText == null)
    {
      return null;
    }

    ChatMediaInfo mediaInfo = null;

    JSONObject jsonObj = null;
    try
    {
      // An empty string, which ChatMessage passes when its mediaInfo key is absent, fails here and
      // yields null.
      jsonObj = new JSONObject(jsonText);
    }
    catch (JSONException e)
    {
      return mediaInfo;
    }

    ChatMediaType mediaType = ChatMediaType.fromInt(jsonObj.optInt("mediaType", 0));

    switch (mediaType)
    {
    case VOICE:
    {
      mediaInfo = new ChatMediaVoiceInfo();
    }
      break;

    case IMAGE:
    {
      mediaInfo = new ChatMediaImageInfo();
    }
      break;

    case TEXT:
    {
      mediaInfo = new ChatMediaTextInfo();
    }
      break;

    case LOCATION:
    {
      mediaInfo = new ChatMediaLocationInfo();
    }
      break;

    case VIDEO:
    {
      mediaInfo = new ChatMediaVideoInfo();
    }
      break;

    case NOTICE:
    {
      mediaInfo = new ChatMediaNoticeInfo();
    }
      break;

    case COMPOSITION:
    {
      mediaInfo = new ChatMediaCompositionInfo();
    }
      break;
      
    case GROUPSHARE: {
      mediaInfo = new ChatMediaGroupShareInfo();
    } break;
    
    case PAGE: {
      mediaInfo = new ChatMediaPageInfo();
    } break;
    case GROUP_CHECK: {
      mediaInfo = new ChatMediaGroupCheckInfo();
    } break;
    // An unrecognised media type still yields an object, the base ChatMediaInfo, rather than null.
    default:
    {
      mediaInfo = new ChatMediaInfo();
    }
      break;
    }

    // Only successfully parsed JSON reaches this point. Unlike message parsing, no fallback is
    // made for bad text.
    mediaInfo.fromJsonObject(jsonObj);

    return mediaInfo;
  }

}
