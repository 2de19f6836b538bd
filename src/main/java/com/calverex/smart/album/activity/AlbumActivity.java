package com.calverex.smart.album.activity;

import android.app.Activity;

/**
 * The local video and photo album screen that AlbumApp opens; it keeps the extras it was started
 * with in its intent.
 */
public class AlbumActivity extends Activity {
}
