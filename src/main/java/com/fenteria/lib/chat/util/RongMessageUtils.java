/*
 * Converts chat messages between the app's ChatMessage classes and the Rong message classes, and
 * turns Rong content bodies into JSON and back with one shared Gson instance. For outgoing
 * messages, buildRongContentByChatMessage fills a RongBaseContentBody and uses
 * buildRongMediaFromChatMedia for the media part; rongContentToJson then writes that body. For
 * incoming messages, rongContentFromJson rebuilds the body and re-reads its nested media and
 * source objects as the subclasses named by its mediaType and source codes.
 * buildChatMessageByRongContent and buildChatMediaFromRongMedia then cast to those subclasses, so
 * incoming bodies must pass through that re-read, or be built with matching subclasses, before
 * conversion.
 */
package com.fenteria.lib.chat.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenteria.lib.chat.message.ChatMessage;
import com.fenteria.lib.chat.message.ChatMessageCommandType;
import com.fenteria.lib.chat.message.ChatMessageDisplayCategory;
import com.fenteria.lib.chat.message.ChatMessageType;
import com.fenteria.lib.chat.message.GroupChatMessage;
import com.fenteria.lib.chat.message.LiveBroadcastMessage;
import com.fenteria.lib.chat.message.P2PChatMessage;
import com.fenteria.lib.chat.message.RoomChatMessage;
import com.fenteria.lib.chat.message.SystemMessage;
import com.fenteria.lib.chat.message.TVBoxMessage;
import com.fenteria.lib.chat.message.UserEventMessage;
import com.fenteria.lib.chat.message.media.ChatMediaCompositionInfo;
import com.fenteria.lib.chat.message.media.ChatMediaGiftInfo;
import com.fenteria.lib.chat.message.media.ChatMediaGroupCheckInfo;
import com.fenteria.lib.chat.message.media.ChatMediaGroupShareInfo;
import com.fenteria.lib.chat.message.media.ChatMediaImageInfo;
import com.fenteria.lib.chat.message.media.ChatMediaInfo;
import com.fenteria.lib.chat.message.media.ChatMediaLiveInfo;
import com.fenteria.lib.chat.message.media.ChatMediaLocationInfo;
import com.fenteria.lib.chat.message.media.ChatMediaNoticeInfo;
import com.fenteria.lib.chat.message.media.ChatMediaPageInfo;
import com.fenteria.lib.chat.message.media.ChatMediaPropInfo;
import com.fenteria.lib.chat.message.media.ChatMediaTextInfo;
import com.fenteria.lib.chat.message.media.ChatMediaType;
import com.fenteria.lib.chat.message.media.ChatMediaVideoInfo;
import com.fenteria.lib.chat.message.media.ChatMediaVoiceInfo;
import com.fenteria.lib.chat.message.rong.RongBaseContentBody;
import com.fenteria.lib.chat.message.rong.RongMessage;
import com.fenteria.lib.chat.message.rong.chatsource.GroupChatSource;
import com.fenteria.lib.chat.message.rong.chatsource.LiveBroadcastChatSource;
import com.fenteria.lib.chat.message.rong.chatsource.P2PChatSource;
import com.fenteria.lib.chat.message.rong.chatsource.RongChatSource;
import com.fenteria.lib.chat.message.rong.chatsource.RoomChatSource;
import com.fenteria.lib.chat.message.rong.chatsource.SystemChatSource;
import com.fenteria.lib.chat.message.rong.chatsource.TVBoxChatSource;
import com.fenteria.lib.chat.message.rong.chatsource.UserEventChatSource;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaCompositionInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaGiftInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaGroupCheckInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaGroupShareInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaImageInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaLiveInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaLocationInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaNoticeInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaPageInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaPropInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaTextInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaVideoInfo;
import com.fenteria.lib.chat.message.rong.media.RongChatMediaVoiceInfo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 融云消息解析工具类
 */
public class RongMessageUtils {
    /**
     * The logger is looked up by a fixed name rather than by class, so logging settings can route
     * it by that name. Both JSON methods log the full payload through it at info level.
     */
    private static final Logger logger = LoggerFactory.getLogger("RONG_CONTENT");
    /**
     * The one Gson instance is reused by every serialize and parse call. Gson keeps no state
     * between calls, so sharing it across threads works.
     */
    private static final Gson gson = new Gson();

