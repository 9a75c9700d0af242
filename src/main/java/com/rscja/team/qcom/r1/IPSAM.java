/*
 * Every PSAM operation names the card slot by psamId, so one implementation serves all of the
 * device's slots.
 */
package com.rscja.team.qcom.r1;

/**
 * The PSAM card slots of the R1 device.
 */
public interface IPSAM {
    /** Powers the card in slot psamId. */
    boolean init(byte psamId);

    boolean free(byte psamId);

    /** The card's answer to reset, or null. */
    byte[] reset(byte psamId);

    /** The card's response to apduCmd, or null. */
    byte[] transferCmd(byte psamId, byte[] apduCmd);
}
