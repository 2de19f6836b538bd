/*
 * Compile-time stand-in: android.media.AudioRecord with a public AudioRecord(long) constructor,
 * only so that javac accepts the call SpeechRecord makes. The framework that runs (android-all 15)
 * declares that constructor package-private, so constructing a SpeechRecord throws
 * IllegalAccessError; nothing in the SDK creates one. The build deletes this class file right
 * after compiling, so the real android.media.AudioRecord is the one that runs.
 */
package android.media;

public class AudioRecord {
    public AudioRecord(long nativeRecordInJavaObj) {
    }
}
