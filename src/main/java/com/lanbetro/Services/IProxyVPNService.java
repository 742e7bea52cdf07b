/*
 * Callback through which ProxyVPNService reports a message tagged with one of the three event
 * constants declared here.
 */
package com.lanbetro.Services;

public interface IProxyVPNService {
    String EVENT_SUCCESS = "EVENT_SUCCESS";
    String EVENT_ERROR = "EVENT_ERROR";
    String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";

    void onProxyVPNServiceMessage(String message, String event);
}
