/*
 * Converts between Smack XMPP Message packets and the library's ChatMessage hierarchy, carrying
 * most fields as Jive properties keyed by the string constants below. On the way in,
 * createChatMessageFromXMPPMessage picks a ChatMessage subclass from the integer source property.
 * It then fills sender, group or room details, a creation time that honours delay stamps, and a
 * media object from getMediaInfoFromExtension. On the way out, createXMPPMessageFromChatMessage
 * turns user ids into addresses through getBareJID, getFullJID, getFullRoomName or a multicast
 * service, writes type-specific properties, then applies getDeviceAttr4Apns and
 * setMediaInfoToExtension. The static predicates sort incoming packets by message type, source
 * property and extensions, and an optional static logger listener receives each converted message.
 */
package com.fenteria.lib.chat.manager.xmpp;

import com.fenteria.lib.chat.connection.xmpp.XMPPChatConnection;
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

import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.address.packet.MultipleAddresses;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.packet.JivePropertiesExtension;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static; the only mutable shared state is the logger listener, and the formatter
 * and offline marker are shared read-only helpers.
 */
public class XMPPMessageUtil {
	/**
	 * Property keys for the Jive properties extension; encoder and decoder both use these
	 * constants, so changing a value changes the key written when sending and the key looked up
	 * when receiving.
	 */
	public static final String MESSAGE_ATTR_UID = "uid";
	public static final String MESSAGE_ATTR_TYPE = "type";
	public static final String MESSAGE_ATTR_SOURCE = "source";
	public static final String MESSAGE_ATTR_MEDIA_TYPE = "media_type";
	/**
	 * Key for voice and video duration; the decoder reads it with Integer.valueOf, so a fractional
	 * value such as "4.5" falls back to 0.
	 */
	public static final String MESSAGE_ATTR_MEDIA_DRUATION = "second";
	public static final String MESSAGE_ATTR_MEDIA_SIZE = "size";
	public static final String MESSAGE_ATTR_MEDIA_WIDTH = "width";
	public static final String MESSAGE_ATTR_MEDIA_HEIGHT = "height";
	public static final String MESSAGE_ATTR_MEDIA_LATITUDE = "latitude";
	public static final String MESSAGE_ATTR_MEDIA_LONGITUDE = "longitude";
	public static final String MESSAGE_ATTR_MEDIA_LOCATION = "location";
	public static final String MESSAGE_ATTR_NICKNAME = "nick_name";
	public static final String MESSAGE_ATTR_AVATAR = "avatar";
	public static final String MESSAGE_ATTR_REDIRECT_TYPE = "redirect_type";
	public static final String MESSAGE_ATTR_REDIRECT_UID = "redirect_uid";
	public static final String MESSAGE_ATTR_DISP_CATEGORY = "msg_display_category";
	/**
	 * Push flag key; an incoming message without it is treated as MESSAGE_ATTR_PUSHFLAG_OPEN, and
	 * getDeviceAttr4Apns only ever produces "1" or "0".
	 */
	public static final String MESSAGE_ATTR_PUSHFLAG = "pushFlag";
	public static final String MESSAGE_ATTR_PUSHFLAG_OPEN = "1";

	/**
	 * Written as "1" or "0"; on reading, any non-zero integer means on top, so "2" also sets it,
	 * while a non-numeric value reads as 0 and leaves it unset.
	 */
	public static final String MESSAGE_ATTR_ON_TOP = "is_on_top";

	public static final String MESSAGE_ATTR_GROUP_UID = "group_uid";
	/**
	 * For group and live messages the account keys carry the sending member, while nick_name and
	 * avatar carry the group name and image.
	 */
	public static final String MESSAGE_ATTR_ACCOUNT_NAME = "msg_account_name";
	public static final String MESSAGE_ATTR_ACCOUNT_AVATAR = "msg_account_avatar";
	public static final String MESSAGE_ATTR_ACCOUNT_ID = "msg_account_id";
	public static final String MESSAGE_ATTR_LIVE_START_TIME = "startTime";
	public static final String MESSAGE_ATTR_LIVE_END_TIME = "endTime";
	public static final String MESSAGE_ATTR_LIVE_ONLINE = "online";

	/**
	 * Process-wide listener, null when unset; it gets the JSON of every decoded message and the
	 * XML of every encoded one.
	 */
	private static ILoggerListener LOGGERLISTENER;

	/**
	 * @return xmpp log listener
	 */
	public static ILoggerListener getLoggerListener() {
		return LOGGERLISTENER;
	}

	/**
	 * @param loggerListener xmpp log listener
	 */
	public static void setLoggerListener(ILoggerListener loggerListener) {
		XMPPMessageUtil.LOGGERLISTENER = loggerListener;
	}

	/**
	 * Inserted between a room id and the server's service name by getFullRoomName.
	 */
	private static final String ROOM_DOMAIN_PREFIX = "conference.";
	protected static final Logger LOGGER = LoggerFactory
			.getLogger(XMPPMessageUtil.class);

	/**
	 * Used only for its element name and namespace when testing packets for the offline-message
	 * marker.
	 */
	private static OfflineMessageInfo offlineMessageInstance = new OfflineMessageInfo();
	/**
	 * Formats epoch milliseconds as an XEP-0082 date-time string that keeps milliseconds.
	 */
	private final static XMPPXEP0082DatetimeFormatter dateTimeFormatter = XMPPXEP0082DatetimeFormatter.XEP_0082_DATETIME_MILLIS_PROFILE;

	/**
	 * 判断当前包是否是时延包/消息
	 * 
	 * @param xmppPacket
	 * @return
	 */
	public static boolean isDelayMessage(Packet xmppPacket) {
		// Checks the XEP-0203 element first and falls back to the legacy XEP-0091 element, so
		// either form counts as delayed.
		PacketExtension delayExt = xmppPacket.getExtension(
				"delay", "urn:xmpp:delay");
		// 根据XEP-0091返回
		if (delayExt == null) {
			delayExt = xmppPacket.getExtension(
					"x", "jabber:x:delay");
		}
		return delayExt != null;
	}

	/**
	 * 判断当前包是否离线消息
	 * 
	 * @param xmppPacket
	 * @return
	 */
	public static boolean isOfflineMessage(Packet xmppPacket) {
		// True when the packet carries the offline-message info element, matched by the name and
		// namespace of the shared instance.
		PacketExtension offlineExt = xmppPacket.getExtension(
				offlineMessageInstance.getElementName(),
				offlineMessageInstance.getNamespace());
		return offlineExt != null;
	}

