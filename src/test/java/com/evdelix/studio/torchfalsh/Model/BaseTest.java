/*
 * Checks that Base.toString prints a subclass's fields as a JSON object in declaration order.
 */
package com.evdelix.studio.torchfalsh.Model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 10: a model prints its fields as JSON.
 */
public class BaseTest {

    static class Torch extends Base {
        String name = "SOS";
        int blinks = 350;
    }

    @Test
    public void subclassPrintsItsFieldsAsJson() {
        assertEquals("{\"name\":\"SOS\",\"blinks\":350}", new Torch().toString());
    }
}
