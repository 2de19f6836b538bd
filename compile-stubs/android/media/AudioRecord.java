/*
 * Compile-time stand-in: the framework class as the SDK's hidden-API framework jar shows it, with
 * the AudioRecord(long) constructor that SpeechRecord calls visible. The build deletes its class
 * file right after compiling, so the real android.media.AudioRecord is the one that runs.
 */
package android.media;

public class AudioRecord {
    public AudioRecord(long nativeRecordInJavaObj) {
    }
}
