/*
 * Holds a device id and its token as given; both fields can be replaced through setters, and
 * neither value is checked, so either may be null.
 */
package com.cytalio.model;

/**
 * A device id and its token.
 */
public class Device {

    private String deviceId;
    private String token;

    public Device(String deviceId, String token) {
        this.deviceId = deviceId;
        this.token = token;
    }

    public String deviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String token() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
