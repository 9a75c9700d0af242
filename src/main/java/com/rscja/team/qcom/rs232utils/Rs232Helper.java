/*
 * Builds the command frames an A4 reader expects. Each call returns a complete byte array ready to
 * write to the link, and the framing is done by CommandBuilder.buildFrame.
 */
package com.rscja.team.qcom.rs232utils;

import com.rscja.team.qcom.deviceapi.CommandBuilder;

/**
 * Frames of an A4 reader on a serial port or TCP link.
 */
public class Rs232Helper {

    /**
     * For example command 0x82 with data 00 00 gives A5 5A 00 0A 82 00 00 88 0D 0A.
     */
    public byte[] buildCommand(int cmd, byte[] data) {
        return CommandBuilder.buildFrame(cmd, data);
    }

    /** Asks for the inputs; the reader answers 0xA2 with 0x14 and two state bytes. */
    public byte[] getGpioStateCmd() {
        // The data is the single selector byte GPIO_INPUT_STATE.
        return buildCommand(CommandBuilder.CMD_GPIO, new byte[]{CommandBuilder.GPIO_INPUT_STATE});
    }

    /**
     * Passes null as the data, so the frame carries only the heartbeat command.
     */
    public byte[] getHeartbeatCmd() {
        return buildCommand(CommandBuilder.CMD_HEARTBEAT, null);
    }
}
