/*
 * Works on one ISO 15693 tag at a time: request15693 yields its entity, which read, write,
 * writeAFI and writeDsfid take to address that tag.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.HF15693RequestEntity;

/**
 * ISO 15693 tags.
 */
public interface IHF15693 {
    /** The tag in the field, or null. */
    HF15693RequestEntity request15693();

    /** One block, or null. */
    byte[] read(HF15693RequestEntity entity, int address);

    boolean write(HF15693RequestEntity entity, int address, byte[] data);

    boolean writeAFI(HF15693RequestEntity entity, byte afi);

    boolean writeDsfid(HF15693RequestEntity entity, byte dsfid);

    /**
     * Unlike the write calls, lockAFI and lockDsfid take no entity.
     */
    boolean lockAFI();

    boolean lockDsfid();
}
