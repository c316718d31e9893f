/*
 * A command that posts a fixed submit-url field to the reboot-check form path.
 */
package com.fenteria.router;

public class RebootCommander extends Commander {
    private static String url = "/boafrm/formRebootCheck.htm";

    public RebootCommander() {
        params.put("submit-url", "/F");
    }

    @Override
    public String getPath() {
        return url;
    }
}
