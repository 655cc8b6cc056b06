/*
 * Plain mutable holder: a card id as a long, a list of DeviceInfo, a list of TelvozoGateInfo, one
 * TelvozoGateInfo and a boolean flag, each read and written through accessors. The TelvozoGateInfo
 * list has a setter but no getter in this class, and a new instance starts with card id 0 and the
 * flag false.
 */
package com.telvozo.access.entity;

import java.util.List;

public class UnlockInfo {
    private long cardId;
    private List<DeviceInfo> rightDevices;
    private List<TelvozoGateInfo> telvozoGateInfos;
    private TelvozoGateInfo gateInfo;
    private boolean unlock;

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public List<DeviceInfo> getRightDevcies() {
        return rightDevices;
    }

    public void setRightDevices(List<DeviceInfo> rightDevices) {
        this.rightDevices = rightDevices;
    }

    public void setTelvozoGateInfos(List<TelvozoGateInfo> telvozoGateInfos) {
        this.telvozoGateInfos = telvozoGateInfos;
    }

    public TelvozoGateInfo getGateInfo() {
        return gateInfo;
    }

    public void setGateInfo(TelvozoGateInfo gateInfo) {
        this.gateInfo = gateInfo;
    }

    public boolean isUnlock() {
        return unlock;
    }

    public void setUnlock(boolean unlock) {
        this.unlock = unlock;
    }
}
