/*
 * A command that posts the system-log form with an empty message; Router.isOurRouter sends it as
 * its single listener-backed request.
 */
package com.fenteria.router;

public class RouterLog extends Commander {


    public RouterLog() {
        params.put("Apply", "Apply Changes");
        params.put("submit-url", "/syslog.htm");
        params.put("msg", "");
    }

    @Override
    public String getPath() {
        return "/boafrm/formSysLog.htm";
    }
}
