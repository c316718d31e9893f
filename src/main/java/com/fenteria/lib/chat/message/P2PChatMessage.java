/*
 * A personal message with no extra fields; its constructor sets PERSONAL_MESSAGE, which
 * ChatMessageHelper matches on code 1.
 */
package com.fenteria.lib.chat.message;

public class P2PChatMessage extends ChatMessage
{
  private static final long serialVersionUID = 5098941109231742149L;

  public static P2PChatMessage fromJsonString(String jsonText)
  {
    P2PChatMessage message = new P2PChatMessage();
    message.fromJson(jsonText);
    return message;
  }
  
  public P2PChatMessage()
  {
    this.setMessageType(ChatMessageType.PERSONAL_MESSAGE);
  }
}
