/*
 * Opens the album screen for one router key: route compares the URL with that key and, on a match,
 * launches AlbumActivity with the caller's bundle as extras. The private launcher picks a
 * result-returning start, a new-task start or a plain start from the context type and request
 * code.
 */
package com.calverex.smart.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.ai.ct.Tz;
import com.calverex.smart.album.activity.AlbumActivity;
import com.calverex.smart.api.module.ModuleApp;
import com.calverex.smart.thingmodule_annotation.ThingRouter;

@ThingRouter
@Keep
public class AlbumApp extends ModuleApp {

    /**
     * The only URL route acts on; any other URL does nothing.
     */
    public static final String ACTIVITY_CAMERA_LOCAL_VIDEO_PHOTO = "camera_local_video_photo";

    private void startActivity(Context context, Bundle bundle, int requestCode) {
        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtras(bundle);
        // Only an Activity can start for a result, so a positive code from another context gives a
        // start with no result.
        if (context instanceof Activity && requestCode > 0) {
            ((Activity) context).startActivityForResult(intent, requestCode);
            return;
        }

        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        // Reached by an Activity with a request code of zero or below, such as -1, so no result
        // comes back.
        context.startActivity(intent);
    }

    @Override
    public void route(Context context, String url, Bundle bundle, int requestCode) {
        Tz.a();
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.b(0);
        Tz.a();
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        Tz.a();
        Tz.a();
        Tz.b(0);
        Tz.b(0);
        Tz.a();
        // A null url never matches, because the key is not null.
        if (TextUtils.equals(url, ACTIVITY_CAMERA_LOCAL_VIDEO_PHOTO)) {
            startActivity(context, bundle, requestCode);
        }
    }
}
