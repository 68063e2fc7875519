package com.ericsson.p2psip.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedPointNumberTest {

    @Test
    public void aNegativeValueAboveMinusOneKeepsItsSign() {
        assertEquals(-0.25, new FixedPointNumber(-0.25).toDouble(), 0.0);
        assertEquals(-0.25, new MyDouble2(-0.25).toDouble(), 0.0);
        assertEquals(-0.25, new MyDouble(-0.25).toDouble(), 0.0);
    }

    @Test
    public void wholeNumbersAndHalvesConvertBack() {
        assertEquals(1.5, new FixedPointNumber(1.5).toDouble(), 0.0);
        assertEquals(2.0, new FixedPointNumber(2.0).toDouble(), 0.0);
        assertEquals(1.5, new MyDouble2(1.5).toDouble(), 0.0);
        assertEquals(2.0, new MyDouble2(2.0).toDouble(), 0.0);
    }
}
