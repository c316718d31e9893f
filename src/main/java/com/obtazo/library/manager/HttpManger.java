/*
 * Wraps one shared, thread-safe Apache HttpClient for building and sending GET, path-style
 * (restful) GET and POST requests. Every getResponse overload funnels into the six-argument
 * version, which builds the request from the MethodType, registers it in the requests map under
 * the caller's id, executes it and accepts only a 200 reply. cancel looks up that same map from
 * another thread and aborts the in-flight request, which the blocked execute call then sees as a
 * failure. getResponseByHttpGet adds UTF-8 body reading on top, while sendRequest uses its own
 * separate client.
 */
package com.obtazo.library.manager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import com.fenteria.lib.chat.httputil.IOUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class HttpManger {
    /**
     * Selects how getResponse encodes params: post puts them in a form body, get appends them as a
     * query string and restful appends each value as a path segment.
     */
    public static enum MethodType {
        post,
        get,
        restful;

        private MethodType() {
        }
    }
	
    /**
     * In-flight requests keyed by caller id, filled just before execute and cleared when it
     * finishes; cancel reads it from other threads, hence the concurrent map. Ids must be distinct
     * among concurrent requests, since a second put with the same id replaces the first entry.
     */
    private final static ConcurrentHashMap<String, HttpRequestBase> requests = new ConcurrentHashMap<String, HttpRequestBase>();

    /**
     * Built once in the static block and shared by all static calls; the thread-safe connection
     * manager is what lets several threads execute through it at once.
     */
    private final static DefaultHttpClient httpClient;

    static {
        final HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.allow-circular-redirects", true);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Timeouts in milliseconds: up to 10 s to get a pooled connection, 20 s to connect and 40
        // s of socket inactivity while reading.
        ConnManagerParams.setTimeout(params, 10000);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 40000);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);

        httpClient = new DefaultHttpClient(conMgr, params);
    }

    private HttpManger() {

    }

    /**
     * http get 最简单的得到数据的方式
     * 
     * @param url
     * @param hashMapHeaders
     * @throws Exception
     * 
     */
    public static String getResponseByHttpGet(String url, HashMap<String, String> hashMapHeaders) throws Exception {
        String strResult = null;
        HttpResponse httpResponse;
        InputStream inputStream = null;
        boolean bCompress = false;
        ObjectInputStream inGZipputStream = null;
        // The millisecond-stamped id is non-numeric, so cancel, which looks up String.valueOf of
        // an int, cannot reach this request.
        String clientData = "XmppConn_" + System.currentTimeMillis();
        // getResponse throws for any status other than 200, so a non-null response here is always
        // a 200 one.
        httpResponse = HttpManger.getResponse(String.valueOf(clientData), url, hashMapHeaders, null, null,
				MethodType.get);
        StatusLine status = httpResponse.getStatusLine();
        HttpEntity entity = httpResponse.getEntity();
        if (status != null) {
            // network exception or data error
            if (status.getStatusCode() >= 300) {
                throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
            }
        }
        // A reply without an entity is reported as a protocol error rather than as an empty
        // string.
        if (entity == null) {
            throw new ClientProtocolException("response contains no content");
        }
        try {
            inputStream = entity.getContent();
			// If reading fails the exception is only printed and null is returned; the stream is
			// still closed in finally.
			if (inputStream != null) 
                strResult = IOUtils.toString(inputStream, "UTF-8");
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (bCompress) {
                inGZipputStream.close();
            }
        }

        return strResult;
    }

    /**
     * 
     * @param id
     *            request ID
     * @param url
     *            URL of request
     * @param params
     *            params
     * 
     * @return the response object
     */
    public static HttpResponse getResponse(String id, String url, List<NameValuePair> params, MethodType type) throws Exception {
        // Uses the caller's MethodType and sends no headers.
        return getResponse(id, url, null, params, type);
    }

	/**
	 * 
	 * @param id
	 *            request ID
	 * @param url
	 *            URL of request
	 * @param params
	 *            params
	 * 
	 * @return the response object
	 */
    public static HttpResponse getResponse(String id, String url, List<NameValuePair> params) throws Exception {
        // Without headers and type, the default method is post.
        return getResponse(id, url, null, params, MethodType.post);
    }

	/**
	 * 
	 * @param id
	 *            request ID
	 * @param url
	 *            URL of request
	 * @param params
	 *            params
	 * 
	 * @return the response object
	 */
    public static HttpResponse getResponse(String id, String url, HashMap<String, String> headers,
			List<NameValuePair> params) throws Exception {
        // With headers but no type, the default is get, unlike the three-argument overload.
        return getResponse(id, url, headers, params, MethodType.get);
    }

	/**
	 * 
	 * @param id
	 *            request ID
	 * @param url
	 *            URL of request
	 * @param params
	 *            params
	 * 
	 * @return the response object
	 */
    public static HttpResponse getResponse(String id, String url, HashMap<String, String> headers,
			List<NameValuePair> params, MethodType type) throws Exception {
        return getResponse(id, url, headers, null, params, type);
    }

    public static HttpResponse getResponse(int id, String url, HashMap<String, String> headers,
			List<NameValuePair> params, MethodType type) throws Exception {
        return getResponse(String.valueOf(id), url, headers, null, params, type);
    }

    public static HttpResponse getResponse(int id, String url, HashMap<String, String> headers,
			HttpEntity mpEntity) throws Exception {
        // Sends the prebuilt entity as a POST body with no form params.
        return getResponse(String.valueOf(id), url, headers, mpEntity, null, MethodType.post);
    }

	/**
	 * 
	 * @param id
	 *            request ID
	 * @param url
	 *            URL of request
	 * @param mpEntity
	 *            MultipartEntity
	 * @return the response object
	 */
    public static HttpResponse getResponse(String id, String url, HashMap<String, String> headers,
            HttpEntity mpEntity, List<NameValuePair> params, MethodType type) throws Exception {
        HttpResponse response = null;
        HttpRequestBase client = null;
        switch (type) {
            case get:
				// Values are URL-encoded, each pair followed by "&". E.g. a=1, b=2 gives
				// "url?a=1&b=2&"; an empty list gives "url?".
				StringBuilder strURL = new StringBuilder(url);
                if (params != null) {
                    strURL.append("?");
                    for (NameValuePair p : params) {
                        strURL.append(p.getName());
                        strURL.append("=");
                        strURL.append(URLEncoder.encode(p.getValue(), "UTF-8"));
                        strURL.append("&");
                    }
                }
                client = new HttpGet(strURL.toString());
                break;
            case restful:
				StringBuilder strRestURL = new StringBuilder(url);
                if (!url.endsWith("/")) {
                    strRestURL.append("/");
                }
                if (params != null) {
                    for (NameValuePair p : params) {
                        // URLEncoder encodes a space as "+", which only means a space in form
                        // data, so it is turned into %20 for a path.
                        strRestURL.append(URLEncoder.encode(p.getValue(), "UTF-8").replace("+", "%20"));
                        strRestURL.append("/");
                    }
                }
                client = new HttpGet(strRestURL.toString());
                break;
            case post:
            default:
                client = new HttpPost(url);
                HttpEntity httpEntity = null;
                // A supplied entity wins over params; with neither, the POST goes out with no
                // body.
                if (mpEntity != null) {
                    httpEntity = mpEntity;
                } else if (params != null) {
                    httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
                }
                if (httpEntity != null) {
                    ((HttpPost) client).setEntity(httpEntity);
                }
                break;
        }
        // Registered before execute so cancel can abort it while it blocks; the same id is removed
        // in finally whether execute succeeds or fails.
        requests.put(id, client);
        if (headers != null) addHeaders(headers, client);

        HttpResponse execute = null;
        try {
            execute = httpClient.execute(client);
        } catch(Exception ex) {
            ex.printStackTrace();
            // If the request was already aborted, for example by cancel, the exception is
            // swallowed, execute stays null and the method returns null; otherwise the request is
            // aborted to release its connection and a generic network error is thrown.
            if (!client.isAborted()) {
                client.abort();
                throw new Exception("网络异常");
            }
        } finally {
            requests.remove(id);
        }

        if (execute != null) {
            int statusCode = execute.getStatusLine().getStatusCode();
            // Only 200 counts as success; e.g. a 204 or 404 also ends in the "网络异常:" exception
            // with the code appended.
            if (statusCode == HttpStatus.SC_OK) {
                response = execute;
            } else {
                HttpEntity entity1 = execute.getEntity();
                if (entity1 != null) {
                    // The body of a rejected response is drained so its pooled connection can be
                    // reused before throwing.
                    entity1.consumeContent();
                }
                throw new Exception("网络异常:" + execute.getStatusLine().getStatusCode());
            }
        }

        return response;
    }

    /**
     * 
     * @param id
     *            request ID
     * @param url
     *            URL of request
     * @param mpEntity
     *            MultipartEntity
     * @return the response object
     */
    public static HttpResponse getResponse(String id, String url, HashMap<String, String> headers,
			HttpEntity mpEntity) throws Exception {
        return getResponse(id, url, headers, mpEntity, null, MethodType.post);
    }

    public static HttpResponse getResponseByRestful(String id, String url, HashMap<String, String> headers,
			List<NameValuePair> list) {
        // Returns null for every input and sends nothing.
        return null;
    }

    /**
     * Uses addHeader, so a name already on the request gets a second value rather than being
     * replaced.
     */
    private static void addHeaders(HashMap<String, String> headers, HttpRequestBase client) {
        Set<String> set = headers.keySet();
        for (String key : set) {
            client.addHeader(key, headers.get(key));
        }
    }

    /**
     * Builds a new client per call with only a 10 s connect timeout, outside the shared pool and
     * the requests map, so cancel cannot reach it. Any failure is printed and yields null, and the
     * status code is not checked.
     */
    public static HttpResponse sendRequest(String url, List<NameValuePair> params) {
        HttpResponse response = null;
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		try {
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			response = httpclient.execute(httppost);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return response;
    }

    /**
     * Reads the whole body as UTF-8 text, ungzipping it when the body starts with the gzip magic
     * bytes.
     */
    private String getStringFromGZIP(HttpResponse response) {
        InputStream inputStream = null;
        BufferedInputStream bis = null;
        InputStreamReader isr = null;
        String strResult = null;
        try {
            inputStream = response.getEntity().getContent();
            bis = new BufferedInputStream(inputStream);
            // peek at the first two bytes to detect the gzip magic number
            bis.mark(2);
            byte[] header = new byte[2];
            int result = bis.read(header);
            // reset rewinds to the mark, so the peeked bytes are read again by whichever decoder
            // follows.
            bis.reset();
            int headerData = getShort(header);
            // result is -1 for an empty body, in which case the stream is treated as plain text.
            if (result != -1 && headerData == 0x1f8b) {
                inputStream = new GZIPInputStream(bis);
            } else {
                inputStream = bis;
            }

            isr = new InputStreamReader(inputStream, "UTF-8");
            char[] contents = new char[100];
            StringBuilder strBuffer = new StringBuilder();
            int size = 0;
            // Reads in 100-char chunks until the reader reports end of stream.
            while ((size = isr.read(contents)) > 0) {
                strBuffer.append(contents, 0, size);
            }
            strResult = strBuffer.toString();
        } catch (Exception e) {
			e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strResult;
    }

    private int getShort(byte[] data) {
        // Combines two bytes big-endian; the mask keeps a negative second byte from
        // sign-extending, e.g. 0x1f and 0x8b give 0x1f00 | 0x8b = 0x1f8b, whereas unmasked 0x8b
        // would be -117 and set all high bits.
        return (data[0] << 8) | data[1] & 0xFF;
    }

    public static void cancel(int requestId) {
        if (requests != null) {
            // Ids are stored as strings, so the int is converted the same way the int overloads of
            // getResponse convert it.
            final HttpRequestBase request = requests.get(String.valueOf(requestId));
            if (request != null) {
                requests.remove(String.valueOf(requestId));
                // abort runs on its own thread so the caller does not wait for it; the blocked
                // execute then fails and getResponse returns null as for an aborted request.
                new Thread() {
                    @Override
                    public void run() {
                        request.abort();
                    }

                }.start();
            }
        }
    }


}
