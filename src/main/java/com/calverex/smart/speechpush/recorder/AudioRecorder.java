/*
 * Recorder type whose only member is the State enum of recording phases.
 */
package com.calverex.smart.speechpush.recorder;

public interface AudioRecorder {

    /**
     * 录音状态
     */
    public enum State {
        READY,
        RECORDING,
        ERROR,
        STOPPED
    }
}
