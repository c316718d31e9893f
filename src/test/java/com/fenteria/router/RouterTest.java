/*
 * Starts a RouterStandIn server on a fixed local port and points the ktvbox.routerAddr system
 * property at it. It then drives Router's ownership check, Wi-Fi settings and reboot against that
 * server. Router answers the check through CommandResultListener, whose results go into a queue.
 * The forms the other calls post are read back from the server.
 */
package com.fenteria.router;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.router.RouterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RouterTest {
    /**
     * Used for both the server and the property value; a busy port makes setUp fail.
     */
    private static final int PORT = 18093;
    private RouterStandIn router;
    private String routerAddr;
    /**
     * Callbacks can come from another thread, so results pass through a blocking queue that poll
     * waits on with a timeout.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final CommandResultListener listener = new CommandResultListener() {
        @Override
        public void success(String response) {
            results.add("success");
        }

        @Override
        public void fail(int statusCode) {
            results.add("fail " + statusCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        // setProperty returns the previous value, which tearDown restores, or clears when there
        // was none.
        routerAddr = System.setProperty("ktvbox.routerAddr", "127.0.0.1:" + PORT);
        router = new RouterStandIn(PORT, "admin", "admin");
        router.start();
    }

    @After
    public void tearDown() {
        router.stop();
        if (routerAddr == null) {
            System.clearProperty("ktvbox.routerAddr");
        } else {
            System.setProperty("ktvbox.routerAddr", routerAddr);
        }
    }

    /**
     * Waits up to 100 × 50 ms = 5 s for the server to hold count forms, without failing itself;
     * the assertions after it report a shortfall.
     */
    private void awaitForms(int count) throws InterruptedException {
        for (int i = 0; i < 100 && router.getForms().size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void ourRouterTakesTheRoomWifiAndReboots() throws Exception {
        // Here the derived address reaches the server from setUp, as the checks on its forms show.
        String addr = Utils.getRouterIpAddr("192.168.5.23");
        Router.isOurRouter("admin", "admin", addr, listener);
        assertEquals("success", results.poll(5, TimeUnit.SECONDS));

        // The password holds a space, '+', '&' and '=', so it arrives unchanged only if it is
        // form-encoded.
        Router.setRouterParam("admin", "admin", addr, "KTV-101", "pass word+&=1", 200);
        awaitForms(4);
        Router.reboot("admin", "admin", addr);
        awaitForms(5);
        assertEquals("KTV-101", router.get("ssid0"));
        assertEquals("pass word+&=1", router.get("pskValue0"));
        assertEquals("Apply Changes", router.get("save"));
        assertEquals("1600", router.get("bandwidth_downlink"));
        assertTrue(router.getForms().contains("/boafrm/formRebootCheck.htm"));
    }

    @Test
    public void wrongLoginUnreachableRouterAndShortPasswordFail() throws Exception {
        String addr = Utils.getRouterIpAddr("10.0.0.8");
        Router.isOurRouter("admin", "wrong", addr, listener);
        // A wrong password is reported with the HTTP status the server returned.
        assertEquals("fail 401", results.poll(5, TimeUnit.SECONDS));
        Router.isOurRouter("admin", "admin", "127.0.0.1:1", listener);
        // Nothing listens on port 1, so there is no status and the failure code is 0.
        assertEquals("fail 0", results.poll(5, TimeUnit.SECONDS));

        // a Wi-Fi password under 8 characters is not sent; the other two forms are
        Router.setRouterParam("admin", "admin", addr, "KTV-102", "1234567", 200);
        awaitForms(2);
        // A further 300 ms gives a late third form time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(2, router.getForms().size());
        assertFalse(router.getForms().contains("/boafrm/formWlEncrypt.htm"));
        assertEquals("KTV-102", router.get("ssid0"));
    }
}
