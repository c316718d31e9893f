/*
 * Maps the numeric command codes 0 to 23 to constants, whether a code arrives as an int or as
 * text. Any unmatched code becomes COMMAND_UNKNOWN.
 */
package com.fenteria.lib.chat.message;

public enum ChatMessageCommandType
{
  COMMAND_UNKNOWN(0), REDIRECT_TO_PHOTO_ALBUM(1), REDIRECT_TO_CHAT_PAGE(2), REDIRECT_TO_PHOTO_COMMENT(3), REDIRECT_TO_COMPOSITION_COMMENT(4), REDIRECT_TO_COMPOSITION_PAGE(5), REDIRECT_TO_PHOTO_PAGE(
      6), REDIRECT_TO_PLAYER_PAGE(7), REDIRECT_TO_PLAYER_PAGE2(8), REDIRECT_TO_CHORUS_PAGE(9), REDIRECT_TO_CHORUS_PAGE_FROM_NEW_COMPOSITION(
      10), EVENT_ADD_EXTRA_COIN_MESSAGE(11), EVENT_PLAYER_UPGRADE(12), EVENT_RANKING_CHNAGED(13), REDIRECT_TO_COMMENT_REPLY_LIST(
      14), REDIRECT_TO_GROUP_CHAT(15), REDIRECT_TO_GROUP_APPROVE(16), REDIRECT_TO_GROUP_INVITE(17), REDIRECT_TO_GROUP_QUIT(
      18), EVENT_ADD_DIAMOND_MESSAGE(19), REDIRECT_TO_GROUP_INVITE_VERIFY(20), REDIRECT_TO_KGOD_CREATE(21), REDIRECT_TO_KGOD_EVALUATE(
      22), REDIRECT_TO_KGOD_CANCEL(23);

  private int type = 0;

  private ChatMessageCommandType(int type)
  {
    setType(type);
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public static ChatMessageCommandType fromString(String type)
  {
    int intType = 0;
    try
    {
      // Null and non-numeric text both throw NumberFormatException here and leave intType at 0, so
      // "abc" resolves to COMMAND_UNKNOWN.
      intType = Integer.valueOf(type);
    }
    catch (NumberFormatException e)
    {
    }

    return fromInt(intType);
  }

  public static ChatMessageCommandType fromInt(int type)
  {
    ChatMessageCommandType cmdType = ChatMessageCommandType.COMMAND_UNKNOWN;

    // Scans in declaration order. Passing "14" through fromString gives
    // REDIRECT_TO_COMMENT_REPLY_LIST, while 99 matches nothing and stays COMMAND_UNKNOWN.
    for (ChatMessageCommandType commandType : ChatMessageCommandType.values())
    {
      if (type == commandType.getType())
      {
        cmdType = commandType;
        break;
      }
    }
    return cmdType;
  }
};
