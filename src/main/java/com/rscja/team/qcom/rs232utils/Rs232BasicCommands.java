/*
 * Builds two sub-commands under code 0xA1 through Rs232Helper.buildCommand, with a payload of
 * sub-code (0x10 or 0x11) and then the parameter's low byte. A reply counts as success when it
 * echoes the sub-code followed by 0x01.
 */
package com.rscja.team.qcom.rs232utils;

public class Rs232BasicCommands  extends Rs232Helper{
	
	
	public byte[] sendCommand16(int i) {
		return buildCommand(0xA1, new byte[] { 0x10, (byte) i });
	}

	public byte[] sendCommand17(int i) {
		return buildCommand(0xA1, new byte[] { 0x11, (byte) i });
	}
	
	
	public boolean isSuccess16(byte[] bs) {
		return bs != null && bs.length >= 2 && bs[0] == 0x10 && bs[1] == 0x01;
	}

	public boolean isSuccess17(byte[] bs) {
		return bs != null && bs.length >= 2 && bs[0] == 0x11 && bs[1] == 0x01;
	}
	
	

}
