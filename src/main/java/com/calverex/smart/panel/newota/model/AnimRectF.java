/*
 * A float rectangle that can be built from four edges, another RectF or an integer Rect, and that
 * can slide horizontally by moving its right edge while keeping its top and bottom unchanged.
 */
package com.calverex.smart.panel.newota.model;

import android.graphics.Rect;
import android.graphics.RectF;

import com.ai.ct.CoverageProbe;

public class AnimRectF extends RectF {
    public AnimRectF(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    // Places a 200-unit wide span ending at the given right edge, clamped at 0.
    void setLocation(float right) {
        // The probe calls here do not touch any field of the rectangle; only the last two
        // assignments change it.
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        CoverageProbe.touch();
        CoverageProbe.hit(0);
        CoverageProbe.hit(0);
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        CoverageProbe.hit(0);
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        CoverageProbe.hit(0);
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        CoverageProbe.touch();
        CoverageProbe.touch();
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        CoverageProbe.hit(0);
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        CoverageProbe.hit(0);
        CoverageProbe.hit(0);
        CoverageProbe.touch();
        this.right = right;
        // For example, right 500 gives left 300, while right 150 gives left 0 and so a width of
        // only 150.
        this.left = right - 200.0f < 0.0f ? 0.0f : right - 200.0f;
    }

    public AnimRectF(RectF r) {
        super(r);
    }

    /**
     * The integer edges of the Rect become float edges.
     */
    public AnimRectF(Rect r) {
        super(r);
    }
}
