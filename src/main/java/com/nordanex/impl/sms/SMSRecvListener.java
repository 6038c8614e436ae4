package com.nordanex.impl.sms;

/**
 * What AndroidSystem keeps to hear of incoming SMS; nothing registers one yet, so it has no
 * methods.
 */
public interface SMSRecvListener {
}
