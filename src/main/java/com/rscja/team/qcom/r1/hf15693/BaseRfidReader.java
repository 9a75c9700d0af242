package com.rscja.team.qcom.r1.hf15693;

/**
 * An HF card reader of the R1 device.
 */
public abstract class BaseRfidReader {
}
