/*
 * Routes frames parsed from a Bluetooth reader to their consumers. Tag frames go to tagQueue, and
 * key frames go to keyCallback on the main thread through BleKeyEventHandler. Barcode frames go to
 * decodeCallback, and Wi-Fi data goes to the RxWifi handler held in DeviceConfig. Everything else
 * goes into the command cache that the base class wait methods poll. Each frame reads the callback
 * fields as they are at that moment, so the setters take effect for the next frame.
 */
package com.rscja.team.qcom.datahandle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rscja.RDTest;
import com.rscja.deviceapi.BluetoothReader;
import com.rscja.deviceapi.entity.BarcodeResult;
import com.rscja.deviceapi.interfaces.IBluetoothReader;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.team.qcom.ble.BleUhfReaderBuffered;
import com.rscja.team.qcom.deviceapi.CommandBuilder;
import com.rscja.team.qcom.deviceapi.DeviceConfig;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.FileUtility;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class RxBleDataHandle extends DataHandleBase {

    String logTag = "UHFRxBLEDataHandle";
    private CommandBuilder commandBuilder = new CommandBuilder();
    private IBluetoothReader bluetoothReader = null;
    KeyEventCallback keyCallback = null;
    private BluetoothReader.DecodeCallback decodeCallback = null;

    /**
     * bluetoothReader is used to send replies for 227 tag frames. keyCallback may be null and set
     * later.
     */
    public RxBleDataHandle(IBluetoothReader bluetoothReader,KeyEventCallback keyCallback) {
        this.bluetoothReader = bluetoothReader;
        this.keyCallback = keyCallback;
    }


    public void setDecodeCallback(BluetoothReader.DecodeCallback decodeCallback){
        this.decodeCallback = decodeCallback;
    }

    public void setKeyCallback(KeyEventCallback keyCallback) {
        this.keyCallback = keyCallback;
    }

    @Override
    public void onCmdParsed(CmdInfo cmdInfo){
        // Frames 225, 227 and 131 are tag reports and never reach the command cache.
        switch (cmdInfo.cmd){
            case 225:
            case 227:
            case 131:
                // Sets a static flag on BleUhfReaderBuffered that this class never clears.
                if(cmdInfo.cmd == 131) {
                    BleUhfReaderBuffered.multiTagActive = true;
                }
                if(LogUtility_qcom.isDebug()){
                    LogUtility_qcom.myLogDebug(logTag,"addCmdList 标签数据");
                }

                // This reply is sent before the tag is queued.
                if(cmdInfo.cmd == 227
                        && BleUhfReaderBuffered.gen2RssiCapable
                        && cmdInfo.data != null
                        && cmdInfo.data.length >=3){
                    // 将数据中的第2、3字节回发给读写器

                    byte RSSI=cmdInfo.data[1];
                    byte PhaseAngle=cmdInfo.data[2];

                    bluetoothReader.sendData( commandBuilder.makeReplyCmd(new byte[]{RSSI, PhaseAngle}));

                }

                // offer drops the tag without an error when the queue is full.
                tagQueue.offer(cmdInfo);
                if(LogUtility_qcom.isDebug()){
                    LogUtility_qcom.myLogDebug(logTag,"addCmdList 增加解析后的标签数据 data=" + StringUtility.bytesHexString(cmdInfo.frame));
                }

                return;


            // A key frame is dropped when no callback is set. Otherwise data[0] becomes arg1, and
            // the callback runs later on the main looper.
            case 230:{
                if(keyCallback != null){
                    Message message = keyHandler.obtainMessage();
                    message.what = 0;
                    message.arg1 = cmdInfo.data[0];
                    keyHandler.sendMessage(message);
                }
            }
            return;



            // A barcode frame needs a callback, more than one data byte and a first byte of 0x02
            // to be decoded. Any frame that fails these checks is cached, so waitForCmd can read
            // it.
            case 229:{
                if(decodeCallback != null && cmdInfo.data!=null && cmdInfo.data.length > 1 && cmdInfo.data[0] == 0x02){
                    // 长度为3且第2字节为0x02或0x00的数据不回调,加入命令缓存
                    if(cmdInfo.data.length == 3 && (cmdInfo.data[1] == 0x02 || cmdInfo.data[1] == 0x00)){
                        // A 3-byte reply whose second byte is 0x02 or 0x00 counts as a status
                        // reply, not barcode data.
                        addCmd(cmdInfo);
                    }else{
                        // The leading 0x02 is stripped. The DeviceConfig flags tell BarcodeResult
                        // whether code ID and SSI ID bytes are present.
                        BarcodeResult barcodeResult = BarcodeResult.build(Arrays.copyOfRange(cmdInfo.data, 1, cmdInfo.data.length)
                                ,DeviceConfig.isBarcodeDataContainCodeID==1
                                ,DeviceConfig.isBarcodeDataContainSSIID==1);
                        decodeCallback.onDecodeComplete(barcodeResult);
                    }
                }else{
                    addCmd(cmdInfo);
                }



                return;
            }

        }

        // Tag, key and barcode frames returned above. Every other frame is cached below unless it
        // is a 241 frame whose first data byte is 10.
        switch (cmdInfo.cmd){
            // Only 241 frames with first data byte 10 go to Wi-Fi, and they are dropped when
            // DeviceConfig.rxWifi is null. A 241 frame with any other first byte falls through to
            // the cache.
            case 241:{
                if(cmdInfo.data != null
                        && cmdInfo.data.length >0
                        && (cmdInfo.data[0]&0xff) == 10){
                    if(DeviceConfig.rxWifi == null){
                        return;
                    }
                    Message message = new Message();
                    message.what = 99;
                    message.obj = cmdInfo.data;
                    DeviceConfig.rxWifi.mHandler.sendMessage(message);
                    return;
                }

            }
        }


        if(LogUtility_qcom.isDebug()){
            LogUtility_qcom.myLogDebug(logTag,"addCmdList 其他命令数据数据");
        }
        // Purging first removes entries older than 5000 ms, or clears the whole cache when it
        // holds more than 100, before the new entry goes in.
        purgeStaleCmds();
        addCmd(cmdInfo);
        if(LogUtility_qcom.isDebug()){
            LogUtility_qcom.myLogDebug(logTag,"addCmdList 增加解析后的命令数据 data=" + StringUtility.bytesHexString(cmdInfo.frame));
        }

        // A 240 frame with param 255 and more than two data bytes is also a device log line when
        // RDTest is enabled. Its bytes after the first are decoded with the platform default
        // charset, timestamped, appended to a file and passed to any raw-data listener. The frame
        // itself stays cached.
        if (RDTest.enabled && cmdInfo.cmd == 240 && cmdInfo.param == 255 && cmdInfo.data != null && cmdInfo.data.length > 2) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            byte[] logData = Arrays.copyOfRange(cmdInfo.data, 1, cmdInfo.data.length);
            String text = new String(logData);
            StringBuilder line = new StringBuilder();
            line.append(time);
            line.append("   ");
            line.append(text);
            Log.d(logTag, "data=" + line.toString());
            FileUtility.WriteFile(new File("/sdcard/bleDeviceLog.txt"), line.toString().getBytes(), true);
            RDTest.IRawData rawDataCallback = RDTest.rawDataListener;
            if (rawDataCallback != null) {
                rawDataCallback.onData(logData);
            }
        }
    }



    /**
     * Every frame gets its frame bytes rebuilt, which the debug logs above print.
     */
    @Override
    public boolean acceptCmd(CmdInfo cmdInfo){
        return true;
    }

    /**
     * Field initializers run before the constructor body, so the handler exists before any frame
     * arrives. Key callbacks run on the main thread whichever thread calls feed.
     */
    private Handler keyHandler =  new BleKeyEventHandler(this,Looper.getMainLooper());
}
