/*
 * Tests AlbumApp.route, which opens AlbumActivity only for ACTIVITY_CAMERA_LOCAL_VIDEO_PHOTO and
 * copies the given extras into the intent. From an Activity with a positive request code, it
 * starts the activity for a result. With request code zero it starts it without one. From the
 * Application, or from a ContextWrapper around it, the intent gets FLAG_ACTIVITY_NEW_TASK.
 * Robolectric shadows record each started intent for the assertions.
 */
package com.calverex.smart.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.calverex.smart.album.activity.AlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AlbumAppTest {
    private final AlbumApp album = new AlbumApp();

    /**
     * Builds a new bundle on every call, so each route gets its own extras.
     */
    private static Bundle extras() {
        Bundle bundle = new Bundle();
        bundle.putString("devId", "cam-1");
        return bundle;
    }

    @Test
    public void albumUrlOpensAlbumForResultFromActivityAndInNewTaskFromOtherContexts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        album.route(activity, AlbumApp.ACTIVITY_CAMERA_LOCAL_VIDEO_PHOTO, extras(), 7);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, forResult.requestCode);
        assertEquals(AlbumActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals("cam-1", forResult.intent.getStringExtra("devId"));

        album.route(activity, AlbumApp.ACTIVITY_CAMERA_LOCAL_VIDEO_PHOTO, extras(), 0);
        // Activity.startActivity is recorded as a for-result start with request code -1, so
        // passing 0 means no result was asked for.
        assertEquals("no result wanted", -1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        Application app = RuntimeEnvironment.getApplication();
        album.route(app, AlbumApp.ACTIVITY_CAMERA_LOCAL_VIDEO_PHOTO, extras(), 7);
        Intent fromApp = shadowOf(app).getNextStartedActivity();
        assertTrue((fromApp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A ContextWrapper is not an Activity, and it passes its starts on to the wrapped
        // application, which is why shadowOf(app) sees this one.
        album.route(new ContextWrapper(app), AlbumApp.ACTIVITY_CAMERA_LOCAL_VIDEO_PHOTO, extras(), 7);
        Intent fromService = shadowOf(app).getNextStartedActivity();
        assertTrue((fromService.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void otherOrMissingUrlOpensNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // An unknown url and a null url both return without starting anything.
        album.route(app, "camera_settings", extras(), 0);
        album.route(app, null, extras(), 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
