// Stand-in for a modified NanoHTTPD SimpleWebServer (the published nanohttpd-webserver lacks
// setListener/startServer/stopServer), written on nanohttpd core 2.3.1. It serves the files under its
// root folder (a folder as a list of links) and reports each request and response to the listener.
// The system property ktvbox.httpPort, when set, replaces the port it is given.
package fi.iki.elonen;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SimpleWebServer extends NanoHTTPD {

	private static final String TAG = "SimpleWebServer";

	private final File root;
	private final boolean quiet;
	private ISimpleWebServerListener listener;

	public SimpleWebServer(String host, int port, File root, boolean quiet) {
		super(host, Integer.getInteger("ktvbox.httpPort", port));
		this.root = root;
		this.quiet = quiet;
	}

	public void setListener(ISimpleWebServerListener listener) {
		this.listener = listener;
	}

	public void startServer() {
		try {
			start();
		} catch (IOException e) {
			Log.e(TAG, "start failed", e);
		}
	}

	public void stopServer() {
		stop();
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		if (!quiet) {
			Log.i(TAG, session.getMethod() + " " + uri);
		}
		if (listener != null) {
			listener.onReceiveRequest(session.getRemoteIpAddress(), session.getMethod().name(), uri);
		}
		Response response = respond(uri);
		if (listener != null) {
			listener.onSendResponse(response.getStatus().getRequestStatus(), uri);
		}
		return response;
	}

	private Response respond(String uri) {
		try {
			File file = new File(root, uri).getCanonicalFile();
			if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.exists()) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
			}
			if (file.isDirectory()) {
				StringBuilder html = new StringBuilder("<html><body>");
				String[] names = file.list();
				for (String name : names != null ? names : new String[0]) {
					html.append("<a href=\"").append(name).append("\">").append(name).append("</a><br/>");
				}
				return newFixedLengthResponse(Response.Status.OK, MIME_HTML, html.append("</body></html>").toString());
			}
			return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(file), file.length());
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
		}
	}
}
