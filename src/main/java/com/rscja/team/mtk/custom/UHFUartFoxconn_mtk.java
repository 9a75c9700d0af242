/*
 * Writes a block of screen data to a UHF tag through the device API, on one lazily created
 * instance. Both write methods check their hex input and return false without sending anything if
 * it is bad. The short form fills in a fixed filter with zero length.
 */
package com.rscja.team.mtk.custom;

import com.rscja.custom.interfaces.IUHFUartFoxconn;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.mtk.deviceapi.UHFReaderMtk;
import com.rscja.utility.StringUtility;

public class UHFUartFoxconn_mtk extends UHFReaderMtk implements IUHFUartFoxconn {

    private static UHFUartFoxconn_mtk single = null;

    private UHFUartFoxconn_mtk() throws ConfigurationException {
        super();
    }

    /**
     * Returns null if the constructor throws ConfigurationException; single stays null, so the
     * next call tries again.
     */
    public static synchronized UHFUartFoxconn_mtk getInstance() {
        if (single == null) {
            synchronized (UHFUartFoxconn_mtk.class) {
                if (single == null) {
                    try {
                        single = new UHFUartFoxconn_mtk();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return single;
    }

    @Override
    public boolean writeScreenBlockData(String password, int filterBank, int filterAddr, int filterDataLen, String filterData, int timeout, int blockNum, String screenData) {

        // The password and the screen data must each be non-empty hex, or the method returns false
        // before any command is sent.
        if (StringUtility.isEmpty(password)
                || !StringUtility.isHexNumberRex(password)) {
            return false;
        }

        if (StringUtility.isEmpty(screenData)
                || !StringUtility.isHexNumberRex(screenData)) {
            return false;
        }

        if (filterDataLen > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return false;
            }

            // Bits round up to whole bytes. For example, filterDataLen 16 needs 16/8 + 0 = 2
            // bytes, which is 4 hex digits once spaces are removed.
            int dataResidueSize = (filterDataLen % 8) == 0 ? 0 : 1;
            int cm = filterData.replace(" ", "").length() / 2;
            if (cm < filterDataLen / 8 + dataResidueSize) {
                return false;
            }
        } else {
            filterDataLen = 0;
            filterData = "00";
        }

        byte[] passwordBytes = StringUtility.hexString2Bytes(password);
        byte[] filterDatas = StringUtility.hexString2Bytes(filterData);
        byte[] screenDataBytes = StringUtility.hexString2Bytes(screenData);
        Byte option = 0x03;
        // Returns true only when the device API returns 0; the option is fixed at 0x03, and
        // filterBank is narrowed to a byte.
        return getDeviceAPI().UHFWriteScreenBlock(passwordBytes, (byte) filterBank, filterAddr, filterDataLen, filterDatas, option, timeout, blockNum, screenDataBytes) == 0;
    }

    @Override
    public boolean writeScreenBlockData(String password, int timeout, int blockNum, String screenData) {
        // Passes filterDataLen 0, so the full method swaps in "00" as filter data and forwards
        // bank 1 and address 0 as given.
        return writeScreenBlockData(password, 1, 0, 0, "00", timeout, blockNum, screenData);
    }


}
