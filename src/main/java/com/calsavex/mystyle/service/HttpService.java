/*
 * A started service that runs an HTTP file server on port 8080 across all interfaces, serving the
 * directory from RecordController.getRecordsDir(). Each start command launches a worker thread
 * that creates and starts a server if none is alive. Destroy or task removal stops it. The server
 * and thread fields are shared between that worker and the caller, and startHttpServer and
 * stopHttpServer are synchronized on the service. The listener callbacks do nothing.
 */
package com.calsavex.mystyle.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calsavex.mystyle.controller.RecordController;
import com.calsavex.mystyle.utils.Logger;

import fi.iki.elonen.ISimpleWebServerListener;
import fi.iki.elonen.SimpleWebServer;

public final class HttpService extends Service implements ISimpleWebServerListener {

    private static final String TAG = "HttpService";

    public enum LOG_LEVEL {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    public enum SERVICE_STATE {
        STOPPED,
        STARTING,
        STARTED,
        STOPPING
    }

    private SimpleWebServer webServer;
    private Thread thread;

    private final int port = 8080;
    private final String host = "0.0.0.0";

    @Override
    public void onCreate() {
        Logger.e(TAG, "-->onCreate");
    }

    @Override
    public void onDestroy() {
        Logger.e(TAG, "-->onDestroy");
        stopHttpServer();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.e(TAG, "-->onTaskRemoved");
        stopHttpServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.e(TAG, "-->onStartCommand");
        startHttpServer();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts the server.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.e(TAG, "-->onBind");
        // Returning null makes the service unbindable; it runs only through startService.
        return null;
    }

    public synchronized void startHttpServer() {
        Logger.e(TAG, "startHttpServer");
        // A worker is created only when none exists or the previous one has finished, so repeated
        // start commands do not stack threads.
        if (thread == null || !thread.isAlive()) {
            Logger.e(TAG, "startHttpServerThread");
            thread = new Thread() {
                public void run() {

                    if (webServer == null || !webServer.isAlive()) {
                        // Any dead server is stopped and cleared first, so its port is released
                        // before a new server binds 8080.
                        stopHttpServer();
                        Logger.e(TAG, "new SimpleWebServer!!!");
                        webServer = new SimpleWebServer(host, port, RecordController.getRecordsDir(), false);
                        webServer.setListener(HttpService.this);
                        webServer.startServer();
                    }
                }
            };

            thread.start();
        }
    }

    public synchronized void stopHttpServer() {
        Logger.e(TAG, "stopHttpServer");
        if (webServer != null) {
            webServer.stopServer();
            webServer = null;
        }
    }

    public boolean isServiceRunning() {
        // The field is copied to a local so that a concurrent stop setting it to null cannot fail
        // between the null check and isAlive().
        SimpleWebServer server = webServer;
        return server != null && server.isAlive();
    }

    @Override
    public void onUploadError(String fileName, String msg) {

    }

    @Override
    public void onUploadFinish(String fileName) {

    }

    @Override
    public void onUploadStart(String fileName) {

    }

    @Override
    public void onSendResponse(int type, String msg) {

    }

    @Override
    public void onReceiveRequest(String type, String method, String msg) {

    }
}
