/*
 * Lists the message kinds with a label and a wire code, and turns a code back into a kind.
 * ChatMessageHelper uses the result to choose which message class to build.
 */
package com.fenteria.lib.chat.message;

public enum ChatMessageType
{
  /**
   * Codes are sparse: 1, 2, 4, 5, 9, 20 and 21. Any other int, 3 included, yields UNKNOWN.
   */
  UNKNOWN("UNKNOWN", 0), PERSONAL_MESSAGE("PERSIONAL", 1), GROUP_MESSAGE("GROUP", 2), USER_EVENT_MESSAGE("USER", 4), SYSTEM_MESSAGE(
      "SYSTEM", 5), ROOM_MESSAGE("ROOM", 9), TVBOX_MESSAGE("TVBOX", 20), 
      LIVE_BROADCAST_MESSAGE("LIVECAST", 21);

  private String name = null;
  private int type = 0;

  private ChatMessageType(String name, int type)
  {
    setName(name);
    setType(type);
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public static ChatMessageType fromString(String type)
  {
    int intType = 0;
    try
    {
      intType = Integer.valueOf(type);
    }
    catch (NumberFormatException e)
    {
    }

    return fromInt(intType);
  }

  public static ChatMessageType fromInt(int type)
  {
    ChatMessageType messageType = ChatMessageType.UNKNOWN;

    // This lookup is a hand-written switch rather than a scan of values(), so a new constant needs
    // its own case here or its code resolves to UNKNOWN.
    switch (type)
    {

    case 1:
      messageType = ChatMessageType.PERSONAL_MESSAGE;
      break;

    case 2:
      messageType = ChatMessageType.GROUP_MESSAGE;
      break;

    case 4:
      messageType = ChatMessageType.USER_EVENT_MESSAGE;
      break;

    case 5:
      messageType = ChatMessageType.SYSTEM_MESSAGE;
      break;

    case 9:
      messageType = ChatMessageType.ROOM_MESSAGE;
      break;

    case 20:
      messageType = ChatMessageType.TVBOX_MESSAGE;
      break;

    case 21:
      messageType = ChatMessageType.LIVE_BROADCAST_MESSAGE;
      break;

      default:
        break;
    }
    return messageType;
  }
}
