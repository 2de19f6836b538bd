/*
 * Concrete recorder built on the abstract base, adding no members of its own.
 */
package com.calverex.smart.speechpush.recorder;

public class RawAudioRecorder extends AbstractAudioRecorder {

}
