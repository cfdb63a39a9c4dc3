package com.garsadex.ssl;

/**
 * Data of the next auth step, handed to LoginResultListener.onLoginProcess.
 */
public class BaseMessage {
}
