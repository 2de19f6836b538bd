/*
 * Abstract base for AudioRecorder implementations; it adds no fields or methods.
 */
package com.calverex.smart.speechpush.recorder;

public abstract class AbstractAudioRecorder implements AudioRecorder {

}
