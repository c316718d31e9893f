package standin.phone;

import com.fenteria.lib.chat.ChatAPI_XMPP;
import com.fenteria.lib.chat.connection.IChatConnectionListener;
import com.fenteria.lib.chat.connection.xmpp.XMPPChatConfiguration;
import com.fenteria.lib.chat.message.media.ChatMediaImageInfo;
import com.fenteria.lib.chat.message.media.ChatMediaInfo;
import com.fenteria.lib.chat.message.media.ChatMediaLocationInfo;
import com.fenteria.lib.chat.message.media.ChatMediaVoiceInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jivesoftware.smack.AccountManager;

/**
 * Stand-in for the phone app that steers the box (not rebuilt here): logs in to the XMPP server as
 * a user, creating the account when it isn't there, and sends the box a command through the
 * project's own chat library, as a TV-box message of the given type with a JSON body, or a group
 * message to the box when the type is "group" (the body is then the message's text) or "group-KIND",
 * KIND one of live, gift, prop, location, image, voice (the body as that kind carries it, e.g. a
 * gift's JSON or an image's media path). A picture, voice message or location carries what the phone
 * app writes of the file it sends (a picture's width, height and size, a voice message's length in
 * seconds and size), here of the backend stand-in's media file of that path (ktvbox.requestUrl).
 *
 * Usage: PhoneCommand USER PASSWORD BOX_ACCOUNT TYPE|group|group-KIND BODY [GROUP_ID]
 * The server is 127.0.0.1:5222, domain localhost, unless ktvbox.xmppHost, ktvbox.xmppPort and
 * ktvbox.xmppDomain say otherwise.
 */
public final class PhoneCommand implements IChatConnectionListener {
	private final CountDownLatch login = new CountDownLatch(1);
	private final ChatAPI_XMPP api = new ChatAPI_XMPP();

	public PhoneCommand(String user, String password) throws Exception {
		XMPPChatConfiguration config = new XMPPChatConfiguration();
		config.setServerName(System.getProperty("ktvbox.xmppHost", "127.0.0.1"));
		config.setServerPort(Integer.getInteger("ktvbox.xmppPort", 5222));
		config.setServerDomain(System.getProperty("ktvbox.xmppDomain", "localhost"));
		config.setReplyReceiptRequestEnabled(true);
		config.setCompressEnabled(false);
		api.init(config, null);
		api.addConnectionListener(this);
		api.connect();
		try {
			AccountManager.getInstance(api.getXMPPChatConnection().getConnection()).createAccount(user, password);
		} catch (Exception alreadyThere) {
			// the account exists: log in with it
		}
		api.login(user, password, null);
		if (!login.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("login failed for " + user);
		}
	}

	public void sendBoxCommand(String box, int type, String body) throws Exception {
		api.sendTVBoxMessage(box, "phone", null, type, null, body);
	}

	public void sendGroupMessage(String box, String groupId, String text, ChatMediaInfo media) throws Exception {
		// group messages go through the XEP-0033 service, which ejabberd serves at multicast.<domain>
		System.setProperty("ktvbox.xmppMulticast", System.getProperty("ktvbox.xmppMulticast", "multicast." + System.getProperty("ktvbox.xmppDomain", "localhost")));
		api.sendGroupMessage(Arrays.asList(box), api.getLoginUserId(), "phone", null, groupId, null, text, null, null,
				null, media);
	}

	public void close() throws Exception {
		api.disconnect(false);
	}

	public static void main(String[] args) throws Exception {
		PhoneCommand phone = new PhoneCommand(args[0], args[1]);
		if (args[3].startsWith("group")) {
			String kind = "group".equals(args[3]) ? "text" : args[3].substring(6);
			ChatMediaInfo media = (ChatMediaInfo) Class.forName("com.fenteria.lib.chat.message.media.ChatMedia"
					+ Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Info").getConstructor().newInstance();
			describe(media, args[4]);
			phone.sendGroupMessage(args[2], args.length > 5 ? args[5] : null, args[4], media);
		} else {
			phone.sendBoxCommand(args[2], Integer.parseInt(args[3]), args[4]);
		}
		Thread.sleep(1000);
		phone.close();
		System.exit(0);
	}

	// What the phone app writes of the picture or sound it sends, from the backend's media file
	private static void describe(ChatMediaInfo media, String path) throws Exception {
		if (!(media instanceof ChatMediaImageInfo || media instanceof ChatMediaVoiceInfo || media instanceof ChatMediaLocationInfo)) {
			return;
		}
		byte[] file;
		try (InputStream in = new URL(System.getProperty("ktvbox.requestUrl", "http://127.0.0.1:18000") + "/media/" + path).openStream()) {
			file = in.readAllBytes();
		}
		String size = String.valueOf(file.length);
		if (media instanceof ChatMediaVoiceInfo) {
			try (AudioInputStream sound = AudioSystem.getAudioInputStream(new ByteArrayInputStream(file))) {
				((ChatMediaVoiceInfo) media).setDuration((int) Math.ceil(sound.getFrameLength() / sound.getFormat().getFrameRate()));
			}
			((ChatMediaVoiceInfo) media).setFileSize(size);
			return;
		}
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(file));
		if (media instanceof ChatMediaImageInfo) {
			((ChatMediaImageInfo) media).setWidth(picture.getWidth());
			((ChatMediaImageInfo) media).setHeight(picture.getHeight());
			((ChatMediaImageInfo) media).setFileSize(size);
		} else {
			((ChatMediaLocationInfo) media).setImgWidth(picture.getWidth());
			((ChatMediaLocationInfo) media).setImgHeight(picture.getHeight());
			((ChatMediaLocationInfo) media).setFileSize(size);
		}
	}

	public void onConnected() {
	}

	public void onDisconnected() {
	}

	public void onReconnect() {
	}

	public void onKicked() {
	}

	public void onLogin() {
		login.countDown();
	}

	public void onLogout() {
	}
}
