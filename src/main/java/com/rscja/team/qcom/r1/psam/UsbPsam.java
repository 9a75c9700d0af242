/*
 * Frames PSAM slot operations as USB requests sent through the given transport's sendAndReceive:
 * byte 0 is an opcode (0xF0 init, 0xF1 free, 0xF2 reset, 0xF3 transfer) and byte 1 is the slot id.
 * A reply succeeds when its second byte is 0x00. On success, reset and transferCmd return the
 * bytes after that two-byte header; on failure they return null.
 */
package com.rscja.team.qcom.r1.psam;

import com.rscja.team.qcom.r1.IPSAM;
import com.rscja.team.qcom.usb.UsbTransport;

import java.util.Arrays;

public class UsbPsam implements IPSAM {
	final int initCode = 0xF0, freeCode = 0xF1, resetCode = 0xF2, transferCode = 0xF3;

	private UsbTransport usb;

	public UsbPsam(UsbTransport u) {
		usb = u;
	}

	@Override
	public boolean free(byte psamId) {
		byte[] buff = new byte[] { (byte) freeCode, psamId };
		byte[] result = usb.sendAndReceive(buff);
		return result != null && result[1] == 0x00;
	}

	@Override
	public boolean init(byte psamId) {
		byte[] buff = new byte[] { (byte) initCode, psamId };
		byte[] result = usb.sendAndReceive(buff);
		return result != null && result[1] == 0x00;
	}

	@Override
	public byte[] reset(byte psamId) {
		byte[] buff = new byte[] { (byte) resetCode, psamId };
		byte[] result = usb.sendAndReceive(buff);
		if (result != null && result[1] == 0x00) {
			// Strips the two header bytes, so a reply {0xF2, 0x00, 0x3B, 0x6F} yields {0x3B,
			// 0x6F}.
			return Arrays.copyOfRange(result, 2, result.length);
		}
		return null;
	}

	@Override
	public byte[] transferCmd(byte psamId, byte[] apduCmd) {
		// Room for the opcode and slot id plus the APDU: a 5-byte APDU gives a 7-byte request.
		byte[] buff = new byte[2 + apduCmd.length];
		buff[0] = (byte) transferCode;
		buff[1] = psamId;
		for (int i = 0; i < apduCmd.length; i++) {
			buff[i + 2] = apduCmd[i];
		}
		byte[] result = usb.sendAndReceive(buff);
		if (result != null && result[1] == 0x00) {
			return Arrays.copyOfRange(result, 2, result.length);
		}
		return null;
	}

}
