// Stand-in for the listener of a modified NanoHTTPD SimpleWebServer (the published nanohttpd-webserver
// has no listener): the server reports requests and responses through it.
package fi.iki.elonen;

public interface ISimpleWebServerListener {

	void onUploadError(String fileName, String msg);

	void onUploadFinish(String fileName);

	void onUploadStart(String fileName);

	void onSendResponse(int type, String msg);

	void onReceiveRequest(String type, String method, String msg);
}
