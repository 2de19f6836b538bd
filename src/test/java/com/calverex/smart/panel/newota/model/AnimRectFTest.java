/*
 * Checks AnimRectF.setLocation. It sets right to the given x and left to x minus 200, floored at
 * zero, and leaves top and bottom as constructed: 500 gives 300 to 500, and 150 gives 0 to 150.
 */
package com.calverex.smart.panel.newota.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimRectFTest {

    @Test
    public void setLocationPlacesA200WideSpanEndingAtRightClampedAtZero() {
        AnimRectF rect = new AnimRectF(0f, 10f, 0f, 40f);

        rect.setLocation(500f);
        assertEquals(300f, rect.left, 0f);
        assertEquals(500f, rect.right, 0f);

        rect.setLocation(150f);
        assertEquals(0f, rect.left, 0f);
        assertEquals(150f, rect.right, 0f);
        assertEquals(10f, rect.top, 0f);
        assertEquals(40f, rect.bottom, 0f);
    }
}
