package com.cyratia.dream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void menuOpensAppInfo() {
        start();
        menu("App Info");
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getAction());
    }
}
