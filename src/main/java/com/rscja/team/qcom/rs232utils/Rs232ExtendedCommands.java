/*
 * Builds and checks six sub-commands under code 0xA1, with sub-codes 0x0E through 0x13 (14 to 19,
 * matching the method numbers). Each send method passes buildCommand a payload of the sub-code and
 * then the parameter's low byte. Each isSuccess method accepts a reply that starts with the same
 * sub-code followed by 0x01.
 */
package com.rscja.team.qcom.rs232utils;

public class Rs232ExtendedCommands extends Rs232Helper{
	
	
	public byte[] sendCommand14(int i) {
		// The cast keeps only the low 8 bits, so 300 (0x12C) is sent as 0x2C.
		return buildCommand(0xA1, new byte[] { 0xE, (byte) i });
	}

	public byte[] sendCommand15(int i) {
		return buildCommand(0xA1, new byte[] { 0xF, (byte) i });
	}

	public byte[] sendCommand16(int i) {
		return buildCommand(0xA1, new byte[] { 0x10, (byte) i });
	}

	public byte[] sendCommand17(int i) {
		return buildCommand(0xA1, new byte[] { 0x11, (byte) i });
	}

	public byte[] sendCommand18(int i) {
		return buildCommand(0xA1, new byte[] { 0x12, (byte) i });
	}

	public byte[] sendCommand19(int i) {
		return buildCommand(0xA1, new byte[] { 0x13, (byte) i });
	}
	
	
	public boolean isSuccess14(byte[] bs) {
		// The length check means a null or one-byte reply returns false instead of throwing;
		// {0x0E, 0x01} passes, {0x0E, 0x00} fails.
		return bs != null && bs.length >= 2 && bs[0] == 0xE && bs[1] == 0x01;
	}

	public boolean isSuccess15(byte[] bs) {
		return bs != null && bs.length >= 2 && bs[0] == 0xF && bs[1] == 0x01;
	}

	public boolean isSuccess16(byte[] bs) {
		return bs != null && bs.length >= 2 && bs[0] == 0x10 && bs[1] == 0x01;
	}

	public boolean isSuccess17(byte[] bs) {
		return bs != null && bs.length >= 2 && bs[0] == 0x11 && bs[1] == 0x01;
	}

	public boolean isSuccess18(byte[] bs) {
		return bs != null && bs.length >= 2 && bs[0] == 0x12 && bs[1] == 0x01;
	}

	public boolean isSuccess19(byte[] bs) {
		return bs != null && bs.length >= 2 && bs[0] == 0x13 && bs[1] == 0x01;
	}

}
