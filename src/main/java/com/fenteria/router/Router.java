package com.fenteria.router;

public class Router {
    /**
     * setBand with B/G/N already sets the channel to auto, and so does setSSID. If the SSID is
     * null or longer than 32 characters, it is left out, but the form is still sent.
     */
    private static void changeSSID(String username, String password, String ip, String ssid) {
        WlBandBasicCommander underchan = new WlBandBasicCommander();
        if (!Utils.isEmpty(username)) {
            underchan.setUsername(username);
        }
        if (!Utils.isEmpty(password)) {
            underchan.setPassword(password);
        }
        underchan.setIp(correctUrlIfNeed(ip));
        underchan.setBand(WlBandBasicCommander.band.two_point_four_Ghz_B_G_N);
        underchan.setChan(WlBandBasicCommander.chan.auto);
        underchan.setSSID(ssid);
        underchan.exec();

    }

    /**
     * setWPA2Password throws when the password is null or shorter than 8 characters; in that case
     * exec is skipped and only a message and stack trace are printed.
     */
    private static void changeWifiPassword(String username, String password, String ip, String wifiPassword) {
        WLSecurityCommander commander = new WLSecurityCommander();
        if (!Utils.isEmpty(username)) {
            commander.setUsername(username);
        }
        if (!Utils.isEmpty(password)) {
            commander.setPassword(password);
        }
        commander.setIp(
                correctUrlIfNeed(ip)
        );
        try {

            commander.setWPA2Password(wifiPassword);
            commander.exec();
        } catch (Throwable throwable) {
            //TODO DONT HARD CODE ERROR MESSAGE
            System.out.println("密码必须大于等于8位");
            throwable.printStackTrace();
        }
    }

    private static String correctUrlIfNeed(String ip) {
        if (!Utils.isEmpty(ip) && !(ip.toLowerCase().startsWith("http"))) {
            ip = "http://" + ip;
        }
        return ip;
    }

    /**
     * Posts the system-log form with an empty message. The caller's listener, if any, receives the
     * success body or the failure code. A null or empty ip skips setIp.
     */
    public static void isOurRouter(String username, String password, String ip, CommandResultListener resultListener) {
        RouterLog httpRouterOp = new RouterLog();
        if (!Utils.isEmpty(username)) {
            httpRouterOp.setUsername(username);
        }
        if (!Utils.isEmpty(password)) {
            httpRouterOp.setPassword(password);
        }
        if (!Utils.isEmpty(ip)) {
            if (!(ip.toLowerCase().startsWith("http"))) {
                ip = "http://" + ip;
            }
            httpRouterOp.setIp(ip);
        }
        if (resultListener != null) {
            httpRouterOp.setResultListener(resultListener);
        }
        httpRouterOp.exec();

    }

    /**
     * Sends a QoS rule built by enableQos; see QosCommander for how the speed is scaled.
     */
    private static void limitSpeed(String username, String password, String ip, int downlinkSpeed) {
        QosCommander commander = new QosCommander();
        if (!Utils.isEmpty(username)) {
            commander.setUsername(username);
        }
        if (!Utils.isEmpty(password)) {
            commander.setPassword(password);
        }
        commander.setIp(correctUrlIfNeed(ip));
        commander.enableQos(downlinkSpeed);
        commander.exec();
    }

    /**
     * Posts the reboot form; no listener is set, so the result is not reported.
     */
    public static void reboot(String username, String password, String ip) {
        RebootCommander rebootCommander = new RebootCommander();
        if (!Utils.isEmpty(username)) {
            rebootCommander.setUsername(username);
        }
        if (!Utils.isEmpty(password)) {
            rebootCommander.setPassword(password);
        }
        rebootCommander.setIp(correctUrlIfNeed(ip));

        rebootCommander.exec();

    }

    /**
     * 设置路由器参数
     */
    public static void setRouterParam(String username, String password, String ip, String ssid, String wifiPassword, int downlinkSpeed) {
        // This line calls toLowerCase on ip directly, so ip must not be null here; the helpers
        // then find the prefix already present and leave it unchanged.
        if (!(ip.toLowerCase().startsWith("http"))) {
            ip = "http://" + ip;
        }
        // Each call starts its own thread, so the three requests run at the same time, and this
        // order only fixes the order in which they start.
        changeSSID(username, password, ip, ssid);
        changeWifiPassword(username, password, ip, wifiPassword);
        limitSpeed(username,password,ip,downlinkSpeed);
    }
}
