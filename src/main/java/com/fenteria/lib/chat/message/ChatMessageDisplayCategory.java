/*
 * Pairs each display category with a short label and a numeric code, and resolves ints or numeric
 * strings back to a category, falling back to UNKNOWN.
 */
package com.fenteria.lib.chat.message;

public enum ChatMessageDisplayCategory
{
  /**
   * Codes run 0 to 7 and then 101 to 109, so 8 through 100 all resolve to UNKNOWN. Labels can
   * differ from constant names, as with RLSHIP for RELATIONSHIP.
   */
  UNKNOWN("UNKNOWN", 0), COMMENT("COMMENT", 1), SHARE("SHARE", 2), RELATIONSHIP("RLSHIP", 3), GIFT("GIFT", 4), ALBUM(
      "ALBUM", 5), GROUP("GROUP", 6), K_GOD("K_GOD", 7), COMPOSITION("COMPO", 101), CHOROUS("CHOROUS", 102), GOLD(
      "GOLD", 103), UPGRADE("UPG", 104), RANKING("RANK", 105), ASSISTANT("ASSIST", 106), GROUP_INVITE("GROUP_INVITE",
      107), GROUP_APPLY("GROUP_APPLY", 108), DIAMOND("DIAMOND", 109);

  private String name = null;
  private int type = 0;

  private ChatMessageDisplayCategory(String name, int type)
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

  public static ChatMessageDisplayCategory fromString(String type)
  {
    int intType = 0;
    try
    {
      // Null or non-numeric text leaves intType at 0, which is UNKNOWN's code.
      intType = Integer.valueOf(type);
    }
    catch (NumberFormatException e)
    {
    }

    return fromInt(intType);
  }

  public static ChatMessageDisplayCategory fromInt(int type)
  {
    ChatMessageDisplayCategory messageType = ChatMessageDisplayCategory.UNKNOWN;

    for (ChatMessageDisplayCategory displayCategory : ChatMessageDisplayCategory.values())
    {
      if (type == displayCategory.getType())
      {
        messageType = displayCategory;
        break;
      }
    }
    return messageType;
  }
}
