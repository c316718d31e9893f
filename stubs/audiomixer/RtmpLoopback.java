/*
 * Part of the stand-in for the native "audiomixer" library: its RTMP client. No server and no
 * network: a publisher and players of the same rtmp:// URL on 127.0.0.1/localhost meet here
 * within the process, and what the publisher sends comes out at the players.
 */
package audiomixer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RtmpLoopback {

	// A stream: its publisher's codec info and its players
	static final class Channel {
		ShadowFlyRtmpPublisher2 publisher;
		final List<ShadowFlyRtmpReceiver> players = new ArrayList<>();
	}

	private static final Map<String, Channel> CHANNELS = new HashMap<>();

	private RtmpLoopback() {
	}

	static boolean isLoopback(String host) {
		return host != null && (host.equals("localhost") || host.startsWith("127."));
	}

	static String key(String host, int port, String app, String stream) {
		return (host.equals("localhost") ? "127.0.0.1" : host) + ":" + port + "/" + app + "/" + stream;
	}

	// "rtmp://host[:port]/app/stream" to its key; null when not a loopback rtmp URL
	static String keyOf(String url) {
		if (url == null || !url.startsWith("rtmp://")) {
			return null;
		}
		String rest = url.substring(7);
		int slash = rest.indexOf('/'), last = rest.lastIndexOf('/');
		if (slash <= 0 || last <= slash || last == rest.length() - 1) {
			return null;
		}
		String host = rest.substring(0, slash);
		int port = 1935;
		int colon = host.indexOf(':');
		if (colon >= 0) {
			try {
				port = Integer.parseInt(host.substring(colon + 1));
			} catch (NumberFormatException e) {
				return null;
			}
			host = host.substring(0, colon);
		}
		return isLoopback(host) ? key(host, port, rest.substring(slash + 1, last), rest.substring(last + 1)) : null;
	}

	// false when the stream already has a publisher
	static synchronized boolean publish(String key, ShadowFlyRtmpPublisher2 publisher) {
		Channel ch = CHANNELS.computeIfAbsent(key, k -> new Channel());
		if (ch.publisher != null) {
			return false;
		}
		ch.publisher = publisher;
		for (ShadowFlyRtmpReceiver player : ch.players) {
			player.onPublisherReady(publisher);
		}
		return true;
	}

	static synchronized void unpublish(String key, ShadowFlyRtmpPublisher2 publisher) {
		Channel ch = CHANNELS.get(key);
		if (ch != null && ch.publisher == publisher) {
			ch.publisher = null;
			for (ShadowFlyRtmpReceiver player : new ArrayList<>(ch.players)) {
				player.onEndOfStream();
			}
			ch.players.clear();
		}
	}

	static synchronized void subscribe(String key, ShadowFlyRtmpReceiver player) {
		Channel ch = CHANNELS.computeIfAbsent(key, k -> new Channel());
		ch.players.add(player);
		if (ch.publisher != null) {
			player.onPublisherReady(ch.publisher);
		}
	}

	static synchronized void unsubscribe(String key, ShadowFlyRtmpReceiver player) {
		Channel ch = CHANNELS.get(key);
		if (ch != null) {
			ch.players.remove(player);
		}
	}

	static synchronized List<ShadowFlyRtmpReceiver> players(String key) {
		Channel ch = CHANNELS.get(key);
		return ch == null ? new ArrayList<>() : new ArrayList<>(ch.players);
	}
}