	/**
	 * 获取时延消息的时间戳
	 * 
	 * @param msg
	 * @return
	 */
	public static long getDelayMessageTimestamp(Message msg) {
		// Scans all extensions rather than doing a single lookup; if several urn:xmpp:delay
		// elements exist, the last one in the collection wins.
		PacketExtension delayExt = null;
		Collection<PacketExtension> packetExtensions = msg.getExtensions();
		for (PacketExtension ext : packetExtensions) {
			if ("delay".equals(ext.getElementName())
					&& "urn:xmpp:delay".equals((ext.getNamespace()))) {
				delayExt = ext;
			}
		}
		// XEP-0091 legacy stamp (whole seconds) only when there is no urn:xmpp:delay
		if (delayExt == null) {
			delayExt = msg.getExtension("x", "jabber:x:delay");
		}

		// Returns 0 when neither delay form is present; the cast relies on the delay extension
		// having been parsed into DelayInformation.
		long time = 0;
		if (delayExt != null) {
			DelayInformation delayInfo = (DelayInformation) delayExt;
			time = delayInfo.getStamp().getTime();
		}
		return time;
	}

	/**
	 * 格式化时延消息时间戳
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String formatDelayMessagetimestamp(long timestamp) {
		// Inverse direction of getDelayMessageTimestamp's number: epoch millis in, XEP-0082 text
		// out.
		return dateTimeFormatter.format(new Date(timestamp));
	}

	/**
	 * Missing or unparseable properties both read as 0, so callers cannot tell 0 from absent; for
	 * example "3" gives 3, while "3.0" or "" give 0 because parseInt rejects them.
	 */
	private static int getIntProperty(JivePropertiesExtension extension,
			String propName) {
		Object obj = extension.getProperty(propName);
		if (obj == null)
			return 0;

		int value = 0;
		try {
			value = Integer.parseInt(obj.toString());
		} catch (NumberFormatException e) {
			// DO NOTHING
		}

		return value;
	}

	/**
	 * Returns the property's toString, or null when the key is absent.
	 */
	private static String getStringProperty(JivePropertiesExtension extension,
			String propName) {
		Object obj = extension.getProperty(propName);
		if (obj == null)
			return null;

		return obj.toString();
	}

