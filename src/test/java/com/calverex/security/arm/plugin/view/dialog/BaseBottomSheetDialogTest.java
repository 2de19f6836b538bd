/*
 * Shows a minimal BaseBottomSheetDialog subclass from a Robolectric activity and checks the window
 * that results. The window should have bottom gravity, full width, wrap-content height, the
 * bottom-sheet animation style and no title bar. It should also hold the view the subclass
 * returned as its content.
 */
package com.calverex.security.arm.plugin.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calverex.security.arm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseBottomSheetDialogTest {

    /**
     * The smallest possible subclass: createContentView returns a TextView with id 42, which the
     * test later finds to prove the base class installed the returned view.
     */
    private static final class Sheet extends BaseBottomSheetDialog {
        Sheet(Context context) {
            super(context);
        }

        @Override
        public View createContentView() {
            TextView text = new TextView(getContext());
            text.setId(42);
            text.setText("sheet");
            return text;
        }
    }

    @Test
    public void shownSheetSitsAtTheBottomFullWidthWithItsContentAndAnimations() {
        // The dialog is built on an activity that setup has taken through create, start and
        // resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sheet sheet = new Sheet(activity);
        sheet.show();

        Window window = sheet.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height);
        // Guards against a zero style id, which would let the equality check below pass against a
        // window with no animation set.
        assertNotEquals(0, R.style.BottomSheetDialogAnimation);
        assertEquals(R.style.BottomSheetDialogAnimation, params.windowAnimations);
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        // findViewById on the dialog finds id 42 only if the subclass's view was set as its
        // content.
        assertNotNull(sheet.findViewById(42));
        assertTrue(sheet.isShowing());
    }
}
