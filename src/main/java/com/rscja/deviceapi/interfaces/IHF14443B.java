/*
 * Contract for ISO 14443B cards: read the UID, reset the card and exchange raw commands.
 */
package com.rscja.deviceapi.interfaces;

/**
 * ISO 14443B cards.
 */
public interface IHF14443B {
    byte[] getUidTypeB();

    byte[] resetTypeB();

    /** The card's response to data, or null. */
    byte[] sendCommand(byte[] data);
}