    // Rong media classes by ChatMediaType code (0 = unknown)
    private static final Class<? extends RongChatMediaInfo>[] RONG_MEDIA = new Class[] { RongChatMediaInfo.class,
            RongChatMediaVoiceInfo.class, RongChatMediaImageInfo.class, RongChatMediaTextInfo.class, RongChatMediaLocationInfo.class,
            RongChatMediaVideoInfo.class, RongChatMediaCompositionInfo.class, RongChatMediaLiveInfo.class, RongChatMediaGiftInfo.class,
            RongChatMediaPropInfo.class, RongChatMediaNoticeInfo.class, RongChatMediaGroupShareInfo.class, RongChatMediaPageInfo.class,
            RongChatMediaGroupCheckInfo.class };

    /**
     * Picks the chat source subclass that Gson should read for a message type. Any type not listed
     * falls back to the base RongChatSource, so Gson skips JSON fields that only a subclass
     * declares. A null type throws NullPointerException, because Java cannot switch on a null
     * enum.
     */
    private static Class<? extends RongChatSource> rongSourceClass(ChatMessageType type) {
        switch (type) {
            case GROUP_MESSAGE: return GroupChatSource.class;
            case LIVE_BROADCAST_MESSAGE: return LiveBroadcastChatSource.class;
            case PERSONAL_MESSAGE: return P2PChatSource.class;
            case ROOM_MESSAGE: return RoomChatSource.class;
            case SYSTEM_MESSAGE: return SystemChatSource.class;
            case TVBOX_MESSAGE: return TVBoxChatSource.class;
            case USER_EVENT_MESSAGE: return UserEventChatSource.class;
            default: return RongChatSource.class;
        }
    }

    // Adds the receivers, leaving out the direct recipient that already leads the list
    private static void addReceivers(List<String> toUserIds, List<String> receivers, String toUserId) {
        // Null entries are kept, and so are duplicates other than toUserId. For example, toUserId
        // "u1" with receivers [null, "u2", "u2", "u1"] appends [null, "u2", "u2"]. If toUserId is
        // null, no receiver equals it, so every receiver is appended.
        for (String receiver : receivers) {
            // The null test comes first so that equals is never called on a null entry. A null
            // receiver still passes the test and is added.
            if (receiver == null || !receiver.equals(toUserId)) {
                toUserIds.add(receiver);
            }
        }
    }

    // An empty message of the class of its type
    private static ChatMessage newChatMessage(ChatMessageType type) {
        // Used on the incoming path so that the later casts to GroupChatMessage, RoomChatMessage
        // and the rest match the object created here. Unmatched types get a plain ChatMessage. A
        // null type throws NullPointerException at the switch.
        switch (type) {
            case GROUP_MESSAGE: return new GroupChatMessage();
            case LIVE_BROADCAST_MESSAGE: return new LiveBroadcastMessage();
            case PERSONAL_MESSAGE: return new P2PChatMessage();
            case ROOM_MESSAGE: return new RoomChatMessage();
            case SYSTEM_MESSAGE: return new SystemMessage();
            case TVBOX_MESSAGE: return new TVBoxMessage();
            case USER_EVENT_MESSAGE: return new UserEventMessage();
            default: return new ChatMessage();
        }
    }

    /**
     * RongContent转json
     */
    public static final String rongContentToJson(RongBaseContentBody content) {
        // Gson writes the fields of the runtime subclasses held in mediaInfo and chatSource, but
        // it writes no class names. That is why rongContentFromJson must use the mediaType and
        // source numbers to rebuild those objects. A null content is written as the text "null".
        String jsonStr = gson.toJson(content);
        // The whole outgoing JSON is logged at info level before it is returned.
        logger.info(">>>>>>>>>>>>>>>send : {}", jsonStr);
        return jsonStr;
    }

