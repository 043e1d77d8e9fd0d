/*
 * Runs the app in TV app mode against StandIns.tv, whose public fields record the channel, volume,
 * keys, app commands, source, power, wake packets and pongs. startAppMode commits the mode's
 * settings and puts the box in standby before start(). It then waits for the TV app to be
 * connected and for the first page refresh to end. Each test acts on the buttons, the title bar or
 * the power menu. It then waits until the TV's fields and the app's title agree, because both
 * change on other threads. In these tests button3 is power (a long click opens the power menu),
 * button4 raises the volume, a long click on button2 mutes, and button1 goes to the previous
 * channel.
 */
package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;
import standin.TvServer;

/** TV app mode and its paths of power, the title bar and the previous channel, through SamsungApp to the TV stand-in. */
public class TvAppTest extends AppTestBase {

    /**
     * Taken fresh from StandIns before each test.
     */
    TvServer tv;

    @Before
    public void tv() {
        tv = StandIns.tv;
    }

    /** "Use app" on, the box in standby: the TV's channel is shown (state -1). */
    void startAppMode() {
        settings().edit().putBoolean("useSamsungApp", true).putBoolean("directSwitch", true).commit();
        // With the box in standby, the title shows the TV's channel instead of the box's service.
        StandIns.box.standby = true;
        start();
        // Both are needed: the app's link must be up, and the TV must be running the app's
        // channel.
        waitFor(() -> app.samsungApp.isConnected() && TvServer.APP_CHANNEL.equals(tv.runningApp));
        // the connect refreshes the page and reads the box's service: let it end first
        idle(1000);
        waitFor(() -> !app.loading[0]);
    }

    String title() {
        return app.title_text.getText().toString();
    }

    ListView list(int page) {
        return app.pages[page].findViewById(R.id.list_view);
    }

    /** Opens the first recordings page and plays its first recording. */
    ServiceInfo playFirstRecording() {
        app.set_view_pager(3);
        // Waits for the page to be shown, to be filled and to have finished loading before its
        // first row is clicked.
        waitFor(() -> app.current_view == 3 && app.lists[3].size() > 0 && !app.loading[3]);
        list(3).performItemClick(null, 0, 0);
        clickInDialog("Play");
        // Returns the row that was played, so its reference and title can be checked.
        return (ServiceInfo) app.lists[3].get(0);
    }

    void powerMenu(String item) {
        // A long click on power opens the power menu, and the entry is then picked by its text.
        app.button3.performLongClick();
        clickInDialog(item);
    }

    @Test
    public void appModeSwitchesChannelAndVolumeOnTheTv() {
        startAppMode();
        // The title in app mode is the channel number, two spaces, then the channel name.
        waitFor(() -> title().equals("1  Das Erste HD"));
        assertTrue(ShadowToast.showedToast("Living Room"));
        // Clicking the third row (index 2) switches the TV to channel 3, and the title follows.
        list(0).performItemClick(null, 2, 2);
        waitFor(() -> tv.channel == 3 && title().equals("3  3sat HD"));
        app.button4.performClick();
        waitFor(() -> tv.volume == 11);
        app.button2.performLongClick();
        waitFor(() -> tv.muted);
    }

    @Test
    public void titleTapShowsInfoAndLeftArrowGoesBackOnTheTvApp() {
        // Set before start() so the app reads these channels from the TV on connect.
        tv.channel = 5;
        tv.previousChannel = 2;
        startAppMode();
        waitFor(() -> title().equals("5  BR Fernsehen HD"));
        // button1 returns to the previous channel, 2.
        app.button1.performClick();
        waitFor(() -> tv.channel == 2 && title().equals("2  ZDF HD"));
        app.title_bar.performClick();
        waitFor(() -> "Channel 2".equals(tv.overlay));
        // The info overlay is asked of the TV app, so no remote keys are sent.
        assertTrue(tv.keys.isEmpty());
    }

    @Test
    public void videoPlaysOnTheTvAppAndItsMessagesSetTitleAndPage() {
        startAppMode();
        ServiceInfo rec = playFirstRecording();
        waitFor(() -> title().equals("Video: " + rec.eventTitle));
        // The TV plays the file named at the end of the recording's reference.
        assertTrue(rec.serviceRef.endsWith(tv.videoFile));
        assertEquals(rec.serviceRef, app.currentServiceRef);
        // While a video plays, a tap on power pauses it instead of switching the TV off.
        app.button3.performClick();
        waitFor(() -> tv.videoPaused);
        list(3).performItemClick(null, 0, 0);
        clickInDialog("Stop");
        // Stopping restores the channel title and goes back to the TV page.
        waitFor(() -> tv.videoFile == null && title().equals("1  Das Erste HD") && app.current_view == 0);
    }

