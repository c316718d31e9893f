/*
 * Part of the stand-in for the native "audiomixer" library: its RTMP client. No RTMP server: a
 * publisher and players of the same rtmp:// URL on 127.0.0.1/localhost meet here, and what the
 * publisher sends comes out at the players. Within the process directly; across processes of this
 * machine through a loopback port that the publisher's process opens for the stream, named in a
 * file of the stream's key (in java.io.tmpdir/rtmp-loopback), from which a process whose players
 * wait for a stream with no publisher of its own reads it.
 */
package audiomixer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RtmpLoopback {

	// A stream: its publisher's codec info and its players; while published here, the port for
	// other processes' players and their connections; while read from another process, its codec info
	static final class Channel {
		ShadowFlyRtmpPublisher2 publisher;
		final List<ShadowFlyRtmpReceiver> players = new ArrayList<>();
		ServerSocket server;
		final List<DataOutputStream> remotes = new ArrayList<>();
		Socket remote;
		int[] remoteInfo;
		boolean reading;
	}

	private interface Chunk {
		void writeTo(DataOutputStream out) throws IOException;
	}

	private static final Map<String, Channel> CHANNELS = new HashMap<>();
	private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "rtmp-loopback");
	private static final byte AUDIO = 'A', VIDEO = 'V';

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
			player.onPublisherReady(publisher.streamInfo());
		}
		try {
			ch.server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
			DIR.mkdirs();
			Files.write(portFile(key).toPath(), String.valueOf(ch.server.getLocalPort()).getBytes(StandardCharsets.US_ASCII));
			serve(key, ch, ch.server);
		} catch (IOException e) {
			// players of other processes can't reach the stream
		}
		return true;
	}

	private static File portFile(String key) {
		return new File(DIR, key.replaceAll("[^A-Za-z0-9.-]", "_"));
	}

	// Takes the players of other processes: the key and codec info, then what the publisher sends
	private static void serve(String key, Channel ch, ServerSocket server) {
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
					synchronized (RtmpLoopback.class) {
						if (ch.server != server) {
							close(s);
							return;
						}
						out.writeUTF(key);
						for (int v : ch.publisher.streamInfo()) {
							out.writeInt(v);
						}
						out.flush();
						ch.remotes.add(out);
					}
				}
			} catch (IOException closed) {
				// unpublished
			}
		}, "rtmp-loopback-serve");
		accept.setDaemon(true);
		accept.start();
	}

	static void sendAudio(String key, byte[] data, int len) {
		send(key, out -> {
			out.writeByte(AUDIO);
			out.writeInt(len);
			out.write(data, 0, len);
		});
	}

	static void sendVideo(String key, byte[] y, byte[] cb, byte[] cr, int w, int h) {
		send(key, out -> {
			out.writeByte(VIDEO);
			out.writeInt(w);
			out.writeInt(h);
			out.write(y, 0, w * h);
			out.write(cb, 0, w * h / 4);
			out.write(cr, 0, w * h / 4);
		});
	}

	// What the publisher sends, to the players of other processes
	private static void send(String key, Chunk chunk) {
		Channel ch;
		List<DataOutputStream> remotes;
		synchronized (RtmpLoopback.class) {
			ch = CHANNELS.get(key);
			if (ch == null || ch.remotes.isEmpty()) {
				return;
			}
			remotes = new ArrayList<>(ch.remotes);
		}
		for (DataOutputStream out : remotes) {
			try {
				synchronized (out) {
					chunk.writeTo(out);
					out.flush();
				}
			} catch (IOException gone) {
				synchronized (RtmpLoopback.class) {
					ch.remotes.remove(out);
				}
			}
		}
	}

	// Plays the stream from the process that publishes it, while players wait and none publishes here
	private static void read(String key, Channel ch) {
		ch.reading = true;
		Thread reader = new Thread(() -> {
			while (true) {
				synchronized (RtmpLoopback.class) {
					if (ch.players.isEmpty() || ch.publisher != null) {
						ch.reading = false;
						return;
					}
				}
				try (Socket s = new Socket(InetAddress.getLoopbackAddress(),
						Integer.parseInt(new String(Files.readAllBytes(portFile(key).toPath()), StandardCharsets.US_ASCII)))) {
					DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
					if (key.equals(in.readUTF())) {
						int[] info = { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
						synchronized (RtmpLoopback.class) {
							ch.remote = s;
							ch.remoteInfo = info;
							for (ShadowFlyRtmpReceiver player : ch.players) {
								player.onPublisherReady(info);
							}
						}
						while (true) {
							if (in.readByte() == AUDIO) {
								byte[] pcm = new byte[in.readInt()];
								in.readFully(pcm);
								for (ShadowFlyRtmpReceiver player : players(key)) {
									player.onAudio(pcm, pcm.length);
								}
							} else {
								int w = in.readInt(), h = in.readInt();
								byte[] y = new byte[w * h], cb = new byte[w * h / 4], cr = new byte[w * h / 4];
								in.readFully(y);
								in.readFully(cb);
								in.readFully(cr);
								for (ShadowFlyRtmpReceiver player : players(key)) {
									player.onVideo(y, cb, cr, w, h);
								}
							}
						}
					}
				} catch (IOException | NumberFormatException notThere) {
					// not published yet, or the stream ended
				}
				synchronized (RtmpLoopback.class) {
					if (ch.remote != null) {
						ch.remote = null;
						ch.remoteInfo = null;
						for (ShadowFlyRtmpReceiver player : new ArrayList<>(ch.players)) {
							player.onEndOfStream();
						}
						ch.players.clear();
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "rtmp-loopback-read");
		reader.setDaemon(true);
		reader.start();
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// closed already
		}
	}

	static synchronized void unpublish(String key, ShadowFlyRtmpPublisher2 publisher) {
		Channel ch = CHANNELS.get(key);
		if (ch != null && ch.publisher == publisher) {
			ch.publisher = null;
			if (ch.server != null) {
				close(ch.server);
				portFile(key).delete();
				ch.server = null;
			}
			ch.remotes.forEach(RtmpLoopback::close);
			ch.remotes.clear();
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
			player.onPublisherReady(ch.publisher.streamInfo());
		} else if (ch.remoteInfo != null) {
			player.onPublisherReady(ch.remoteInfo);
		} else if (!ch.reading) {
			read(key, ch);
		}
	}

	static synchronized void unsubscribe(String key, ShadowFlyRtmpReceiver player) {
		Channel ch = CHANNELS.get(key);
		if (ch != null) {
			ch.players.remove(player);
			if (ch.players.isEmpty() && ch.remote != null) {
				close(ch.remote);
			}
		}
	}

	static synchronized List<ShadowFlyRtmpReceiver> players(String key) {
		Channel ch = CHANNELS.get(key);
		return ch == null ? new ArrayList<>() : new ArrayList<>(ch.players);
	}
}
