package com.qualerix.cxr.link.callbacks;

/**
 * Stand-in for the glasses link SDK's audio callback (the SDK can't be had): the glasses'
 * microphone stream.
 */
public interface IAudioStreamCbk {
    void onAudioReceived(byte[] data, int offset, int size);

    void onAudioStreamStateChanged(boolean streaming);

    void onAudioError(int errorCode, String errorMessage);
}
