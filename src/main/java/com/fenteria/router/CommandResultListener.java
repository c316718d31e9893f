/*
 * Callback that Commander.exec calls from its worker thread, passing the HTML body or a failure
 * code.
 */
package com.fenteria.router;

public interface CommandResultListener {
    void success(String response);

    void fail(int statusCode);
}
