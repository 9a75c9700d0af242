/*
 * Provides tag authentication on top of the UART UHF reader API by passing every authentication
 * call to a platform delegate. getDefault builds a single instance, and its constructor picks the
 * Qualcomm or MTK authenticator from the detected team. AuthResult carries each outcome: a label,
 * a message, extra text and the tag that was read. IUHFInventoryCallback is the type through which
 * results arrive during continuous reading.
 */
package com.rscja.custom;

import com.rscja.CWDeviceInfo;
import com.rscja.custom.interfaces.IM775Authenticate;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.mtk.custom.M775Authenticate_mtk;
import com.rscja.team.qcom.custom.M775AuthenticateQcomAPI;

/**
 * M775防损码软解
 */
public class M775Authenticate extends RFIDWithUHFUART implements IM775Authenticate {
    private static M775Authenticate instance;


    /**
     * Static, so it belongs to the class and is overwritten each time the constructor runs. All
     * four interface methods forward to it, and it stays null until a constructor has succeeded.
     */
    private static IM775Authenticate authenticator;

    /**
     * The delegate is chosen by team and handed to the base class through setIUHFOfAndroidUart.
     * An unmatched team throws ConfigurationException.
     */
    private M775Authenticate() throws ConfigurationException {
        if (CWDeviceInfo.getDeviceInfo().getTeam() == CWDeviceInfo.TEAM_QCOM) {
            authenticator = M775AuthenticateQcomAPI.getInstance();
        } else if (CWDeviceInfo.getDeviceInfo().getTeam() == CWDeviceInfo.TEAM_MTK) {
            authenticator = M775Authenticate_mtk.getInstance();
        } else {
            throw new ConfigurationException("Unknown device team");
        }
        setIUHFOfAndroidUart(authenticator);
    }

    /**
     * If the constructor throws ConfigurationException, the stack trace is printed and null is
     * returned. instance stays null in that case, so the next call tries again.
     */
    public static synchronized M775Authenticate getDefault() {
        if (instance == null) {
            synchronized (M775Authenticate.class) {
                if (instance == null) {
                    try {
                        instance = new M775Authenticate();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    public interface IUHFInventoryCallback {
        /**
         * 鉴权回调方法
         *
         * @param authResult 鉴权结果，参考{@link AuthResult}
         */
        void callback(AuthResult authResult);
    }

    /**
     * Plain result holder. label, message and extra are package-private, so code in the same
     * package can set them without the setters, while tagInfo is reachable only through its
     * accessors.
     */
    public static class AuthResult {

        /**
         * 鉴权标记
         */
        String label;

        /**
         * 鉴权结果额外信息
         */
        String message;

        /**
         * 附加标识
         */
        String extra;

        private UHFTAGInfo tagInfo;

        public String getLabel() {
            return label;
        }

        public void setTagInfo(UHFTAGInfo tagInfo) {
            this.tagInfo = tagInfo;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public UHFTAGInfo getTagInfo() {
            return tagInfo;
        }
    }

    /**
     * 持续连续读取标签鉴权无密码模式
     *
     * @return 鉴权结果
     */
    @Override
    public AuthResult UHFAuthenticate() {
        return authenticator.UHFAuthenticate();
    }

    /**
     * 持续连续读取标签鉴权密码模式
     *
     * @param filterBank 过滤的数据区 (filter bank)
     * @param filterAddr 过滤起始地址 (filter start, in bits)
     * @param filterBits 过滤数据长度 单位bit (filter length in bits)
     * @param filterData 过滤数据 (filter data, hex)
     * @return 鉴权结果
     */
    @Override
    public AuthResult UHFAuthenticate(int filterBank, int filterAddr, int filterBits, String filterData) {
        // The four filter values pass through unchanged; the delegate interprets them.
        return authenticator.UHFAuthenticate(filterBank, filterAddr, filterBits, filterData);
    }

    /**
     * 设置持续读取标签鉴权结果回调
     *
     * @param callback 鉴权结果，参考{@link IUHFInventoryCallback}
     */
    @Override
    public void setInventoryCallback(IUHFInventoryCallback callback) {
        // Only forwarded; this class keeps no reference to the callback.
        authenticator.setInventoryCallback(callback);
    }

    /**
     * 开始连续读取防损码
     */
    @Override
    public boolean setInventoryMessageMode() {
        // Returns the delegate's success flag as is.
        return authenticator.setInventoryMessageMode();
    }

}
