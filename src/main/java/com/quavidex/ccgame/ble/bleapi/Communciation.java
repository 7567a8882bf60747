package com.quavidex.ccgame.ble.bleapi;

/**
 * The GATT channels of the connected devices, T being one device's channel.
 */
public interface Communciation<T> {

    T getCommunicationChannel(String macAddr);

    void commucateInitAall();

    void commucateInit(String macAddr);

    boolean getCommunication(String macAddr);

    boolean isCommunicte(String macAddr);
}
