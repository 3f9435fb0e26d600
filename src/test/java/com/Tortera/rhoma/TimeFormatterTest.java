/*
 * Checks that TimeFormatter.format turns a millisecond count into minutes and zero-padded seconds.
 */
package com.Tortera.rhoma;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void minutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 9999 ms truncates to 9 whole seconds.
        assertEquals("0:09", TimeFormatter.format(9999)); // a started second is not counted
        assertEquals("3:07", TimeFormatter.format(187000));
        // 4500000 ms is 75 minutes.
        assertEquals("75:00", TimeFormatter.format(4500000)); // no hours
    }
}
