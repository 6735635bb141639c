package com.qualerix.cxr.link.callbacks;

/**
 * Stand-in for the glasses link SDK's custom command callback (the SDK can't be had): a glasses
 * app's answer to a custom command.
 */
public interface ICustomCmdCbk {
    void onCustomCmdResult(String cmd, byte[] payload);
}
