package com.cyratia.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void homeRouteShowsPagesFromTheBox() {
        start();
        assertEquals(7, app.pages.length);
        System.out.println("TITLE: " + app.title_text.getText());
        for (int i = 0; i < 7; i++) System.out.println("LIST " + i + " " + app.lists[i].size());
        for (Object o : app.lists[0]) { ServiceInfo s = (ServiceInfo) o; System.out.println(s.serviceName + " | " + s.eventTitle); }
    }
}
