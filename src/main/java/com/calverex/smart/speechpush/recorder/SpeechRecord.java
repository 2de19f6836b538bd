/*
 * Subclass of Android's AudioRecord whose protected constructor passes 0L to the superclass.
 */
package com.calverex.smart.speechpush.recorder;

import android.media.AudioRecord;

public class SpeechRecord extends AudioRecord {

    protected SpeechRecord() {
        super(0L);
    }
}