	/**
	 * Returns null when the packet has no Jive properties, so callers must expect null for plain
	 * XMPP messages.
	 */
	public static ChatMessage createChatMessageFromXMPPMessage(
			Message inXmppMessage) {
		ChatMessage chatMessage;
		JivePropertiesExtension extension = (JivePropertiesExtension) inXmppMessage
				.getExtension(JivePropertiesExtension.NAMESPACE);

		if (extension == null)
			return null;

		// A missing source reads as 0, and any value matching none of the listed types yields a
		// base ChatMessage that gets no subtype fields below.
		int msgSource = getIntProperty(extension, MESSAGE_ATTR_SOURCE);
		if (msgSource == ChatMessageType.PERSONAL_MESSAGE.getType())
			chatMessage = new P2PChatMessage();
		else if (msgSource == ChatMessageType.GROUP_MESSAGE.getType())
			chatMessage = new GroupChatMessage();
		else if (msgSource == ChatMessageType.USER_EVENT_MESSAGE.getType())
			chatMessage = new UserEventMessage();
		else if (msgSource == ChatMessageType.SYSTEM_MESSAGE.getType())
			chatMessage = new SystemMessage();
		else if (msgSource == ChatMessageType.ROOM_MESSAGE.getType())
			chatMessage = new RoomChatMessage();
		else if (msgSource == ChatMessageType.TVBOX_MESSAGE.getType())
			chatMessage = new TVBoxMessage();
		else if (msgSource == ChatMessageType.LIVE_BROADCAST_MESSAGE.getType())
			chatMessage = new LiveBroadcastMessage();
		else {
			chatMessage = new ChatMessage();
		}

		// Trimming and replacing &quot; happen before the media step, because composition,
		// group-share, page and group-check decoding parse this body as JSON.
		String msgBody = inXmppMessage.getBody() == null ? null
				: inXmppMessage.getBody().trim().replace("&quot;", "\"");
		// Only the local part of each JID is kept; for instance "u42@host/phone" becomes "u42".
		String fromUid = getUidFromJID(inXmppMessage.getFrom());
		String toUid = getUidFromJID(inXmppMessage.getTo());

		chatMessage.setId(inXmppMessage.getPacketID());
		// This second call replaces the packet ID, so the message keeps the uid property's value.
		chatMessage.setId(getStringProperty(extension, MESSAGE_ATTR_UID));
		chatMessage.setFromUserId(fromUid);
		chatMessage.setToUserId(toUid);
		chatMessage.setSubject(inXmppMessage.getSubject());
		chatMessage.setBody(msgBody);
		// A missing category reads as 0 and is mapped through ChatMessageDisplayCategory.fromInt.
		chatMessage.setMessageCategory(ChatMessageDisplayCategory
				.fromInt(getIntProperty(extension, MESSAGE_ATTR_DISP_CATEGORY)));
		// Delayed messages use their stamp but never a future time: a stamp 5000 ms ahead of the
		// clock is cut to the current time; undelayed messages use the clock.
		long currentTime = System.currentTimeMillis();
		// 时间戳考虑离线的情况，但是不能超过当前现在的系统时间戳
		if (isDelayMessage(inXmppMessage)) { // 处理离线消息的时间
			long messageTime = getDelayMessageTimestamp(inXmppMessage);
			if (messageTime > currentTime) {
				messageTime = currentTime;
			}
			chatMessage.setCreateTime(messageTime);
		} else { // 默认当前系统时间
			chatMessage.setCreateTime(currentTime);
		}

		// These branches repeat the source tests from the creation chain above, so each cast
		// matches the subclass chosen there; a new message type needs entries in both.
		if (msgSource == ChatMessageType.PERSONAL_MESSAGE.getType()) {
			P2PChatMessage p2pChatMessage = (P2PChatMessage) chatMessage;
			p2pChatMessage.setFromUserNickName(getStringProperty(extension,
					MESSAGE_ATTR_NICKNAME));
			p2pChatMessage.setFromUserHeadImgPath(getStringProperty(extension,
					MESSAGE_ATTR_AVATAR));
		} else if (msgSource == ChatMessageType.LIVE_BROADCAST_MESSAGE
				.getType()) {
			LiveBroadcastMessage liveChatMessage = (LiveBroadcastMessage) chatMessage;
			liveChatMessage.setFromUserNickName(getStringProperty(extension,
					MESSAGE_ATTR_ACCOUNT_NAME));
			liveChatMessage.setFromUserHeadImgPath(getStringProperty(extension,
					MESSAGE_ATTR_ACCOUNT_AVATAR));
			// Replaces the JID-derived sender with the account id property, which becomes null
			// when that property is absent.
			liveChatMessage.setFromUserId(getStringProperty(extension,
					MESSAGE_ATTR_ACCOUNT_ID));
			liveChatMessage.setGroupId(getStringProperty(extension,
					MESSAGE_ATTR_GROUP_UID));
			// For live and group messages nick_name and avatar describe the group, mirroring what
			// the encoder writes.
			liveChatMessage.setGroupName(getStringProperty(extension,
					MESSAGE_ATTR_NICKNAME));
			liveChatMessage.setGroupImageHead(getStringProperty(extension,
					MESSAGE_ATTR_AVATAR));
		} else if (msgSource == ChatMessageType.GROUP_MESSAGE.getType()) {
			GroupChatMessage groupChatMessage = (GroupChatMessage) chatMessage;
			groupChatMessage.setGroupId(getStringProperty(extension,
					MESSAGE_ATTR_GROUP_UID));
			groupChatMessage.setGroupName(getStringProperty(extension,
					MESSAGE_ATTR_NICKNAME));
			groupChatMessage.setGroupImageHead(getStringProperty(extension,
					MESSAGE_ATTR_AVATAR));
			// Same sender replacement as for live messages: the account id property wins over the
			// JID local part, even when it is null.
			groupChatMessage.setFromUserId(getStringProperty(extension,
					MESSAGE_ATTR_ACCOUNT_ID));
			groupChatMessage.setFromUserNickName(getStringProperty(extension,
					MESSAGE_ATTR_ACCOUNT_NAME));
			groupChatMessage.setFromUserHeadImgPath(getStringProperty(extension,
					MESSAGE_ATTR_ACCOUNT_AVATAR));
		} else if (msgSource == ChatMessageType.USER_EVENT_MESSAGE.getType()) {
			UserEventMessage ueMessage = (UserEventMessage) chatMessage;
			String fromUserId = getStringProperty(extension,
					MESSAGE_ATTR_ACCOUNT_ID);
			// Unlike group and live messages, a user event keeps the JID-derived sender when the
			// account id is missing or blank.
			if (fromUserId == null || fromUserId.trim().equals("")) {
			} else {
				ueMessage.setFromUserId(fromUserId);
			}
			ueMessage.setFromUserNickName(getStringProperty(extension,
					MESSAGE_ATTR_NICKNAME));
			ueMessage.setFromUserHeadImgPath(getStringProperty(extension,
					MESSAGE_ATTR_AVATAR));
			ueMessage.setCommandRelatedUid(getStringProperty(extension,
					MESSAGE_ATTR_REDIRECT_UID));
			ueMessage.setCommandType(ChatMessageCommandType
					.fromInt(getIntProperty(extension,
							MESSAGE_ATTR_REDIRECT_TYPE)));
		} else if (msgSource == ChatMessageType.SYSTEM_MESSAGE.getType()) {
			SystemMessage systemMessage = (SystemMessage) chatMessage;
			systemMessage.setFromUserNickName(getStringProperty(extension,
					MESSAGE_ATTR_NICKNAME));
			systemMessage.setFromUserHeadImgPath(getStringProperty(extension,
					MESSAGE_ATTR_AVATAR));
			systemMessage.setCommandRelatedUid(getStringProperty(extension,
					MESSAGE_ATTR_REDIRECT_UID));
			systemMessage.setCommandType(ChatMessageCommandType
					.fromInt(getIntProperty(extension,
							MESSAGE_ATTR_REDIRECT_TYPE)));
		} else if (msgSource == ChatMessageType.ROOM_MESSAGE.getType()) {
			RoomChatMessage rcMessage = (RoomChatMessage) chatMessage;
			rcMessage.setRoomId(getUidFromJID(inXmppMessage.getFrom()));
			rcMessage.setFromUserId(getResourceFromJID(inXmppMessage.getFrom()));
			rcMessage.setFromUserNickName(getStringProperty(extension,
					MESSAGE_ATTR_NICKNAME));
			rcMessage.setFromUserHeadImgPath(getStringProperty(extension,
					MESSAGE_ATTR_AVATAR));
			int isOnTop = getIntProperty(extension, MESSAGE_ATTR_ON_TOP);
			if (isOnTop != 0)
				rcMessage.setOnTop(true);
		} else if (msgSource == ChatMessageType.TVBOX_MESSAGE.getType()) {
			TVBoxMessage tvBoxMessage = (TVBoxMessage) chatMessage;
			// The type property is copied as an int, 0 when absent or not an integer.
			int type = getIntProperty(extension, MESSAGE_ATTR_TYPE);
			tvBoxMessage.setType(type);
			tvBoxMessage.setFromUserNickName(getStringProperty(extension,
					MESSAGE_ATTR_NICKNAME));
			tvBoxMessage.setFromUserHeadImgPath(getStringProperty(extension,
					MESSAGE_ATTR_AVATAR));
		}

		// NOTE: 增加Media信息体
		ChatMediaInfo mediaInfo = getMediaInfoFromExtension(chatMessage,
				extension);
		chatMessage.setMediaInfo(mediaInfo);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("chatMessage info : [{}]", chatMessage.toJsonString());
		}

		// The JSON is produced before the offline flag below is set, so neither the debug log nor
		// the listener sees that flag.
		if (getLoggerListener() != null) {
			getLoggerListener().log2PojoJson(chatMessage.toJsonString());
		}

		// 标识离线消息
		if (isOfflineMessage(inXmppMessage)) {
			chatMessage.setOfflineFlag(true);
		}

