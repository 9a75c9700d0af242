/*
 * Contract for ISO 14443A card access. A caller first finds a card, then authenticates before
 * block reads and writes, or uses RATS and APDUs for CPU cards.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.HF14443RequestEntity;
import com.rscja.deviceapi.exception.RFIDArgumentException;

/**
 * ISO 14443A cards: Mifare blocks and CPU cards.
 */
public interface IHF14443A {
    /** Finds, selects and returns the card in the field, or null. */
    HF14443RequestEntity requestTypeA();

    /**
     * Same as requestTypeA(), with the request type given by the caller.
     */
    HF14443RequestEntity requestTypeA(int reqType);

    /**
     * authentication and writeBlock declare the checked RFIDArgumentException, so callers must
     * handle it as well as a false return.
     */
    boolean authentication(byte keyType, byte sector, byte[] key) throws RFIDArgumentException;

    /** One 16-byte block, or null. */
    byte[] readBlock(byte block);

    boolean writeBlock(byte block, byte[] data) throws RFIDArgumentException;

    /** The card's answer to select, or null. */
    byte[] ratsTypeA();

    /** The card's response to an APDU, or null. */
    byte[] cpuCommand(byte[] apdu);
}
