package com.ericsson.p2psip.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedPointNumberTest {

    @Test
    public void aNegativeValueAboveMinusOneKeepsItsSign() {
        assertEquals(-0.25, new FixedPointNumber(-0.25).toDouble(), 0.0);
        assertEquals(-0.25, new MyDouble2(-0.25).toDouble(), 0.0);
    }
}