    /**
     * json转RongContent
     */
    public static final RongBaseContentBody rongContentFromJson(String jsonStr) {
        // This first pass fills only the fields declared on RongBaseContentBody, so the nested
        // objects do not yet have their subclass fields. Gson returns null for null or empty input
        // and throws JsonSyntaxException for malformed JSON.
        RongBaseContentBody body = gson.fromJson(jsonStr, RongBaseContentBody.class);
        // A null body skips the second pass and is logged and returned as null.
        if (body != null) {
            // The nested objects are read again as the classes their type fields name
            JsonObject json = JsonParser.parseString(jsonStr).getAsJsonObject();
            // The media code is an index into RONG_MEDIA, which has 14 entries (indices 0 to 13).
            int media = body.getMediaType();
            // The bounds test keeps a bad code from throwing. For example, mediaType 3 reads
            // RongChatMediaTextInfo, while 14 or -1 reads the base RongChatMediaInfo. If there is
            // no "mediaInfo" key, json.get returns null, Gson returns null, and mediaInfo becomes
            // null.
            body.setMediaInfo(gson.fromJson(json.get("mediaInfo"), media >= 0 && media < RONG_MEDIA.length ? RONG_MEDIA[media] : RongChatMediaInfo.class));
            // The source code is turned into a message type and then into a chat source class. A
            // missing "chatSource" key leaves chatSource null in the same way.
            body.setChatSource(gson.fromJson(json.get("chatSource"), rongSourceClass(ChatMessageType.fromInt(body.getSource()))));
        }
        // Logs the raw JSON and the rebuilt body together, so a field lost in the re-read shows up
        // next to its source text.
        logger.info("<<<<<<<<<<<<<<rec : {},\n body : {}", jsonStr, body);
        return body;
    }

    /**
     * 由ChatMessage创建RongMessage
     */
    public static final RongMessage buildRongContentByChatMessage(ChatMessage chatMessage) {
        // chatMessage and its media info, display category and message type must all be non-null,
        // because each one is dereferenced below.
        RongMessage rongMessage = new RongMessage();
        List<String> toUserIds = new ArrayList<>();
        // The direct recipient, if present, is put at index 0; buildChatMessageByRongContent later
        // reads index 0 back as toUserId. A null or empty toUserId adds nothing, so for group
        // messages the receivers alone fill the list.
        if (chatMessage.getToUserId() != null && chatMessage.getToUserId().length() > 0) {
            toUserIds.add(chatMessage.getToUserId());
        }
        RongBaseContentBody rongContent = new RongBaseContentBody();
        rongContent.setFromUserId(chatMessage.getFromUserId());
        rongContent.setFromUserNickName(chatMessage.getFromUserNickName());
        rongContent.setFromUserHeadImgPath(chatMessage.getFromUserHeadImgPath());
        rongContent.setSubject(chatMessage.getSubject());
        rongContent.setBody(chatMessage.getBody());
        // The media code is taken from the media object itself, the same value
        // buildRongMediaFromChatMedia switches on. So the code always names the class actually
        // written, which the reader needs for its RONG_MEDIA lookup.
        rongContent.setMediaType(chatMessage.getMediaInfo().getMediaType().getType());
        rongContent.setMessageCategory(chatMessage.getMessageCategory().getType());
        // The source field carries the message type code. On the incoming side it selects both the
        // chat source class and the ChatMessage subclass.
        rongContent.setSource(chatMessage.getMessageType().getType());
        rongContent.setMediaInfo(buildRongMediaFromChatMedia(chatMessage.getMediaInfo()));

        // Each branch casts chatMessage to the subclass for its type, so a message whose type and
        // class disagree throws ClassCastException. A type outside these seven branches leaves
        // chatSource unset.
        if (chatMessage.getMessageType() == ChatMessageType.GROUP_MESSAGE) {
            GroupChatMessage tmpMessage = (GroupChatMessage) chatMessage;
            GroupChatSource chatSource = new GroupChatSource();
            chatSource.setGroupId(tmpMessage.getGroupId());
            chatSource.setGroupImageHead(tmpMessage.getGroupImageHead());
            chatSource.setGroupName(tmpMessage.getGroupName());
            rongContent.setChatSource(chatSource);

            // Group receivers are appended after the direct recipient, which is not listed twice.
            // Example: toUserId "u1" with receivers ["u2", "u1"] gives ["u1", "u2"].
            // getReceivers() must not be null, or addReceivers throws NullPointerException.
            addReceivers(toUserIds, tmpMessage.getReceivers(), chatMessage.getToUserId());
        } else if (chatMessage.getMessageType() == ChatMessageType.LIVE_BROADCAST_MESSAGE) {
            LiveBroadcastMessage tmpMessage = (LiveBroadcastMessage) chatMessage;
            LiveBroadcastChatSource chatSource = new LiveBroadcastChatSource();
            chatSource.setGroupId(tmpMessage.getGroupId());
            chatSource.setGroupImageHead(tmpMessage.getGroupImageHead());
            chatSource.setGroupName(tmpMessage.getGroupName());
            rongContent.setChatSource(chatSource);

            // Same rule as for group messages: the direct recipient comes first, then the other
            // receivers.
            addReceivers(toUserIds, tmpMessage.getReceivers(), chatMessage.getToUserId());
        } else if (chatMessage.getMessageType() == ChatMessageType.PERSONAL_MESSAGE) {
            // Personal messages still get a chat source object, though it is empty, so the content
            // always has a source for these types.
            P2PChatSource chatSource = new P2PChatSource();
            rongContent.setChatSource(chatSource);
        } else if (chatMessage.getMessageType() == ChatMessageType.ROOM_MESSAGE) {
            // Room messages copy only the room id and the on-top flag. Their recipient list holds
            // at most the direct recipient.
            RoomChatMessage tmpMessage = (RoomChatMessage) chatMessage;
            RoomChatSource chatSource = new RoomChatSource();
            chatSource.setRoomId(tmpMessage.getRoomId());
            chatSource.setOnTop(tmpMessage.isOnTop());
            rongContent.setChatSource(chatSource);
        } else if (chatMessage.getMessageType() == ChatMessageType.SYSTEM_MESSAGE) {
            SystemMessage tmpMessage = (SystemMessage) chatMessage;
            SystemChatSource chatSource = new SystemChatSource();
            chatSource.setCommandRelatedUid(tmpMessage.getCommandRelatedUid());
            // The command type is stored as its int code, so getCommandType must not return null.
            // The reader turns the code back into an enum with ChatMessageCommandType.fromInt.
            chatSource.setCommandType(tmpMessage.getCommandType().getType());
            rongContent.setChatSource(chatSource);
        } else if (chatMessage.getMessageType() == ChatMessageType.TVBOX_MESSAGE) {
            TVBoxMessage tmpMessage = (TVBoxMessage) chatMessage;
            TVBoxChatSource chatSource = new TVBoxChatSource();
            // The TV box type is copied as is, with no enum conversion, and is read back the same
            // way.
            chatSource.setType(tmpMessage.getType());
            rongContent.setChatSource(chatSource);
        } else if (chatMessage.getMessageType() == ChatMessageType.USER_EVENT_MESSAGE) {
            UserEventMessage tmpMessage = (UserEventMessage) chatMessage;
            UserEventChatSource chatSource = new UserEventChatSource();
            chatSource.setCommandRelatedUid(tmpMessage.getCommandRelatedUid());
            chatSource.setCommandType(tmpMessage.getCommandType().getType());
            rongContent.setChatSource(chatSource);
        }

        // The sender id is set on the outer message as well as inside the content body, which
        // received it above.
        rongMessage.setFromUserId(chatMessage.getFromUserId());
        // The list can be empty, for example for a personal message with no toUserId.
        rongMessage.setToUserIds(toUserIds);

        rongMessage.setContent(rongContent);
        return rongMessage;
    }