		return chatMessage;
	}

	/**
	 * Builds the media object named by media_type and copies the push flag onto both the media
	 * object and the message; for composition it also rewrites the message body.
	 */
	private static ChatMediaInfo getMediaInfoFromExtension(
			ChatMessage chatMessage, JivePropertiesExtension extension) {
		ChatMediaInfo mediaInfo;

		// 处理Media Part部份
		ChatMediaType mediaType = ChatMediaType
				.fromInt(getIntProperty(extension, MESSAGE_ATTR_MEDIA_TYPE));
		switch (mediaType) {
		case VOICE:
			mediaInfo = new ChatMediaVoiceInfo();
			Integer duration;
			// Duration falls back to 0 when the value is not a whole number.
			try {
				duration = Integer.valueOf(extension.getProperty(
						MESSAGE_ATTR_MEDIA_DRUATION).toString());
			} catch (NumberFormatException e) {
				duration = 0;
			}
			((ChatMediaVoiceInfo) mediaInfo).setDuration(duration);
			((ChatMediaVoiceInfo) mediaInfo).setFileSize(getStringProperty(
					extension, MESSAGE_ATTR_MEDIA_SIZE));
			break;
		case IMAGE:
			mediaInfo = new ChatMediaImageInfo();

			Integer imgWidth;
			Integer imgHeight;

			try {
				// Width and height go through Float so values like "320.7" are accepted and
				// truncated to 320; if either fails to parse, both become 0.
				imgWidth = Float.valueOf(
						extension.getProperty(MESSAGE_ATTR_MEDIA_WIDTH)
								.toString()).intValue();
				imgHeight = Float.valueOf(
						extension.getProperty(MESSAGE_ATTR_MEDIA_HEIGHT)
								.toString()).intValue();
			} catch (NumberFormatException e) {
				imgWidth = 0;
				imgHeight = 0;
			}
			((ChatMediaImageInfo) mediaInfo).setWidth(imgWidth);
			((ChatMediaImageInfo) mediaInfo).setHeight(imgHeight);
			((ChatMediaImageInfo) mediaInfo).setFileSize(getStringProperty(
					extension, MESSAGE_ATTR_MEDIA_SIZE));

			break;
		case TEXT:
			mediaInfo = new ChatMediaTextInfo();
			break;
		case LOCATION:

			// Location messages carry a preview image, so they reuse the width, height and size
			// keys of images.
			mediaInfo = new ChatMediaLocationInfo();

			try {
				imgWidth = Float.valueOf(
						extension.getProperty(MESSAGE_ATTR_MEDIA_WIDTH)
								.toString()).intValue();
				imgHeight = Float.valueOf(
						extension.getProperty(MESSAGE_ATTR_MEDIA_HEIGHT)
								.toString()).intValue();
			} catch (NumberFormatException e) {
				imgWidth = 0;
				imgHeight = 0;
			}
			((ChatMediaLocationInfo) mediaInfo).setImgWidth(imgWidth);
			((ChatMediaLocationInfo) mediaInfo).setImgHeight(imgHeight);
			((ChatMediaLocationInfo) mediaInfo).setFileSize(getStringProperty(
					extension, MESSAGE_ATTR_MEDIA_SIZE));

			Double longitude;
			Double latitude;
			// If either coordinate fails to parse, both become 0.0.
			try {
				latitude = Double.valueOf(extension.getProperty(
						MESSAGE_ATTR_MEDIA_LATITUDE).toString());
				longitude = Double.valueOf(extension.getProperty(
						MESSAGE_ATTR_MEDIA_LONGITUDE).toString());
			} catch (NumberFormatException e) {
				latitude = 0.0;
				longitude = 0.0;
			}
			((ChatMediaLocationInfo) mediaInfo).setLatitude(latitude);
			((ChatMediaLocationInfo) mediaInfo).setLongitude(longitude);

			((ChatMediaLocationInfo) mediaInfo).setLocation(getStringProperty(
					extension, MESSAGE_ATTR_MEDIA_LOCATION));

			break;
		case VIDEO:
			mediaInfo = new ChatMediaVideoInfo();
			// Same Float-then-truncate parsing and shared fallback to 0 as for images.
			try {
				imgWidth = Float.valueOf(
						extension.getProperty(MESSAGE_ATTR_MEDIA_WIDTH)
								.toString()).intValue();
				imgHeight = Float.valueOf(
						extension.getProperty(MESSAGE_ATTR_MEDIA_HEIGHT)
								.toString()).intValue();
			} catch (NumberFormatException e) {
				imgWidth = 0;
				imgHeight = 0;
			}
			((ChatMediaVideoInfo) mediaInfo).setImgWidth(imgWidth);
			((ChatMediaVideoInfo) mediaInfo).setImgHeight(imgHeight);
			((ChatMediaVideoInfo) mediaInfo).setFileSize(extension.getProperty(
					MESSAGE_ATTR_MEDIA_SIZE).toString());
			try {
				duration = Integer.valueOf(extension.getProperty(
						MESSAGE_ATTR_MEDIA_DRUATION).toString());
			} catch (NumberFormatException e) {
				duration = 0;
			}

			((ChatMediaVideoInfo) mediaInfo).setDuration(duration);
			break;
		case COMPOSITION:
			mediaInfo = new ChatMediaCompositionInfo();
			// The body holds the composition JSON; after parsing, the body is replaced by the song
			// name, so the decoded message no longer holds that JSON.
			String jsonText = chatMessage.getBody();

			((ChatMediaCompositionInfo) mediaInfo).fromJson(jsonText);
			chatMessage.setBody(((ChatMediaCompositionInfo) mediaInfo)
					.getSongName());
			break;
		// Live, gift, prop and notice media carry no extra fields on this path.
		case LIVE:
			mediaInfo = new ChatMediaLiveInfo();
			break;
		case GIFT:
			mediaInfo = new ChatMediaGiftInfo();
			break;
		case PROP:
			mediaInfo = new ChatMediaPropInfo();
			break;
		case NOTICE:
			mediaInfo = new ChatMediaNoticeInfo();
			break;
		case GROUPSHARE:
			// Group-share, page and group-check info are parsed from the body JSON, and unlike
			// composition the body is left unchanged.
			mediaInfo = new ChatMediaGroupShareInfo();
			((ChatMediaGroupShareInfo) mediaInfo).fromJson(chatMessage
					.getBody());
			break;
		case PAGE:
			mediaInfo = new ChatMediaPageInfo();
			((ChatMediaPageInfo) mediaInfo).fromJson(chatMessage.getBody());
			break;
		case GROUP_CHECK:
			mediaInfo = new ChatMediaGroupCheckInfo();
			((ChatMediaGroupCheckInfo) mediaInfo).fromJson(chatMessage
					.getBody());
			break;
		default:
			mediaInfo = new ChatMediaInfo();
			break;
		}

		// 设置xmpp message JivePropertyExtension用于APNS方面处理
		if (extension != null) {
			String pushFlag;
			// An absent flag means "1", so pushes stay on unless the sender turned them off.
			if (extension.getProperty(MESSAGE_ATTR_PUSHFLAG) == null) {
				pushFlag = MESSAGE_ATTR_PUSHFLAG_OPEN;
			} else {
				pushFlag = extension.getProperty(MESSAGE_ATTR_PUSHFLAG)
						.toString();
			}
			mediaInfo.setPushFlag(pushFlag);
			// The same string is stored on the media object and the message, so either can be
			// checked later.
			chatMessage.setPushFlag(pushFlag);
		}

		return mediaInfo;
	}

	/**
	 * 设置APNS相关Flag
	 * 
	 * @param chatMessage
	 */
	private static String getDeviceAttr4Apns(ChatMessage chatMessage) {
		// Decides the push flag from the command type and also stores it on the message. Only
		// system and user-event messages have a command type; every other type keeps "1".
		ChatMessageType messageType = chatMessage.getMessageType();

		String pushFlag = MESSAGE_ATTR_PUSHFLAG_OPEN;
		ChatMessageCommandType commandType = null;
		try {
			// The user-event case has no break but falls into the default case, which only breaks,
			// so control ends in the same place.
			switch (messageType) {
			case SYSTEM_MESSAGE:
				SystemMessage systemMessage = (SystemMessage) chatMessage;
				commandType = systemMessage.getCommandType();
				break;
			case USER_EVENT_MESSAGE:
				UserEventMessage userEventMessage = (UserEventMessage) chatMessage;
				commandType = userEventMessage.getCommandType();

			default:
				break;
			}
			if (commandType != null) {
				// The listed command types and COMMAND_UNKNOWN keep pushes on ("1"); any other
				// command type returns "0".
				switch (commandType) {
				case REDIRECT_TO_PHOTO_COMMENT:
				case REDIRECT_TO_COMPOSITION_COMMENT:
				case EVENT_PLAYER_UPGRADE:
				case EVENT_RANKING_CHNAGED:
				case REDIRECT_TO_COMMENT_REPLY_LIST:
				case REDIRECT_TO_COMPOSITION_PAGE:
				case REDIRECT_TO_GROUP_APPROVE:
				case REDIRECT_TO_GROUP_INVITE:
				case REDIRECT_TO_GROUP_INVITE_VERIFY:
				case COMMAND_UNKNOWN:
					pushFlag = MESSAGE_ATTR_PUSHFLAG_OPEN;
					break;
				default:
					pushFlag = "0";
					break;
				}
			}

			chatMessage.setPushFlag(pushFlag);
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.error(e.getMessage(), e);
			}
		}

		return pushFlag;
	}

	/**
	 * Builds the outgoing packet. The sender and recipient are set first, and the properties are
	 * collected in one extension that is attached only after the media properties are added.
	 */
	public static Message createXMPPMessageFromChatMessage(
			ChatMessage inChatMessage, XMPPChatConnection conn,
			boolean useFullJID) {
		Message xmppMessage = new Message();

		String fromUserJID;
		// A full JID adds this connection's login resource; ids that already contain "@" are used
		// unchanged either way.
		if (useFullJID)
			fromUserJID = getFullJID(conn, inChatMessage.getFromUserId());
		else {
			fromUserJID = getBareJID(conn, inChatMessage.getFromUserId());
		}

		xmppMessage.setFrom(fromUserJID);

		String toUserId = inChatMessage.getToUserId();
		// A null recipient leaves "to" unset; multicast and room branches below may set or replace
		// it.
		if (toUserId != null) {
			xmppMessage
					.setTo(useFullJID ? getFullJID(conn,
							inChatMessage.getToUserId()) : getBareJID(conn,
							inChatMessage.getToUserId()));
		}

		// The chat id is used both as packet ID and, further down, as the uid property the decoder
		// reads back.
		xmppMessage.setPacketID(inChatMessage.getId());
		xmppMessage.setSubject(inChatMessage.getSubject());
		xmppMessage.setBody(inChatMessage.getBody());

		// Default type; only room messages switch to groupchat below.
		xmppMessage.setType(Type.chat);

		JivePropertiesExtension extension = new JivePropertiesExtension();
		ChatMessageType chatMessageType = inChatMessage.getMessageType();

		// 增加只针对APNS处理
		extension.setProperty(MESSAGE_ATTR_PUSHFLAG,
				getDeviceAttr4Apns(inChatMessage));
		switch (chatMessageType) {
		case GROUP_MESSAGE:
			GroupChatMessage groupChatMessage = (GroupChatMessage) inChatMessage;
			if (groupChatMessage.getGroupName() != null)
				extension.setProperty(MESSAGE_ATTR_NICKNAME,
						groupChatMessage.getGroupName());
			if (groupChatMessage.getGroupImageHead() != null)
				extension.setProperty(MESSAGE_ATTR_AVATAR,
						groupChatMessage.getGroupImageHead());
			if (groupChatMessage.getGroupId() != null)
				extension.setProperty(MESSAGE_ATTR_GROUP_UID,
						groupChatMessage.getGroupId());
			if (groupChatMessage.getFromUserId() != null)
				extension.setProperty(MESSAGE_ATTR_ACCOUNT_ID,
						groupChatMessage.getFromUserId());
			if (groupChatMessage.getFromUserNickName() != null)
				extension.setProperty(MESSAGE_ATTR_ACCOUNT_NAME,
						groupChatMessage.getFromUserNickName());
			if (groupChatMessage.getFromUserHeadImgPath() != null)
				extension.setProperty(MESSAGE_ATTR_ACCOUNT_AVATAR,
						groupChatMessage.getFromUserHeadImgPath());
			// With receivers, each id becomes a bcc address (for example ids a and b give two bcc
			// entries, a@service and b@service) and "to" is replaced by the multicast service.
			if (groupChatMessage.getReceivers() != null) {
				// 发给具体用户
				MultipleAddresses multipleAddresses = new MultipleAddresses();
				for (String playerId : groupChatMessage.getReceivers()) {
					String playerJID = getBareJID(conn, playerId);
					multipleAddresses.addAddress("bcc", playerJID, null, null,
							false, null);
				}
				xmppMessage.addExtension(multipleAddresses);
				xmppMessage.setTo(getMulticastService(conn));
			}
			break;
		case USER_EVENT_MESSAGE:
			UserEventMessage ueMessage = (UserEventMessage) inChatMessage;
			if (ueMessage.getFromUserNickName() != null)
				extension.setProperty(MESSAGE_ATTR_NICKNAME,
						ueMessage.getFromUserNickName());
			if (ueMessage.getFromUserHeadImgPath() != null)
				extension.setProperty(MESSAGE_ATTR_AVATAR,
						ueMessage.getFromUserHeadImgPath());
			// The command type is dereferenced without a null check, so a user-event message must
			// have one.
			extension.setProperty(MESSAGE_ATTR_REDIRECT_TYPE, ueMessage
					.getCommandType().getType());
			if (ueMessage.getCommandRelatedUid() != null)
				extension.setProperty(MESSAGE_ATTR_REDIRECT_UID,
						ueMessage.getCommandRelatedUid());
			if (ueMessage.getFromUserId() != null)
				extension.setProperty(MESSAGE_ATTR_ACCOUNT_ID,
						ueMessage.getFromUserId());
			break;
		case PERSONAL_MESSAGE:
			P2PChatMessage p2pChatMessage = (P2PChatMessage) inChatMessage;
			if (p2pChatMessage.getFromUserNickName() != null)
				extension.setProperty(MESSAGE_ATTR_NICKNAME,
						p2pChatMessage.getFromUserNickName());
			if (p2pChatMessage.getFromUserHeadImgPath() != null)
				extension.setProperty(MESSAGE_ATTR_AVATAR,
						p2pChatMessage.getFromUserHeadImgPath());
			break;
		case LIVE_BROADCAST_MESSAGE:
			LiveBroadcastMessage liveChatMessage = (LiveBroadcastMessage) inChatMessage;
			if (liveChatMessage.getFromUserId() != null)
				extension.setProperty(MESSAGE_ATTR_ACCOUNT_ID,
						liveChatMessage.getFromUserId());
			if (liveChatMessage.getFromUserNickName() != null)
				extension.setProperty(MESSAGE_ATTR_ACCOUNT_NAME,
						liveChatMessage.getFromUserNickName());
			if (liveChatMessage.getFromUserHeadImgPath() != null)
				extension.setProperty(MESSAGE_ATTR_ACCOUNT_AVATAR,
						liveChatMessage.getFromUserHeadImgPath());
			if (liveChatMessage.getGroupId() != null)
				extension.setProperty(MESSAGE_ATTR_GROUP_UID,
						liveChatMessage.getGroupId());
			// Group name and image go into nick_name and avatar, matching how the decoder fills
			// live messages; sender details use the separate account keys.
			if (liveChatMessage.getGroupName() != null)
				extension.setProperty(MESSAGE_ATTR_NICKNAME,
						liveChatMessage.getGroupName());
			if (liveChatMessage.getGroupImageHead() != null)
				extension.setProperty(MESSAGE_ATTR_AVATAR,
						liveChatMessage.getGroupImageHead());
			if (liveChatMessage.getReceivers() != null) {
				// 发给具体用户
				MultipleAddresses multipleAddresses = new MultipleAddresses();
				for (String playerId : liveChatMessage.getReceivers()) {
					String playerJID = getBareJID(conn, playerId);
					multipleAddresses.addAddress("bcc", playerJID, null, null,
							false, null);
				}
				xmppMessage.addExtension(multipleAddresses);
				xmppMessage.setTo(getMulticastService(conn));
			}
			break;
		case SYSTEM_MESSAGE:
			SystemMessage systemMessage = (SystemMessage) inChatMessage;
			if (systemMessage.getFromUserNickName() != null)
				extension.setProperty(MESSAGE_ATTR_NICKNAME,
						systemMessage.getFromUserNickName());
			if (systemMessage.getFromUserHeadImgPath() != null)
				extension.setProperty(MESSAGE_ATTR_AVATAR,
						systemMessage.getFromUserHeadImgPath());
			// As for user events, a system message must have a command type.
			extension.setProperty(MESSAGE_ATTR_REDIRECT_TYPE, systemMessage
					.getCommandType().getType());
			if (systemMessage.getCommandRelatedUid() != null)
				extension.setProperty(MESSAGE_ATTR_REDIRECT_UID,
						systemMessage.getCommandRelatedUid());
			if (systemMessage.getReceivers() != null) {
				// 发给具体用户
				MultipleAddresses multipleAddresses = new MultipleAddresses();
				for (String playerId : systemMessage.getReceivers()) {
					String playerJID = getBareJID(conn, playerId);
					multipleAddresses.addAddress("bcc", playerJID, null, null,
							false, null);
				}
				xmppMessage.addExtension(multipleAddresses);
				xmppMessage.setTo(getMulticastService(conn));
			}
			break;
		case ROOM_MESSAGE:
			RoomChatMessage rcMessage = (RoomChatMessage) inChatMessage;
			if (rcMessage.getFromUserNickName() != null)
				extension.setProperty(MESSAGE_ATTR_NICKNAME,
						rcMessage.getFromUserNickName());
			if (rcMessage.getFromUserHeadImgPath() != null)
				extension.setProperty(MESSAGE_ATTR_AVATAR,
						rcMessage.getFromUserHeadImgPath());
			// Encoded as "1" or "0" to match the decoder's non-zero test.
			extension.setProperty(MESSAGE_ATTR_ON_TOP, rcMessage.isOnTop() ? "1"
					: "0");

			xmppMessage.setType(Type.groupchat);
			// Room messages go to the room JID, so the to-user id must be non-null; a bare id gets
			// the conference domain appended.
			xmppMessage.setTo(getFullRoomName(conn, rcMessage.getToUserId()));
			break;
		case TVBOX_MESSAGE:
			TVBoxMessage boxMessage = (TVBoxMessage) inChatMessage;
			// The type is written as its raw value, which the decoder reads back with
			// getIntProperty.
			extension.setProperty(MESSAGE_ATTR_TYPE, boxMessage.getType());
			if (boxMessage.getFromUserNickName() != null)
				extension.setProperty(MESSAGE_ATTR_NICKNAME,
						boxMessage.getFromUserNickName());
			if (boxMessage.getFromUserHeadImgPath() != null)
				extension.setProperty(MESSAGE_ATTR_AVATAR,
						boxMessage.getFromUserHeadImgPath());

			if (boxMessage.getReceivers() != null) {
				// 发给具体用户
				MultipleAddresses multipleAddresses = new MultipleAddresses();
				for (String playerId : boxMessage.getReceivers()) {
					String playerJID = getBareJID(conn, playerId);
					multipleAddresses.addAddress("bcc", playerJID, null, null,
							false, null);
				}
				xmppMessage.addExtension(multipleAddresses);
				xmppMessage.setTo(getMulticastService(conn));
			}
			break;
		default:
			break;
		}

		// Written for every message type after the switch; the message category must be non-null
		// because its type is read directly.
		extension.setProperty(MESSAGE_ATTR_SOURCE, chatMessageType.getType());
		extension.setProperty(MESSAGE_ATTR_DISP_CATEGORY, inChatMessage
				.getMessageCategory().getType());
		extension.setProperty(MESSAGE_ATTR_UID, inChatMessage.getId());

		// Media properties go into the same extension before it is attached, which is why the
		// attach call follows.
		setMediaInfoToExtension(xmppMessage, inChatMessage.getMediaInfo(),
				extension);

		xmppMessage.addExtension(extension);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("xmppMessage info : [{}]", xmppMessage.toXML());
		}
		// The listener receives the same XML that the debug log shows.
		if (getLoggerListener() != null) {
			getLoggerListener().log2Xml(xmppMessage.toXML().toString());
		}

		return xmppMessage;
	}

	/**
	 * Does nothing when there is no media info. It always writes the media type and push flag,
	 * then the per-kind fields.
	 */
	private static void setMediaInfoToExtension(Message xmppMessage,
			ChatMediaInfo mediaInfo, JivePropertiesExtension extension) {
		if (mediaInfo == null || extension == null)
			return;

		ChatMediaType mediaType = mediaInfo.getMediaType();

		extension.setProperty(MESSAGE_ATTR_MEDIA_TYPE, mediaType.getType());
		// Overwrites the push flag that createXMPPMessageFromChatMessage wrote from
		// getDeviceAttr4Apns.
		extension.setProperty(MESSAGE_ATTR_PUSHFLAG, mediaInfo.getPushFlag());

		switch (mediaType) {
		case VOICE:
			ChatMediaVoiceInfo voiceMediaInfo = (ChatMediaVoiceInfo) mediaInfo;
			extension.setProperty(MESSAGE_ATTR_MEDIA_DRUATION,
					voiceMediaInfo.getDuration());
			extension.setProperty(MESSAGE_ATTR_MEDIA_SIZE,
					voiceMediaInfo.getFileSize());
			break;
		case IMAGE:
			ChatMediaImageInfo imageMediaInfo = (ChatMediaImageInfo) mediaInfo;
			extension.setProperty(MESSAGE_ATTR_MEDIA_WIDTH,
					imageMediaInfo.getWidth());
			extension.setProperty(MESSAGE_ATTR_MEDIA_HEIGHT,
					imageMediaInfo.getHeight());
			extension.setProperty(MESSAGE_ATTR_MEDIA_SIZE,
					imageMediaInfo.getFileSize());

			break;
		case LOCATION:
			ChatMediaLocationInfo locMediaInfo = (ChatMediaLocationInfo) mediaInfo;

			extension.setProperty(MESSAGE_ATTR_MEDIA_WIDTH,
					locMediaInfo.getImgWidth());
			extension.setProperty(MESSAGE_ATTR_MEDIA_HEIGHT,
					locMediaInfo.getImgHeight());
			extension.setProperty(MESSAGE_ATTR_MEDIA_SIZE,
					locMediaInfo.getFileSize());
			// Missing coordinates and location are filled into the caller's media object itself,
			// so the ChatMessage passed in is changed as a side effect.
			if (locMediaInfo.getLatitude() == null) {
				locMediaInfo.setLatitude(0.0);
			}
			extension.setProperty(MESSAGE_ATTR_MEDIA_LATITUDE,
					locMediaInfo.getLatitude());
			if (locMediaInfo.getLongitude() == null) {
				locMediaInfo.setLongitude(0.0);
			}
			extension.setProperty(MESSAGE_ATTR_MEDIA_LONGITUDE,
					locMediaInfo.getLongitude());

			if (locMediaInfo.getLocation() == null) {
				locMediaInfo.setLocation("");
			}

			extension.setProperty(MESSAGE_ATTR_MEDIA_LOCATION,
					locMediaInfo.getLocation());
			break;
		case VIDEO:
			ChatMediaVideoInfo videoMediaInfo = (ChatMediaVideoInfo) mediaInfo;
			extension.setProperty(MESSAGE_ATTR_MEDIA_DRUATION,
					videoMediaInfo.getDuration());
			// Missing video dimensions default to 240 by 240, and as with location the defaults
			// are written back into the media object.
			if (videoMediaInfo.getImgWidth() == null) {
				videoMediaInfo.setImgWidth(240);
			}
			extension.setProperty(MESSAGE_ATTR_MEDIA_WIDTH,
					videoMediaInfo.getImgWidth());

			if (videoMediaInfo.getImgHeight() == null) {
				videoMediaInfo.setImgHeight(240);
			}
			extension.setProperty(MESSAGE_ATTR_MEDIA_HEIGHT,
					videoMediaInfo.getImgHeight());

			extension.setProperty(MESSAGE_ATTR_MEDIA_SIZE,
					videoMediaInfo.getFileSize());
			break;
		// The decoder rebuilds composition, group-share, page and group-check data from the body,
		// and live and notice have no fields on decode, so only the type and push flag are written
		// for these kinds.
		case COMPOSITION:
			ChatMediaCompositionInfo info = (ChatMediaCompositionInfo) mediaInfo;
			break;
		case LIVE:
			ChatMediaLiveInfo liveInfo = (ChatMediaLiveInfo) mediaInfo;
			break;
		case NOTICE:
			ChatMediaNoticeInfo noticeInfo = (ChatMediaNoticeInfo) mediaInfo;
			break;
		case GROUPSHARE:
			ChatMediaGroupShareInfo gsInfo = (ChatMediaGroupShareInfo) mediaInfo;
			break;
		case PAGE:
			ChatMediaPageInfo pageInfo = (ChatMediaPageInfo) mediaInfo;
			break;
		case GROUP_CHECK:
			ChatMediaGroupCheckInfo check = (ChatMediaGroupCheckInfo) mediaInfo;
			break;
		default:
			break;
		}
	}

	public static Message appendDeliveryReceiptRequest(Message xmppMessage) {
		// Adds an XEP-0184 receipt request to the packet and returns the same instance so calls
		// can be chained.
		DeliveryReceiptManager.addDeliveryReceiptRequest(xmppMessage);

		return xmppMessage;
	}

	/**
	 * Address of the XEP-0033 multicast service: the server domain (Openfire), or the service the
	 * setting ktvbox.xmppMulticast names (ejabberd serves it at multicast.&lt;domain&gt;).
	 */
	static String getMulticastService(XMPPChatConnection conn) {
		// The system property, when set, overrides the connection's service name.
		return System.getProperty("ktvbox.xmppMulticast", conn.getConnection().getServiceName());
	}

	/**
	 * 根据ROOM ID获取ROOM JID (格式为: id@conference.domain)
	 * 
	 * @param conn
	 *            XMPPChatConnection当前对象
	 * @param roomName
	 *            ROOM ID
	 * @return ROOM JID
	 */
	public static String getFullRoomName(XMPPChatConnection conn,
			String roomName) {
		// An id without "@" gets the room domain: "r7" becomes "r7@conference." followed by the
		// service name; anything containing "@" is returned as is.
		if (!roomName.contains("@")) {
			return roomName + "@" + ROOM_DOMAIN_PREFIX
					+ conn.getConnection().getServiceName();
		} else {
			return roomName;
		}
	}

	public static String getUidFromJID(String userJid) {
		// Drops the resource, then the domain: "u42@host/phone" gives "u42"; a string without "@"
		// or "/" comes back unchanged.
		return userJid == null ? null : userJid.split("/")[0].split("@")[0];
	}

	public static String getResourceFromJID(String userJid) {
		if (userJid == null)
			return null;
		else {
			// Returns the text after the last "/", or the whole string when there is none, so
			// "u42@host" gives "u42@host".
			String[] items = userJid.split("/");
			return items[items.length - 1];
		}
	}

	public static String getFullJID(XMPPChatConnection conn, String userId) {
		// "u42" becomes "u42@" plus the service name, "/" and this connection's login resource;
		// the id must be non-null.
		if (!userId.contains("@")) {
			return userId + "@" + conn.getConnection().getServiceName() + "/"
					+ conn.getLoginResource();
		} else {
			return userId;
		}
	}

	public static String getBareJID(XMPPChatConnection conn, String userId) {
		// Like getFullJID but without the resource; this is the form used for every bcc address.
		if (!userId.contains("@")) {
			return userId + "@" + conn.getConnection().getServiceName();
		} else {
			return userId;
		}
	}

	public static boolean isPeerSupportDeliveryReceipt(XMPPChatConnection conn,
			String peerFullJID) {
		// Asks Smack's per-connection receipt manager; any exception is printed and the method
		// answers false.
		DeliveryReceiptManager drManager = DeliveryReceiptManager
				.getInstanceFor(conn.getConnection());
		boolean supported = false;
		try {
			supported = drManager.isSupported(peerFullJID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return supported;
	}

	public static boolean isDeliveryReceiptMessage(Packet xmppPacket) {
		// Detects an incoming XEP-0184 receipt by its "received" element.
		PacketExtension drExt = xmppPacket.getExtension("received",
				"urn:xmpp:receipts");

		return drExt != null;
	}
	
	/**
	 * False for any packet that is not a Message.
	 */
	public static boolean isErrorMessage(Packet xmppPacket){
		boolean result = false;
		if (xmppPacket instanceof Message) {
			Message message = (Message) xmppPacket;
			if (message.getType() == Type.error){
				result = true;
			}
		}
		return result;
	}

	/**
	 * Counts both personal and user-event sources as one-to-one traffic; room packets are
	 * groupchat type and so never match here or in the checks below.
	 */
	public static boolean isP2PChatPacket(Packet xmppPacket) {
		boolean result;
		if (xmppPacket instanceof Message) {
			Message message = (Message) xmppPacket;
			if (message.getType() != Type.chat)
				return false;

			JivePropertiesExtension extension = (JivePropertiesExtension) xmppPacket
					.getExtension(JivePropertiesExtension.NAMESPACE);
			if (extension == null)
				return false;

			try {
				int msgSource = getIntProperty(extension, MESSAGE_ATTR_SOURCE);
				result = (msgSource == ChatMessageType.PERSONAL_MESSAGE
						.getType() || msgSource == ChatMessageType.USER_EVENT_MESSAGE
						.getType());
			} catch (NumberFormatException e) {
				result = false;
			}
		} else
			result = false;

		return result;
	}

	/**
	 * Matches only chat-type messages whose source property is the group type.
	 */
	public static boolean isGroupChatPacket(Packet xmppPacket) {
		boolean result;
		if (xmppPacket instanceof Message) {
			Message message = (Message) xmppPacket;
			if (message.getType() != Type.chat)
				return false;

			JivePropertiesExtension extension = (JivePropertiesExtension) xmppPacket
					.getExtension(JivePropertiesExtension.NAMESPACE);
			if (extension == null)
				return false;

			try {
				int msgSource = getIntProperty(extension, MESSAGE_ATTR_SOURCE);
				result = (msgSource == ChatMessageType.GROUP_MESSAGE.getType());
			} catch (NumberFormatException e) {
				result = false;
			}
		} else
			result = false;

		return result;
	}

	/**
	 * Admin messages are those whose source property is the system type.
	 */
	public static boolean isAdminMessage(Packet xmppPacket) {
		boolean result;
		if (xmppPacket instanceof Message) {
			Message message = (Message) xmppPacket;
			if (message.getType() != Type.chat)
				return false;
			JivePropertiesExtension extension = (JivePropertiesExtension) xmppPacket
					.getExtension(JivePropertiesExtension.NAMESPACE);
			if (extension == null)
				return false;

			try {
				int msgSource = getIntProperty(extension, MESSAGE_ATTR_SOURCE);
				result = (msgSource == ChatMessageType.SYSTEM_MESSAGE.getType());
			} catch (NumberFormatException e) {
				result = false;
			}
		} else
			result = false;

		return result;
	}

	/**
	 * Same filter as the others, keyed on the TV-box source value.
	 */
	public static boolean isTVBoxMessage(Packet xmppPacket) {
		boolean result;
		if (xmppPacket instanceof Message) {
			Message message = (Message) xmppPacket;
			if (message.getType() != Type.chat)
				return false;
			JivePropertiesExtension extension = (JivePropertiesExtension) xmppPacket
					.getExtension(JivePropertiesExtension.NAMESPACE);
			if (extension == null)
				return false;

			try {
				int msgSource = getIntProperty(extension, MESSAGE_ATTR_SOURCE);
				result = (msgSource == ChatMessageType.TVBOX_MESSAGE.getType());
			} catch (NumberFormatException e) {
				result = false;
			}
		} else
			result = false;

		return result;
	}
	
	/**
	 * Same filter, keyed on the live-broadcast source value.
	 */
	public static boolean isLiveBroadcastMessage(Packet xmppPacket) {
		boolean result;
		if (xmppPacket instanceof Message) {
			Message message = (Message) xmppPacket;
			if (message.getType() != Type.chat)
				return false;
			JivePropertiesExtension extension = (JivePropertiesExtension) xmppPacket
					.getExtension(JivePropertiesExtension.NAMESPACE);
			if (extension == null)
				return false;

			try {
				int msgSource = getIntProperty(extension, MESSAGE_ATTR_SOURCE);
				result = (msgSource == ChatMessageType.LIVE_BROADCAST_MESSAGE.getType());
			} catch (NumberFormatException e) {
				result = false;
			}
		} else
			result = false;

		return result;
	}
}
