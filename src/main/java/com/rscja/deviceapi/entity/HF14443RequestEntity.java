/*
 * Immutable record of one 14443A card. The arrays are kept by reference, so a caller that changes
 * them later changes this record too.
 */
package com.rscja.deviceapi.entity;

/**
 * An ISO 14443A card found in the field: its ATQA and UID.
 */
public class HF14443RequestEntity {
    private final byte[] atqa;
    private final byte[] uid;

    private HF14443RequestEntity(byte[] atqa, byte[] uid) {
        this.atqa = atqa;
        this.uid = uid;
    }

    /**
     * The only way to create one, since the constructor is private; it performs no null or length
     * checks.
     */
    public static HF14443RequestEntity builder(byte[] atqa, byte[] uid) {
        return new HF14443RequestEntity(atqa, uid);
    }

    public byte[] getAtqa() {
        return atqa;
    }

    public byte[] getUid() {
        return uid;
    }
}
