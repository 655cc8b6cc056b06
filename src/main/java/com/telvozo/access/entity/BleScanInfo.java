/*
 * Name and address of a scanned device, fixed at construction.
 */
package com.telvozo.access.entity;

public class BleScanInfo {
    public final String name;
    public final String address;

    public BleScanInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