    @Test
    public void suspendDuringAVideoIsTvStandbyAndPowerWakes() {
        startAppMode();
        // the TV app plays a recording while the TV page is shown
        app.samsungApp.sendCommand("play_video", "Tatort|/movie/20240112 2015 - Das Erste HD - Tatort.ts|HTML");
        waitFor(() -> title().equals("Video: Tatort") && app.current_view == 0);
        // Switching the TV off drops the remote socket, and the title shows standby.
        tv.powerOff();
        waitFor(() -> title().equals("TV Standby") && !app.samsung_rc.isConnected());
        app.button3.performClick();
        // One wake packet wakes the TV.
        waitFor(() -> tv.wakePackets == 1 && tv.power);
    }

    @Test
    public void boxPlaybackSwitchesTheTvInputThroughTheApp() {
        // With box playback, the box plays the recording, and the TV is only switched to the box's
        // input.
        settings().edit().putString("videoPlayback", "DBOX").commit();
        startAppMode();
        ServiceInfo rec = playFirstRecording();
        // Waits for the TV to be on the box's input, for the app's state to be 3 and for the
        // recording to be current.
        waitFor(() -> "HDMI2".equals(tv.source) && app.currentState == 3 && rec.serviceRef.equals(app.currentServiceRef));
        assertEquals(rec.serviceRef, StandIns.box.current);
        list(3).performItemClick(null, 0, 0);
        clickInDialog("Stop");
        // Stopping switches the TV back, puts the box into standby and returns to the TV page.
        waitFor(() -> "TV".equals(tv.source) && StandIns.box.standby && app.current_view == 0 && title().equals("1  Das Erste HD"));
        assertTrue(tv.appCommands.contains("video TV"));
    }

    @Test
    public void powerButtonAndMenuSuspendAndWakeTheTv() {
        startAppMode();
        waitFor(() -> title().equals("1  Das Erste HD") && app.samsung_rc.isConnected());
        app.button3.performClick();
        waitFor(() -> !tv.power && title().equals("TV Standby"));
        app.button3.performClick();
        // The first wake counts one packet, reconnects the remote socket and starts the app
        // channel again.
        waitFor(() -> tv.wakePackets == 1 && app.samsung_rc.isConnected() && title().equals("1  Das Erste HD"));
        assertTrue(TvServer.APP_CHANNEL.equals(tv.runningApp));
        app.button3.performClick();
        waitFor(() -> !tv.power && !app.samsungApp.isConnected());
        powerMenu("TV: Wakeup");
        // The menu wake is the second packet counted since the TV's start.
        waitFor(() -> tv.wakePackets == 2 && app.samsungApp.isConnected() && title().equals("1  Das Erste HD"));
    }

    @Test
    public void powerMenuStopsConnectsAndDisconnectsTheTvApp() {
        startAppMode();
        powerMenu("TV: Stop ControlTV");
        waitFor(() -> tv.runningApp == null && !app.samsungApp.isConnected());
        // Stopping the app sends "text Exit" to the TV app before it ends.
        assertTrue(tv.appCommands.contains("text Exit"));
        powerMenu("TV: Connect");
        waitFor(() -> TvServer.APP_CHANNEL.equals(tv.runningApp) && app.samsungApp.isConnected());
        // the connect's page refresh asks the TV app for its channel: let it end first
        idle(1000);
        waitFor(() -> !app.loading[0]);
        powerMenu("TV: Disconnect");
        // Disconnect sends "unconnect " (with its trailing space) and drops the link.
        waitFor(() -> tv.appCommands.contains("unconnect ") && !app.samsungApp.isConnected());
        // a command while disconnected is held, the app reconnects and sends it when ready
        app.button4.performClick();
        waitFor(() -> tv.volume == 11 && app.samsungApp.isConnected());
    }

    @Test
    public void remoteSocketAnswersPingsAndKeepsWorking() {
        startAppMode();
        waitFor(() -> app.samsung_rc.isConnected());
        // Idles 11 s with the socket open. The TV pings during this time, and at least three
        // answers must arrive.
        idle(11000);
        assertTrue(tv.pongs >= 3);
        assertTrue(app.samsung_rc.isConnected());
        // A key sent after the pings proves the same socket still carries commands.
        app.button1.performLongClick();
        waitFor(() -> tv.keys.contains("KEY_ENTER"));
    }
}
