/*
 * Callback that receives a service message tagged with one of the three event constants declared
 * here.
 */
package com.lanbetro.Services;

public interface IDigitalResistanceService {
    String EVENT_SUCCESS = "EVENT_SUCCESS";
    String EVENT_ERROR = "EVENT_ERROR";
    String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";

    void onResistanceServiceMessage(String message, String event);
}
