/*
 * The base for commands that POST the params form to ip plus a subclass path, using the stored
 * username and password. Subclasses fill params in their constructors and setters. Callers set the
 * address, credentials and listener, then call exec. The request runs on a new thread, and the
 * outcome reaches the listener from that thread.
 */
package com.fenteria.router;

import java.util.HashMap;

/**
 * This class is for route to send HTTP commands
 */
public abstract class Commander {
    /**
     * These defaults stay in use unless setUsername or setPassword replaces them.
     */
    protected String username = "admin";
    protected String password = "admin";
    protected String ip;
    protected CommandResultListener mResultListener;
    /**
     * The worker thread reads this same map while it posts, so fields should all be in place
     * before exec is called.
     */
    protected HashMap<String, String> params = new HashMap<String, String>();

    public void exec() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = Utils.performPostCall(ip + getPath(),
                        params, username, password);
                // A reply that starts with "<html>" counts as success. Any other reply is parsed
                // as a status code, so "404" gives fail(404), and text that is not a number gives
                // fail(0).
                if (response.startsWith("<html>")) {
                    if (mResultListener != null) {
                        mResultListener.success(response);
                    }
                    return;
                }

                try {
                    int code = Integer.parseInt(response);
                    if (mResultListener != null) {
                        mResultListener.fail(code);
                    }
                } catch (NumberFormatException e) {
                    if (mResultListener != null) {
                        mResultListener.fail(0);
                    }
                }
            }
        }).start();
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public abstract String getPath();

    /**
     * A null value or one without an "http" prefix is only printed about, and ip keeps its earlier
     * value.
     */
    public void setIp(String ip) {
        if (ip == null || !ip.startsWith("http")) {
            System.out.println("ip address must start with http");
            return;
        }

        this.ip = ip;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setResultListener(CommandResultListener listener) {
        mResultListener = listener;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
