/*
 * Mutable holder of one gate's id, name and MAC address, each null until set; the tests identify
 * gates by MAC and print the name.
 */
package com.telvozo.access.entity;

public class TelvozoGateInfo {
    private String id;
    private String name;
    private String macAddress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
