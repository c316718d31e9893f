/*
 * Starts a console object loaded from a song-list file and connects a TcpConnector to it. It then
 * checks that commands sent through the action classes come back as listener calls. The listener
 * turns each call into a text event on a queue. expect reads that queue in order, skipping mute
 * and connected events, so the other events must arrive in exactly the order the test asks for
 * them. setUp blocks until the connector reports connected, and tearDown stops the connector
 * before the console.
 */
package com.fenteria;

import com.fenteria.model.Song;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.kfun.KFunConsoleStandIn;

import static org.junit.Assert.fail;

/** The KFun console's lines, read by TcpConnector, become the app's song events. */
public class TcpConnectorTest {
    private static final String IP = "127.0.0.1";
    /**
     * Path relative to the working directory, so the test must run from the module root.
     */
    private static final File SONGS = new File("src/test/resources/kfun-songs.tsv");
    private KFunConsoleStandIn console;
    private TcpConnector connector;
    /**
     * Filled on the connector's thread and drained by the test thread, hence a blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        console = new KFunConsoleStandIn(SONGS);
        console.start();
        connector = new TcpConnector(IP);
        // Five callbacks add no event: curSong, onTcpDisconnected, onStartNewSong, onEmptyList and
        // onSingSong. A test cannot wait on them, and they never trip expect.
        connector.setSimpleTcpListener(new SimpleTcpListener() {
            public void reSingSong(Song song) { events.add("resing " + song.name); }
            public void addSong(Song song) { events.add("add " + song.name); }
            public void nextSong(Song song) { events.add("next " + song.name); }
            public void topSong(Song song) { events.add("top " + song.name); }
            public void curSong(List<Song> songs) { }
            public void onTcpDisconnected() { }
            public void onVolumeUp(String volume) { events.add("volume up " + volume); }
            public void onVolumeDown(String volume) { events.add("volume down " + volume); }
            public void onMute(boolean muted) { events.add("mute " + muted); }
            public void onTcpConnected() { events.add("connected"); }
            public void onStartNewSong(Song newSong, Song oldSong) { }
            public void onEmptyList() { }
            public void onDelSong(Song song) { events.add("delete " + song.name); }
            public void onSingSong(Song song) { }
        });
        // The connector is started only after its listener is set, so the connected event cannot
        // be missed.
        connector.start();
        expect("connected");
    }

    @After
    public void tearDown() {
        connector.stopTcp();
        console.stop();
    }

    /** Waits for the event, passing over others (a mute event comes with every state line). */
    private void expect(String event) throws InterruptedException {
        // One eight-second deadline covers the whole wait, so each poll only gets the time left. A
        // null poll ends the loop and the test fails with "no" plus the event.
        long end = System.currentTimeMillis() + 8000;
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.equals(event)) {
                return;
            }
            // Any other unexpected event fails at once, which is what makes expect check order as
            // well as arrival.
            if (!e.startsWith("mute") && !e.equals("connected")) {
                fail("expected '" + event + "' but got '" + e + "'");
            }
        }
        fail("no '" + event + "'");
    }

    /**
     * Calls the method named by button on a new PannelAction and then play on that same action. An
     * unknown name calls none of those methods before play.
     */
    private static void press(String button) {
        PannelAction action = new PannelAction(IP);
        if (button.equals("next")) action.nextSong();
        if (button.equals("replay")) action.replay();
        if (button.equals("up")) action.setMusicVolumeUp();
        if (button.equals("down")) action.setMusicVolumeDown();
        if (button.equals("mute")) action.mute();
        action.play();
    }

    @Test
    public void consoleCommandsComeBackAsSongEvents() throws Exception {
        // the console refuses a song not on its list: no event comes of it
        new SelectSongAction(IP, "k404", SelectSongAction.MODE.append, SelectSongAction.TYPE.song).play();
        // Appends three songs in this order, waiting for each add before sending the next.
        for (String[] song : new String[][] {{"k1", "Yesterday"}, {"k2", "Imagine"}, {"k3", "Hey Jude"}}) {
            new SelectSongAction(IP, song[0], SelectSongAction.MODE.append, SelectSongAction.TYPE.song).play();
            expect("add " + song[1]);
        }
        // The expected events fit zero-based positions. Moving position 2 (Hey Jude) to the top
        // gives Hey Jude, Yesterday, Imagine. Deleting position 1 then removes Yesterday, and next
        // reports Hey Jude.
        new PselectSongAction(IP, 2).play();
        expect("top Hey Jude");
        new DeleteSongAction(IP, 1).play();
        expect("delete Yesterday");
        press("next");
        expect("next Hey Jude");
        press("replay");
        expect("resing Hey Jude");
        press("up");
        // The expected values show one volume step each way: up to 11, then back down to 10.
        expect("volume up 11");
        press("down");
        expect("volume down 10");
        press("mute");
        expect("mute true");
    }

    @Test
    public void reconnectsAfterTheConsoleRestarts() throws Exception {
        // Stops the console under a live connector and clears any queued events. Only a fresh
        // "connected" from reconnecting to the new console can then satisfy expect.
        console.stop();
        events.clear();
        console = new KFunConsoleStandIn(SONGS);
        console.start();
        expect("connected");
        new SelectSongAction(IP, "k2", SelectSongAction.MODE.append, SelectSongAction.TYPE.song).play();
        expect("add Imagine");
    }
}
