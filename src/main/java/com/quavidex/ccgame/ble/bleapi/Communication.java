/*
 * Contract for per-device channel state: set up with getCommunication, tested with isCommunicate,
 * read with getCommunicationChannel and discarded with communicateInit or communicateInitAll.
 */
package com.quavidex.ccgame.ble.bleapi;

/**
 * The GATT channels of the connected devices, T being one device's channel.
 */
public interface Communication<T> {

    T getCommunicationChannel(String macAddr);

    void communicateInitAll();

    void communicateInit(String macAddr);

    boolean getCommunication(String macAddr);

    boolean isCommunicate(String macAddr);
}
