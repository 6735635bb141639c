package com.qualerix.cxr.link.callbacks;

/**
 * Stand-in for the glasses link SDK's custom view callback (the SDK can't be had): the custom view
 * shown on the glasses opened, updated, closed, its icons sent, or an error.
 */
public interface ICustomViewCbk {
    void onCustomViewOpened();

    void onCustomViewUpdated();

    void onCustomViewClosed();

    void onCustomViewIconsSent();

    void onCustomViewError(int errorCode, String errorMessage);
}
