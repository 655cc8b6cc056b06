/*
 * Holds a device's name and id; the id has no setter, so a new instance reports it as null.
 */
package com.telvozo.access.entity;

public class DeviceInfo {
    private String deviceName;
    private String deviceId;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
