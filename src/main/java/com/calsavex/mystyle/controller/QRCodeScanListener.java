/*
 * Receives the boolean outcome of a QR scan and an isShutter flag.
 */
package com.calsavex.mystyle.controller;

public interface QRCodeScanListener {
    void onGetScanResult(boolean result, boolean isShutter);
}
