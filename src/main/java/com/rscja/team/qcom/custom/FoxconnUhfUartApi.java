/*
 * Exposes one shared UHF reader that writes a block of data to a tag's screen memory through the
 * device API inherited from UhfReaderBase. The eight-argument writeScreenBlockData checks that the
 * password and data are hex and that the EPC mask is long enough. It then converts the strings to
 * bytes and passes them to the native call. The four-argument overload fills in option 1 and an
 * empty mask.
 */
package com.rscja.team.qcom.custom;

import com.rscja.custom.interfaces.IUHFUartFoxconn;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UhfReaderBase;
import com.rscja.utility.StringUtility;

public class FoxconnUhfUartApi extends UhfReaderBase implements IUHFUartFoxconn {

    /**
     * Created lazily by getInstance under the class lock; stays null while construction keeps
     * failing.
     */
    private static FoxconnUhfUartApi instance;

    private FoxconnUhfUartApi() throws ConfigurationException {
        super();
    }

    /**
     * If the constructor throws ConfigurationException, the trace is printed and null is returned;
     * the next call tries again.
     */
    public static FoxconnUhfUartApi getInstance() {
        synchronized (FoxconnUhfUartApi.class) {
            if (instance == null) {
                try {
                    instance = new FoxconnUhfUartApi();
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                }
            }
            return instance;
        }
    }

    /**
     *
     * @param accessPassword    Access password
     * @param address           Start address
     * @param bitCount          Length
     * @param epc               Tag EPC
     * @param startIndex        Bytes to be displayed after the last function operation
     * @param len               Display length
     * @param data              Data to be written
     * @return
     */
    @Override
    public boolean writeScreenBlockData(String accessPassword, int option,
                                        int address, int bitCount, String epc,
                                        int startIndex, int len, String data) {

        if (StringUtility.isEmpty(accessPassword) || !StringUtility.isHexNumberRex(accessPassword)) {
            return false;
        }

        if (StringUtility.isEmpty(data) || !StringUtility.isHexNumberRex(data)) {
            return false;
        }



        // A non-positive bitCount drops the mask: epc becomes the single byte "00" and bitCount
        // becomes 0, so epc may be null in that case.
        if (bitCount <= 0) {
            epc = "00";
            bitCount = 0;
        } else {
            if (StringUtility.isEmpty(epc)) {
                return false;
            }
            // Rounds bitCount up to whole bytes. For example, 12 bits needs 2 bytes, so epc must
            // then hold at least 4 hex digits once spaces are removed.
            int rim = bitCount % 8;
            int quotient = bitCount / 8;
            if (rim != 0) {
                quotient++;
            }
            if (epc.replace(" ", "").length() / 2 < quotient) {
                return false;
            }
        }
        byte accessPasswordData[] = StringUtility.hexString2Bytes(accessPassword);
        byte[] epcData = StringUtility.hexString2Bytes(epc);
        byte[] dataArr = StringUtility.hexString2Bytes(data);

        // Only a zero return from the device call counts as success.
        if (getDeviceAPI().UHFWriteScreenBlock(accessPasswordData, (byte)option,
                address, bitCount, epcData, (byte)3,
                startIndex, len, dataArr) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean writeScreenBlockData(String data, int startIndex, int len, String dataCon) {
        // The first argument is passed on as the access password, so it must be non-empty hex or
        // the call returns false.
        return writeScreenBlockData(data, 1,
                0, 0, "00",
                startIndex, len, dataCon);
    }


}