    /**
     * 由RongMessage创建ChatMessage
     */
    public static final ChatMessage buildChatMessageByRongContent(RongMessage rongMessage) {
        // Expects content whose mediaInfo and chatSource are the subclasses named by its codes, as
        // rongContentFromJson produces. getToUserIds must not return null, because its size is
        // read below.
        RongBaseContentBody rongContent = rongMessage.getContent();
        // The source code both selects the subclass created here and, a few lines below, is stored
        // as the message type. So the casts in the branches match the created object.
        ChatMessage chatMessage = newChatMessage(ChatMessageType.fromInt(rongContent.getSource()));
        // Only the first id becomes toUserId. If the message was built with an empty toUserId and
        // receivers ["u2", "u3"], the list is ["u2", "u3"] and "u2" comes back as toUserId.
        if (rongMessage.getToUserIds().size() > 0) {
            chatMessage.setToUserId(rongMessage.getToUserIds().get(0));
        }

        chatMessage.setFromUserId(rongContent.getFromUserId());
        chatMessage.setFromUserNickName(rongContent.getFromUserNickName());
        chatMessage.setFromUserHeadImgPath(rongContent.getFromUserHeadImgPath());
        chatMessage.setSubject(rongContent.getSubject());
        chatMessage.setBody(rongContent.getBody());

        // The display category is rebuilt from its int code, the reverse of getType on the
        // outgoing side.
        chatMessage.setMessageCategory(ChatMessageDisplayCategory.fromInt(rongContent.getMessageCategory()));
        chatMessage.setMessageType(ChatMessageType.fromInt(rongContent.getSource()));

        // The media type code chooses the conversion branch, and the media object must be the
        // matching Rong subclass for the cast inside to succeed.
        chatMessage.setMediaInfo(buildChatMediaFromRongMedia(ChatMediaType.fromInt(rongContent.getMediaType()), rongContent.getMediaInfo()));

        if (chatMessage.getMessageType() == ChatMessageType.GROUP_MESSAGE) {
            GroupChatMessage tmpMessage = (GroupChatMessage) chatMessage;
            // If chatSource was not read as a GroupChatSource, this cast throws
            // ClassCastException. If it is null, getGroupId throws NullPointerException.
            GroupChatSource chatSource = (GroupChatSource) rongContent.getChatSource();
            tmpMessage.setGroupId(chatSource.getGroupId());
            tmpMessage.setGroupImageHead(chatSource.getGroupImageHead());
            tmpMessage.setGroupName(chatSource.getGroupName());
            // Receivers gets the whole recipient list, including the direct recipient at index 0.
            // Example: toUserId "u1" with receivers ["u2", "u1"] is sent as ["u1", "u2"], and
            // comes back with toUserId "u1" and receivers ["u1", "u2"].
            tmpMessage.setReceivers(rongMessage.getToUserIds());
        } else if (chatMessage.getMessageType() == ChatMessageType.LIVE_BROADCAST_MESSAGE) {
            LiveBroadcastMessage tmpMessage = (LiveBroadcastMessage) chatMessage;
            LiveBroadcastChatSource chatSource = (LiveBroadcastChatSource) rongContent.getChatSource();
            tmpMessage.setGroupId(chatSource.getGroupId());
            tmpMessage.setGroupImageHead(chatSource.getGroupImageHead());
            tmpMessage.setGroupName(chatSource.getGroupName());
            // As for group messages, the whole recipient list, direct recipient included, becomes
            // the receivers.
            tmpMessage.setReceivers(rongMessage.getToUserIds());
        } else if (chatMessage.getMessageType() == ChatMessageType.PERSONAL_MESSAGE) {
            // personal messages carry no extra chat source data
        } else if (chatMessage.getMessageType() == ChatMessageType.ROOM_MESSAGE) {
            RoomChatMessage tmpMessage = (RoomChatMessage) chatMessage;
            // Needs chatSource to have been read as RoomChatSource, which rongSourceClass gives
            // for the room message code.
            RoomChatSource chatSource = (RoomChatSource) rongContent.getChatSource();
            tmpMessage.setRoomId(chatSource.getRoomId());
            tmpMessage.setOnTop(chatSource.isOnTop());
        } else if (chatMessage.getMessageType() == ChatMessageType.SYSTEM_MESSAGE) {
            SystemMessage tmpMessage = (SystemMessage) chatMessage;
            SystemChatSource chatSource = (SystemChatSource) rongContent.getChatSource();
            tmpMessage.setCommandRelatedUid(chatSource.getCommandRelatedUid());
            // Turns the stored int code back into the command type enum.
            tmpMessage.setCommandType(ChatMessageCommandType.fromInt(chatSource.getCommandType()));
        } else if (chatMessage.getMessageType() == ChatMessageType.TVBOX_MESSAGE) {
            TVBoxMessage tmpMessage = (TVBoxMessage) chatMessage;
            TVBoxChatSource chatSource = (TVBoxChatSource) rongContent.getChatSource();
            // The TV box type is copied without conversion, matching how it was written.
            tmpMessage.setType(chatSource.getType());
        } else if (chatMessage.getMessageType() == ChatMessageType.USER_EVENT_MESSAGE) {
            UserEventMessage tmpMessage = (UserEventMessage) chatMessage;
            UserEventChatSource chatSource = (UserEventChatSource) rongContent.getChatSource();
            tmpMessage.setCommandRelatedUid(chatSource.getCommandRelatedUid());
            // Same conversion as for system messages: the related uid is copied and the int code
            // becomes the enum.
            tmpMessage.setCommandType(ChatMessageCommandType.fromInt(chatSource.getCommandType()));
        }
        return chatMessage;
    }

