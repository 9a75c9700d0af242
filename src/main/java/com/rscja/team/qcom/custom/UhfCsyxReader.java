/*
 * Adds M775 authentication reading on top of the base UHF reader, as a singleton. Single
 * inventories and buffered tags are wrapped by readAuthenticationTagFromBuffer into
 * TagAuthenticationResponseInfo objects. If a callback is registered before startInventoryTag
 * succeeds, a background InventoryThread polls the tag buffer and hands each wrapped tag to that
 * callback. stopInventory and free detach the thread by clearing the inventoryThread field, which
 * the thread checks on every loop.
 */
package com.rscja.team.qcom.custom;

import android.util.Log;

import com.rscja.custom.UHFCSYX;
import com.rscja.custom.interfaces.IUHFCSYX;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UhfReaderBase;

/**
 * M775认证标签扩展功能
 */
public class UhfCsyxReader extends UhfReaderBase implements IUHFCSYX {

    private static UhfCsyxReader instance = null;

    private String logTag = "UHFCSYX_qcom";

    private boolean enabled = false;

    //认证盘库的后台线程
    private volatile InventoryThread inventoryThread = null;

    //后台线程盘库标签的回调函数
    private UHFCSYX.IUHFInventoryCallback inventoryCallback;


    /**
     * Protected rather than private, so subclasses can construct their own reader.
     */
    protected UhfCsyxReader() throws ConfigurationException {
        super();
    }

    /**
     * 获取UhfCsyxReader实例
     *
     * @return {@link UhfCsyxReader}
     */
    public static synchronized UhfCsyxReader getInstance() {
        // A ConfigurationException is printed and swallowed, leaving instance null so a later call
        // can retry.
        if (instance == null) {
            synchronized (UhfCsyxReader.class) {
                if (instance == null) {
                    try {
                        instance = new UhfCsyxReader();
                    } catch (ConfigurationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    @Override
    public boolean free() {
        // Clearing the field makes the running thread's identity check fail, so it leaves its
        // loop; the thread is neither joined nor interrupted.
        synchronized (this) {
            boolean result = super.free();
            if (inventoryThread != null) {
                inventoryThread = null;
            }
            return result;
        }
    }

    /**
     * 单次盘存-M775认证芯片
     *
     * @return TagAuthenticationResponseInfo ==null:失败
     */
    @Override
    public UHFCSYX.TagAuthenticationResponseInfo inventorySingleTagResponseInfo() {
        UHFTAGInfo uhftaginfo = super.inventorySingleTag();
        return readAuthenticationTagFromBuffer(uhftaginfo);
    }

    /**
     * 将标签信息转换为认证响应信息,并解析其中的M775认证信息
     *
     * @return
     */
    public UHFCSYX.TagAuthenticationResponseInfo readAuthenticationTagFromBuffer(UHFTAGInfo uhftaginfo) {
        // Returns null only for a null input. Otherwise a response object is always built, with
        // the M775 fields filled only when the tag carries authentication info.
        synchronized (this) {
            if (uhftaginfo == null) {
                return null;
            }
            UHFCSYX.TagAuthenticationResponseInfo tagResponseInfo = new UHFCSYX.TagAuthenticationResponseInfo();
            if (uhftaginfo.getM775AuthenticationInfo() != null) {
                tagResponseInfo.setUhftagInfo(uhftaginfo);
                tagResponseInfo.setShortenedTidHex(uhftaginfo.getM775AuthenticationInfo().getShortenedTidHex());
                tagResponseInfo.setResponseHex(uhftaginfo.getM775AuthenticationInfo().getResponseHex());
                tagResponseInfo.setMessageHex(uhftaginfo.getM775AuthenticationInfo().getMessageHex());
            } else {
                tagResponseInfo.setUhftagInfo(uhftaginfo);
            }
            return tagResponseInfo;
        }
    }

    /**
     * 设置盘点回调
     *
     * @param callback {@link UHFCSYX.IUHFInventoryCallback}
     */
    @Override
    public void setInventoryCallback(UHFCSYX.IUHFInventoryCallback callback) {
        this.inventoryCallback = callback;
    }

    /**
     * 设置盘点消息模式
     *
     * @return
     */
    @Override
    public boolean setInventoryMessageMode() {
        // Uses mode 0x03 with every other argument zero; any non-zero return code is logged and
        // reported as false.
        int err = getDeviceAPI().UHFSetEPCUserMode((char) 0x03, 0, 0, 0, 0);
        if (err != 0) {
            Log.e(logTag, "setInventoryMessageMode() err :" + err);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean startInventoryTag() {
        boolean result = super.startInventoryTag();

        // The thread starts only if the base inventory started, a callback is already set and no
        // thread is registered; setting the callback later does not start one.
        if (result && inventoryCallback != null && inventoryThread == null) {
            inventoryThread = new InventoryThread();
            inventoryThread.start();
        }
        return result;
    }

    @Override
    public boolean stopInventory() {
        synchronized (this) {
            boolean result = super.stopInventory();
            // Same detach as in free: the loop ends once it sees that inventoryThread no longer
            // points at itself.
            if (inventoryThread != null) {
                inventoryThread = null;
            }
            return result;
        }
    }

    /**
     * An inner class, so it reads the outer reader's fields and calls readTagFromBuffer on that
     * reader.
     */
    class InventoryThread extends Thread {

        @Override
        public void run() {
            Log.d(logTag, "start InventoryThread!");
            UHFCSYX.TagAuthenticationResponseInfo tagResponseInfo = null;
            // Polls until inventory stops or a newer thread takes over, and sleeps 10 ms when
            // nothing is buffered. Interruption is logged and does not end the loop.
            while (isInventorying() && inventoryThread == this) {
                tagResponseInfo = readAuthenticationTagFromBuffer(readTagFromBuffer());
                if (tagResponseInfo == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // The callback field is re-read on each loop, so clearing it mid-inventory drops
                // tags while polling continues.
                if (inventoryCallback != null) {
                    inventoryCallback.callback(tagResponseInfo);
                }
            }
            Log.d(logTag, "end InventoryThread!");
        }
    }
}
