package com.qualerix.cxr.link.callbacks;

/**
 * Stand-in for the glasses link SDK's image callback (the SDK can't be had): photos taken on the
 * glasses.
 */
public interface IImageStreamCbk {
    void onImageReceived(byte[] image);

    void onImageError(int errorCode, String errorMessage);
}