    /**
     * The type argument, not the runtime class of rongMedia, chooses the branch, so the two must
     * agree or the cast throws ClassCastException. rongMedia must not be null, because pushFlag is
     * read from it after the switch. GIFT, NOTICE, PROP, TEXT and GROUP_CHECK copy no fields here
     * beyond pushFlag.
     */
    public static ChatMediaInfo buildChatMediaFromRongMedia(ChatMediaType type, RongChatMediaInfo rongMedia) {
        ChatMediaInfo result;
        switch (type) {
            case COMPOSITION: {
                ChatMediaCompositionInfo resultCOMPOSITION = new ChatMediaCompositionInfo();
                // Casting only after the case is chosen means the base RongChatMediaInfo, which
                // the reader uses for out-of-range codes, reaches only cases that do not cast.
                RongChatMediaCompositionInfo tmpCOMPOSITION = (RongChatMediaCompositionInfo) rongMedia;
                resultCOMPOSITION.setNickName(tmpCOMPOSITION.getNickName());
                resultCOMPOSITION.setSongId(tmpCOMPOSITION.getSongId());
                resultCOMPOSITION.setSongName(tmpCOMPOSITION.getSongName());
                resultCOMPOSITION.setSongPath(tmpCOMPOSITION.getSongPath());

                result = resultCOMPOSITION;
            }
            break;
            case GIFT: {
                // A gift result is a new object with only pushFlag filled in below; no gift fields
                // are copied.
                ChatMediaGiftInfo resultGIFT = new ChatMediaGiftInfo();

                result = resultGIFT;
            }
            break;
            case GROUPSHARE: {
                ChatMediaGroupShareInfo resultGROUPSHARE = new ChatMediaGroupShareInfo();
                RongChatMediaGroupShareInfo tmpGROUPSHARE = (RongChatMediaGroupShareInfo) rongMedia;
                resultGROUPSHARE.setGroupDesc(tmpGROUPSHARE.getGroupDesc());
                resultGROUPSHARE.setGroupHead(tmpGROUPSHARE.getGroupHead());
                resultGROUPSHARE.setGroupId(tmpGROUPSHARE.getGroupId());
                resultGROUPSHARE.setGroupName(tmpGROUPSHARE.getGroupName());
                resultGROUPSHARE.setGuid(tmpGROUPSHARE.getGuid());
                resultGROUPSHARE.setMaxMember(tmpGROUPSHARE.getMaxMember());
                resultGROUPSHARE.setNumMember(tmpGROUPSHARE.getNumMember());

                result = resultGROUPSHARE;
            }
            break;
            case IMAGE: {
                ChatMediaImageInfo resultIMAGE = new ChatMediaImageInfo();
                RongChatMediaImageInfo tmpIMAGE = (RongChatMediaImageInfo) rongMedia;
                resultIMAGE.setFileSize(tmpIMAGE.getFileSize());
                resultIMAGE.setHeight(tmpIMAGE.getHeight());
                resultIMAGE.setWidth(tmpIMAGE.getWidth());

                result = resultIMAGE;
            }
            break;
            case LIVE: {
                ChatMediaLiveInfo resultLIVE = new ChatMediaLiveInfo();
                RongChatMediaLiveInfo tmpLIVE = (RongChatMediaLiveInfo) rongMedia;
                resultLIVE.setEndTime(tmpLIVE.getEndTime());
                resultLIVE.setOnline(tmpLIVE.getOnline());
                resultLIVE.setStartTime(tmpLIVE.getStartTime());
                resultLIVE.setUid(tmpLIVE.getUid());

                result = resultLIVE;
            }
            break;
            case LOCATION: {
                ChatMediaLocationInfo resultLOCATION = new ChatMediaLocationInfo();
                RongChatMediaLocationInfo tmpLOCATION = (RongChatMediaLocationInfo) rongMedia;
                resultLOCATION.setFileSize(tmpLOCATION.getFileSize());
                resultLOCATION.setImgHeight(tmpLOCATION.getImgHeight());
                resultLOCATION.setImgWidth(tmpLOCATION.getImgWidth());
                resultLOCATION.setLatitude(tmpLOCATION.getLatitude());
                resultLOCATION.setLocation(tmpLOCATION.getLocation());
                resultLOCATION.setLongitude(tmpLOCATION.getLongitude());

                result = resultLOCATION;
            }
            break;
            case NOTICE: {
                // Notice media carries no fields of its own here beyond pushFlag.
                ChatMediaNoticeInfo resultNOTICE = new ChatMediaNoticeInfo();

                result = resultNOTICE;
            }
            break;
            case PAGE: {
                ChatMediaPageInfo resultPAGE = new ChatMediaPageInfo();
                RongChatMediaPageInfo tmpPAGE = (RongChatMediaPageInfo) rongMedia;
                resultPAGE.setImage(tmpPAGE.getImage());
                resultPAGE.setTitle(tmpPAGE.getTitle());
                resultPAGE.setUrl(tmpPAGE.getUrl());

                result = resultPAGE;
            }
            break;
            case PROP: {
                // Prop media carries no fields of its own here beyond pushFlag.
                ChatMediaPropInfo resultPROP = new ChatMediaPropInfo();

                result = resultPROP;
            }
            break;
            case TEXT: {
                // Text media copies no fields here beyond pushFlag.
                ChatMediaTextInfo resultTEXT = new ChatMediaTextInfo();

                result = resultTEXT;
            }
            break;
            case VIDEO: {
                ChatMediaVideoInfo resultVIDEO = new ChatMediaVideoInfo();
                RongChatMediaVideoInfo tmpVIDEO = (RongChatMediaVideoInfo) rongMedia;
                resultVIDEO.setDuration(tmpVIDEO.getDuration());
                resultVIDEO.setFileSize(tmpVIDEO.getFileSize());
                resultVIDEO.setImgHeight(tmpVIDEO.getImgHeight());
                resultVIDEO.setImgWidth(tmpVIDEO.getImgWidth());

                result = resultVIDEO;
            }
            break;
            case VOICE: {
                ChatMediaVoiceInfo resultVOICE = new ChatMediaVoiceInfo();
                RongChatMediaVoiceInfo tmpVOICE = (RongChatMediaVoiceInfo) rongMedia;
                resultVOICE.setDuration(tmpVOICE.getDuration());
                resultVOICE.setFileSize(tmpVOICE.getFileSize());

                result = resultVOICE;
            }
            break;
            case GROUP_CHECK: {
                // Group check media copies no fields here beyond pushFlag.
                ChatMediaGroupCheckInfo resultGROUP_CHECK = new ChatMediaGroupCheckInfo();

                result = resultGROUP_CHECK;
            }
            break;
            default:
                // Unknown or unmatched types produce the base ChatMediaInfo, so the caller still
                // gets an object with pushFlag set.
                result = new ChatMediaInfo();
                break;
        }

        // pushFlag is copied after the switch, so every branch, the default included, carries it.
        result.setPushFlag(rongMedia.getPushFlag());

        return result;

    }

