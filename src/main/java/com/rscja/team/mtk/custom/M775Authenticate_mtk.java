/*
 * Runs a UHF tag authentication command through the device API and splits a 22-byte reply into
 * three hex fields. An optional filter selects which tag answers: a length in bits plus hex data
 * that must hold at least that many bits. One lazily created instance serves all callers.
 * Inventory message mode and the inventory callback are not supported here; one returns false and
 * the other does nothing.
 */
package com.rscja.team.mtk.custom;

import android.util.Log;

import com.rscja.custom.M775Authenticate;
import com.rscja.custom.interfaces.IM775Authenticate;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.mtk.deviceapi.UHFReaderMtk;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

public class M775Authenticate_mtk extends UHFReaderMtk implements IM775Authenticate {

    private static M775Authenticate_mtk single = null;

    protected M775Authenticate_mtk() throws ConfigurationException {
        super();
    }

    /**
     * Returns null if the constructor throws ConfigurationException, and because single then stays
     * null, the next call tries again.
     */
    public static synchronized M775Authenticate_mtk getInstance() {
        if (single == null) {
            synchronized (M775Authenticate_mtk.class) {
                if (single == null) {
                    try {
                        single = new M775Authenticate_mtk();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return single;
    }

    @Override
    public boolean setInventoryMessageMode() {
        return false;
    }

    @Override
    public void setInventoryCallback(M775Authenticate.IUHFInventoryCallback mIUHFInventoryCallback) {

    }

    @Override
    public M775Authenticate.AuthResult UHFAuthenticate() {
        // No-filter form: a zero length makes the method replace the filter data with "00".
        return UHFAuthenticate(0, 0, 0, "00");
    }

    @Override
    public M775Authenticate.AuthResult UHFAuthenticate(int filterBank, int filterAddr, int filterDataLen, String filterData) {

        if (filterDataLen > 0) {
            if (StringUtility.isEmpty(filterData)) {
                return null;
            }

            // The length is in bits, rounded up to whole bytes. For example, filterDataLen 12
            // needs 12/8 + 1 = 2 bytes, so filterData needs at least 4 hex digits once spaces are
            // removed; fewer returns null.
            int dataResidueSize = (filterDataLen % 8) == 0 ? 0 : 1;
            int cm = filterData.replace(" ", "").length() / 2;
            if (cm < filterDataLen / 8 + dataResidueSize) {
                return null;
            }
        } else {
            filterDataLen = 0;
            filterData = "00";
        }

        byte[] jkeyId = new byte[10];
        byte[] filterDatas = StringUtility.hexString2Bytes(filterData);
        byte password = 0x00;
        Log.d("UHFAuthenticate", "password=" + password);
        Log.d("UHFAuthenticate", "filterBank=" + filterBank);
        Log.d("UHFAuthenticate", "filterAddr=" + filterAddr);
        Log.d("UHFAuthenticate", "filterDatas=" + filterDatas);
        Log.d("UHFAuthenticate", "filterDataLen=" + filterDataLen);
        Log.d("UHFAuthenticate", "jkeyId=" + 0x00);
        Log.d("UHFAuthenticate", "jtData=" + jkeyId.length);
        // The password and the key index are both fixed at zero, and the 10-byte jkeyId array is
        // passed as the last argument.
        byte[] val = getDeviceAPI().UHFAuthenticateCommon(password, filterBank, filterAddr, filterDatas, filterDataLen, 0x00, jkeyId);
        // Any reply other than exactly 22 bytes, including null, returns null. Bytes 0–5 become
        // the label, 6–13 the message and 14–21 the extra field.
        if (val != null && val.length == 22) {
            M775Authenticate.AuthResult authResult = new M775Authenticate.AuthResult();
            authResult.setLabel(StringUtility.bytes2HexString(Arrays.copyOfRange(val, 0, 6)));
            authResult.setMessage(StringUtility.bytes2HexString(Arrays.copyOfRange(val, 6, 14)));
            authResult.setExtra(StringUtility.bytes2HexString(Arrays.copyOfRange(val, 14, 22)));
            return authResult;
        } else {
            return null;
        }
    }
}