    /**
     * The branch is chosen by the object's own getMediaType, so the object must be the subclass
     * that matches the code it reports, or the cast throws ClassCastException. The case list and
     * copied fields mirror buildChatMediaFromRongMedia, so a round trip keeps the same fields for
     * each type.
     */
    public static RongChatMediaInfo buildRongMediaFromChatMedia(ChatMediaInfo rongMedia) {
        ChatMediaType type = rongMedia.getMediaType();
        RongChatMediaInfo result;
        switch (type) {
            case COMPOSITION: {
                RongChatMediaCompositionInfo resultCOMPOSITION = new RongChatMediaCompositionInfo();
                ChatMediaCompositionInfo tmpCOMPOSITION = (ChatMediaCompositionInfo) rongMedia;
                resultCOMPOSITION.setNickName(tmpCOMPOSITION.getNickName());
                resultCOMPOSITION.setSongId(tmpCOMPOSITION.getSongId());
                resultCOMPOSITION.setSongName(tmpCOMPOSITION.getSongName());
                resultCOMPOSITION.setSongPath(tmpCOMPOSITION.getSongPath());

                result = resultCOMPOSITION;
            }
            break;
            case GIFT: {
                // Gift media is sent with only pushFlag, which is set after the switch.
                RongChatMediaGiftInfo resultGIFT = new RongChatMediaGiftInfo();

                result = resultGIFT;
            }
            break;
            case GROUPSHARE: {
                RongChatMediaGroupShareInfo resultGROUPSHARE = new RongChatMediaGroupShareInfo();
                ChatMediaGroupShareInfo tmpGROUPSHARE = (ChatMediaGroupShareInfo) rongMedia;
                resultGROUPSHARE.setGroupDesc(tmpGROUPSHARE.getGroupDesc());
                resultGROUPSHARE.setGroupHead(tmpGROUPSHARE.getGroupHead());
                resultGROUPSHARE.setGroupId(tmpGROUPSHARE.getGroupId());
                resultGROUPSHARE.setGroupName(tmpGROUPSHARE.getGroupName());
                resultGROUPSHARE.setGuid(tmpGROUPSHARE.getGuid());
                resultGROUPSHARE.setMaxMember(tmpGROUPSHARE.getMaxMember());
                resultGROUPSHARE.setNumMember(tmpGROUPSHARE.getNumMember());

                result = resultGROUPSHARE;
            }
            break;
            case IMAGE: {
                // Image size and dimensions are copied. The reader restores them only if the JSON
                // mediaType code indexes RongChatMediaImageInfo in RONG_MEDIA.
                RongChatMediaImageInfo resultIMAGE = new RongChatMediaImageInfo();
                ChatMediaImageInfo tmpIMAGE = (ChatMediaImageInfo) rongMedia;
                resultIMAGE.setFileSize(tmpIMAGE.getFileSize());
                resultIMAGE.setHeight(tmpIMAGE.getHeight());
                resultIMAGE.setWidth(tmpIMAGE.getWidth());

                result = resultIMAGE;
            }
            break;
            case LIVE: {
                RongChatMediaLiveInfo resultLIVE = new RongChatMediaLiveInfo();
                ChatMediaLiveInfo tmpLIVE = (ChatMediaLiveInfo) rongMedia;
                resultLIVE.setEndTime(tmpLIVE.getEndTime());
                resultLIVE.setOnline(tmpLIVE.getOnline());
                resultLIVE.setStartTime(tmpLIVE.getStartTime());
                resultLIVE.setUid(tmpLIVE.getUid());

                result = resultLIVE;
            }
            break;
            case LOCATION: {
                RongChatMediaLocationInfo resultLOCATION = new RongChatMediaLocationInfo();
                ChatMediaLocationInfo tmpLOCATION = (ChatMediaLocationInfo) rongMedia;
                resultLOCATION.setFileSize(tmpLOCATION.getFileSize());
                resultLOCATION.setImgHeight(tmpLOCATION.getImgHeight());
                resultLOCATION.setImgWidth(tmpLOCATION.getImgWidth());
                resultLOCATION.setLatitude(tmpLOCATION.getLatitude());
                resultLOCATION.setLocation(tmpLOCATION.getLocation());
                resultLOCATION.setLongitude(tmpLOCATION.getLongitude());

                result = resultLOCATION;
            }
            break;
            case NOTICE: {
                RongChatMediaNoticeInfo resultNOTICE = new RongChatMediaNoticeInfo();

                result = resultNOTICE;
            }
            break;
            case PAGE: {
                RongChatMediaPageInfo resultPAGE = new RongChatMediaPageInfo();
                ChatMediaPageInfo tmpPAGE = (ChatMediaPageInfo) rongMedia;
                resultPAGE.setImage(tmpPAGE.getImage());
                resultPAGE.setTitle(tmpPAGE.getTitle());
                resultPAGE.setUrl(tmpPAGE.getUrl());

                result = resultPAGE;
            }
            break;
            case PROP: {
                RongChatMediaPropInfo resultPROP = new RongChatMediaPropInfo();

                result = resultPROP;
            }
            break;
            case TEXT: {
                RongChatMediaTextInfo resultTEXT = new RongChatMediaTextInfo();

                result = resultTEXT;
            }
            break;
            case VIDEO: {
                RongChatMediaVideoInfo resultVIDEO = new RongChatMediaVideoInfo();
                ChatMediaVideoInfo tmpVIDEO = (ChatMediaVideoInfo) rongMedia;
                resultVIDEO.setDuration(tmpVIDEO.getDuration());
                resultVIDEO.setFileSize(tmpVIDEO.getFileSize());
                resultVIDEO.setImgHeight(tmpVIDEO.getImgHeight());
                resultVIDEO.setImgWidth(tmpVIDEO.getImgWidth());

                result = resultVIDEO;
            }
            break;
            case VOICE: {
                RongChatMediaVoiceInfo resultVOICE = new RongChatMediaVoiceInfo();
                ChatMediaVoiceInfo tmpVOICE = (ChatMediaVoiceInfo) rongMedia;
                resultVOICE.setDuration(tmpVOICE.getDuration());
                resultVOICE.setFileSize(tmpVOICE.getFileSize());

                result = resultVOICE;
            }
            break;
            case GROUP_CHECK: {
                RongChatMediaGroupCheckInfo resultGROUP_CHECK = new RongChatMediaGroupCheckInfo();

                result = resultGROUP_CHECK;
            }
            break;
            default:
                // Unmatched types are sent as the base RongChatMediaInfo, which the reader also
                // uses for codes outside RONG_MEDIA.
                result = new RongChatMediaInfo();
                break;
        }

        // As in the reverse conversion, pushFlag is the one field copied for every media type.
        result.setPushFlag(rongMedia.getPushFlag());

        return result;
    }
}
