/*
 * Drives a satellite receiver over a serial port at 115200 baud and turns its NMEA text into
 * positions, UTC time, satellite counts and per-satellite signal values. open() opens the port
 * with the UART from the configuration built in the constructor, sends two configuration commands
 * and waits for their replies, then starts a ReadThread that drains the port about every 500 ms.
 * Each drained batch passes through onRawBytes to parseNmeaSentence, which updates the cached
 * fields behind the getters and calls the location, status and raw-data listeners. Parsing,
 * resets, open, close and writes all run while holding this object's lock, and a warm or cold
 * start makes onRawBytes skip parsing for two seconds.
 */
package com.rscja.deviceapi.db;

import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.BDNavigation;
import com.rscja.deviceapi.entity.BDLocation;
import com.rscja.deviceapi.entity.SatelliteEntity;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.DeviceConfiguration_qcom;
import com.rscja.team.qcom.deviceapi.DeviceAPI;
import com.rscja.team.qcom.serialportapi.SerialPortManager;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * One instance is shared through getInstance. Each kind of listener is held in a single reference,
 * so adding a listener replaces the previous one of that kind, and passing null keeps the current
 * one.
 */
public class BDNavigationImpl implements IBDNavigation {

    private static final String TAG = "DeviceAPI_BDAPI";
    private static BDNavigationImpl instance;
    /**
     * Set from StringUtility.DEBUG; it gates only the extra info and error logs.
     */
    private boolean debugEnabled;
    private BDNavigation.BDLocationListener locationListener;
    private ReadThread readThread;
    private BDLocation lastLocation;
    private BDNavigation.BDStatusListener statusListener;
    /**
     * Satellites in use, taken from the last GGA sentence whose talker is "BD" or "GB"; 0 after a
     * reset.
     */
    private int satelliteUsedCount;
    /**
     * Milliseconds from startTime to the first location, or -1 while there has been no fix since
     * construction or the last reset.
     */
    private int timeToFirstFix;
    /**
     * Reference point for timeToFirstFix, set when a ReadThread is built and on every reset.
     */
    private long startTime;
    /**
     * Counts batches without a location after the first fix; it limits the locating callback to
     * one in 51 such batches.
     */
    private int locatingCount;
    /**
     * Highest "satellites in view" value from the GSV sentences of the last batch that had any.
     */
    private int satelliteViewCount;
    /**
     * Last reported speed in km/h; a new speed is reported only when it differs from this value.
     */
    private double lastSpeed;
    private boolean opened;
    /**
     * Elapsed-realtime stamp of the last warm or cold start; onRawBytes parses nothing until 2000
     * ms after it.
     */
    private long lastReadTime;
    private Long createdTime;
    /**
     * Cleared and sent to the status listener on reset; the per-batch satellite list is built
     * separately in onRawBytes.
     */
    private ArrayList<SatelliteEntity> satellites;
    private BDNavigation.TestResultRawData rawDataListener;
    /**
     * Latest UTC time from a ZDA or RMC sentence; it is replaced only when a parse succeeds.
     */
    private Date utcDateTime;

    //config
    private DeviceConfiguration_qcom deviceConfig;
    //serial port
    private SerialPortManager serialDriver;

    /**
     * Builds the BD configuration and takes the shared serial port manager; no port is opened
     * here.
     */
    public BDNavigationImpl() {
        debugEnabled = StringUtility.DEBUG;
        readThread = null;
        lastLocation = null;
        satelliteUsedCount = 0;
        timeToFirstFix = -1;
        locatingCount = 0;
        satelliteViewCount = 0;
        lastSpeed = 0.0;
        opened = false;
        lastReadTime = 0L;
        createdTime = System.currentTimeMillis();
        satellites = new ArrayList<SatelliteEntity>();
        deviceConfig = null;
        serialDriver = null;

        // A configuration failure is only printed, and deviceConfig stays null; open() then fails.
        try {
            deviceConfig = DeviceConfiguration_qcom.builderBDConfiguration();
        } catch (ConfigurationException e1) {
            e1.printStackTrace();
        }
        serialDriver = SerialPortManager.getInstance();
    }

    /**
     * Creates the instance on the first call while holding the class lock, so concurrent first
     * calls still get one object.
     */
    public static BDNavigationImpl getInstance() throws ConfigurationException {
        synchronized (BDNavigationImpl.class) {
            if (instance == null) {
                instance = new BDNavigationImpl();
            }
            return instance;
        }
    }

    @Override
    public void addBDLocationListener(BDNavigation.BDLocationListener listener) {
        if (listener == null) {
            return;
        }
        this.locationListener = listener;
    }

    @Override
    public void addBDStatusListener(BDNavigation.BDStatusListener listener) {
        if (listener == null) {
            return;
        } else {
            statusListener = listener;
        }
    }

    @Override
    public void addTestBDRawDataListener(BDNavigation.TestResultRawData listener) {
        if (listener == null) {
            return;
        }
        this.rawDataListener = listener;
    }

    /**
     * Writes the reset command for the chosen mode, waits 100 ms, and then clears all cached fix
     * and satellite data through resetData. WARM and COLD also stamp lastReadTime, which makes
     * onRawBytes ignore receiver output for the next 2000 ms; any other mode sends its command
     * without that pause. If the port is not open, writeData sends nothing, but the cached data is
     * still reset.
     */
    @Override
    public void changeBDStartMode(BDNavigation.BDStartModeEnum mode) {
        if (mode == BDNavigation.BDStartModeEnum.WARM) {
            writeData("$RESET,0,h01*0C\r\n".getBytes());
            SystemClock.sleep(100L);
            lastReadTime = SystemClock.elapsedRealtime();
        } else if (mode == BDNavigation.BDStartModeEnum.COLD) {
            writeData("$RESET,0,hFF*0D\r\n".getBytes());
            SystemClock.sleep(100L);
            lastReadTime = SystemClock.elapsedRealtime();
        } else {
            writeData("$RESET,0,h00*0D\r\n".getBytes());
            SystemClock.sleep(100L);
        }
        resetData();
    }

    /**
     * Returns true whether or not the port was open. The read thread gets a stop flag plus an
     * interrupt, so a thread asleep between polls wakes at once, sees the flag and leaves its
     * loop.
     */
    @Override
    public boolean close() {
        synchronized (this) {
            if (opened) {
                if (readThread != null) {
                    readThread.stopRequested = true;
                    readThread.interrupt();
                    if (debugEnabled) {
                        Log.e(TAG, "mReadThread.Stop:" + readThread.stopRequested);
                    }
                    readThread = null;
                }
                serialDriver.closeSerialPort();
                Log.d(TAG, "close() end");
                opened = false;
                return true;
            } else {
                Log.d(TAG, "已经关闭!");
            }
            return true;
        }
    }

    @Override
    public BDLocation getLastLocation() {
        return lastLocation;
    }

    @Override
    public int getLastSatelliteUCount() {
        return satelliteUsedCount;
    }

    @Override
    public Date getLastUTCDateTime() {
        return utcDateTime;
    }

    @Override
    public int getLastsatelliteVCount() {
        return satelliteViewCount;
    }

    @Override
    public int getTimeToFirstFix() {
        return timeToFirstFix;
    }

    /**
     * Returns false when the configuration could not be built or the port fails to open; in the
     * second case DeviceAPI.bdOff is called with the configured device name. configureBdMode runs
     * before the ReadThread exists, so the command replies it reads from the port are not taken by
     * the thread. A call while already open just returns true.
     */
    @Override
    public boolean open() {
        synchronized (this) {
            if (!opened) {
                lastMessage = null;
                if (deviceConfig == null) {
                    return false;
                }
                if (!serialDriver.openSerialPort(deviceConfig.getUart(), 115200)) {
                    DeviceAPI.getInstance().bdOff(deviceConfig.getDeviceName());
                    Log.d(TAG, "打开串口失败!");
                    return false;
                }
                opened = true;
                configureBdMode();
                if (readThread == null) {
                    readThread = new ReadThread();
                    readThread.start();
                    readThread.stopRequested = false;
                    Log.d(TAG, "开启接收数据的线程!");
                }
                Log.d(TAG, "open() success");
                return true;
            } else {
                Log.d(TAG, "已经打开!");
            }
            return true;
        }
    }

    /**
     * Returns false without writing when the port is not open; otherwise it returns the result of
     * sendBytes. The lock keeps writes from interleaving with open, close and parsing.
     */
    @Override
    public boolean writeData(byte[] data) {
        synchronized (this) {
            boolean result = false;
            if (opened) {
                result = serialDriver.sendBytes(data);
                Log.i(TAG, "writeData----result=" + result);
                return result;
            }
            return result;
        }

    }

    private BDLocation parseLocation(String data) {
        return null;
    }

    /**
     * Returns 0.0 for an empty value, for a lone "-", and for anything StringUtility.isNum
     * rejects, so missing NMEA fields read as zero instead of throwing.
     */
    private double parseNumber(String value) {
        if (StringUtility.isEmpty(value)) {
            return 0.0D;
        }
        return StringUtility.isNum(value) && !value.trim().equals("-") ? Double.parseDouble(value.trim()) : 0.0D;
    }

    /**
     * Listeners hear these in order: locating, the empty satellite list, view count 0, used count
     * 0, then a null location and a marker string.
     */
    private void resetData() {
        synchronized (this) {
            satellites.clear();
            satelliteViewCount = 0;
            satelliteUsedCount = 0;
            startTime = System.currentTimeMillis();
            timeToFirstFix = -1;
            lastLocation = null;
            if (statusListener != null) {
                statusListener.onBDSatelliteLocating();
                statusListener.onBDSatelliteChanged(satellites);
            }
            if (statusListener != null) {
                statusListener.onBDSatelliteViewChanged(getLastsatelliteVCount());
            }
            if (statusListener != null) {
                statusListener.onBDSatelliteUsedChanged(getLastSatelliteUCount());
            }
            if (locationListener != null) {
                locationListener.onLocationChanged(null);
                locationListener.onDataResult("============resetData==============");
            }
        }
    }

    /**
     * Linear search by exact string match, so "05" and "5" count as different satellites; returns
     * -1 when absent.
     */
    private int findSatelliteIndex(ArrayList<SatelliteEntity> list, String number) {
        for (int i = 0; i < list.size(); i++) {
            if ((list.get(i)).getNumber().equals(number)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used for both satellite numbers and signal values. It returns true only for a non-empty
     * numeric string that parses as an int above 0, so a signal of "00" or an empty field fails.
     * Leading and trailing spaces are ignored.
     */
    private boolean isValidSatelliteNumber(String str) {
        str = str.trim();
        if (StringUtility.isEmpty(str)) {
            return false;
        } else if (!StringUtility.isNum(str)) {
            return false;
        } else {
            try {
                return Integer.parseInt(str) > 0;
            } catch (Exception e) {
                Log.e(TAG, "valiSatelliteNum-- error");
                return false;
            }
        }
    }

    /**
     * Splits one batch into sentences and reads each one by its three-letter type; the last GGA or
     * RMC in the batch that yields a position wins. view and used start at -1, meaning no value
     * was seen in this batch, so counts are updated only from sentences actually present. Any
     * exception ends the rest of the batch and is only logged; fields changed before it keep their
     * new values.
     */
    private void parseNmeaSentence(String allRawData, ArrayList<SatelliteEntity> currentSatellites) {
        try {
            if (allRawData == null || StringUtility.isEmpty(allRawData)) {
                return;
            }
            int view = -1;
            int used = -1;
            BDNavigation.BDLocationListener listener = this.locationListener;
            if (listener != null) {
                // The raw batch is passed on before parsing, even when it holds no sentence.
                listener.onDataResult(allRawData);
            }
            String nmeaSentences[] = new String[0];
            // Text before the first '$' is dropped, and a batch with no '$' is not parsed.
            int dollarPosition = allRawData.indexOf("$");
            if (dollarPosition == -1) {
                return;
            }
            String fromFirstDollar = allRawData.substring(dollarPosition);
            nmeaSentences = fromFirstDollar.split("\r\n");
            BDLocation location = null;
            for (int i = 0; i < nmeaSentences.length; i++) {
                String line = nmeaSentences[i];

                // One sentence per line: the leading '$' and no other.
                if (line.indexOf(",") != -1 && line.split("\\$").length <= 2) {
                    String fields[] = line.split(",");
                    // The checksum (*hh) is not part of the last field.
                    fields[fields.length - 1] = fields[fields.length - 1].split("\\*")[0];
                    // A sentence whose tag is shorter than '$' plus five characters is skipped.
                    if(fields.length < 2 || fields[0].length() < 6) {
                        continue;
                    }
                    // For "$GNGGA", satelliteTypeString is "GN" and nmeaStyle is "GGA".
                    String satelliteTypeString = fields[0].substring(1, 3);
                    String nmeaStyle = fields[0].substring(3, 6);
                    DecimalFormat decimalFormat = new DecimalFormat("######0.000000");
                    String time;
                    String latitudeStr;
                    String longitudeStr;
                    String latitudeHemisphere;
                    String longitudeHemisphere;

                    if (nmeaStyle.contains("GGA")) {
                        // Needs fields up to index 9, which holds the altitude.
                        if (fields.length >= 10) {

                            if (satelliteTypeString.toUpperCase().trim().equals("BD") || satelliteTypeString.toUpperCase().trim().equals("GB")) {
                                //必用卫星数
                                String bd = fields[7];
                                used = (int) parseNumber(bd);
                            }

                            //定位4要素
                            String state = fields[6];
                            // Fix quality 1 to 3 counts as a fix; 0, or an empty field that reads
                            // as 0, gives none.
                            if (parseNumber(state) >= 1 && parseNumber(state) <= 3) {
                                latitudeStr = fields[2];
                                longitudeStr = fields[4];
                                latitudeHemisphere = fields[3];
                                longitudeHemisphere = fields[5];
                                if (!StringUtility.isEmpty(latitudeStr) && !StringUtility.isEmpty(longitudeStr)) {
                                    // Converts ddmm.mmmm to decimal degrees. For "3113.4500",
                                    // latValue is 31.1345 and degrees is 31, and 0.1345 × 100 / 60
                                    // adds 0.224167, giving 31.224167.
                                    double latValue = parseNumber(latitudeStr) / 100.0D;
                                    double lonValue = parseNumber(longitudeStr) / 100.0D;
                                    double degrees = (int) latValue;
                                    double lat = degrees + (latValue - degrees) * 100.0D / 60.0D;
                                    degrees = (int) lonValue;
                                    double lng = degrees + (lonValue - degrees) * 100.0D / 60.0D;
                                    // South and West make the value negative; a missing hemisphere
                                    // leaves it positive.
                                    if (!StringUtility.isEmpty(latitudeHemisphere) && fields[3].toUpperCase().equals("S")) {
                                        lat = 0.0D - lat;
                                    }

                                    if (!StringUtility.isEmpty(longitudeHemisphere) && fields[5].toUpperCase().equals("W")) {
                                        lng = 0.0D - lng;
                                    }
                                    double alt = parseNumber(fields[9]);
                                    location = new BDLocation(lat, lng,alt, satelliteTypeString);
                                    if (debugEnabled) {
                                        Log.i(TAG, "GGA 定位");
                                    }
                                }
                            }
                        }
                        continue;
                    }else if (nmeaStyle.contains("GLL")){
                        // GLL sentences are not evaluated
                        continue;
                    } else if (nmeaStyle.contains("ZDA") && fields.length >= 5) {//UTC时间
                        Log.e(TAG, " ZDA:" + fields[0] + " " + fields[1] + " " + fields[2] + " " + fields[3] + " " + fields[4]);
                        int dotPosition = fields[1].indexOf(".");
                        if (dotPosition > 0 && fields[1].length() > dotPosition) {
                            // Builds "ddMMyy HHmmss" from the day, the month, the last two digits
                            // of the four-digit year, and the whole seconds of fields[1].
                            time = fields[2] + fields[3] + fields[4].substring(2) + " " + fields[1].substring(0, dotPosition);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy HHmmss");
                            // Non-lenient parsing rejects out-of-range parts such as a month of
                            // 13; a failed parse leaves utcDateTime unchanged.
                            dateFormat.setLenient(false);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Log.e(TAG, " ZDA:" + time);
                            try {
                                Date date = dateFormat.parse(time);
                                if (date != null) {
                                    utcDateTime = date;
                                }
                            } catch (ParseException e) {
                                ;
                            }
                        }
                    }else if (nmeaStyle.contains("GSA")) {
                        if (fields.length >= 15) {
                            for (int index = 3; index < 15; ++index) {
                                this.isValidSatelliteNumber(fields[index]);
                            }
                        }
                        continue;
                    } else if (nmeaStyle.contains("GSV")) {//$GNGSV,3,2,11,36,28,253,,26,24,210,17,72,20,034,23,5C
                        if (fields.length >= 4) {
                            // Each part of a multi-part GSV group repeats the total in view in
                            // fields[3]; the largest value across the batch is kept.
                            if ((int) this.parseNumber(fields[3]) > view) {
                                view = (int) this.parseNumber(fields[3]);
                            }

                            // Satellite blocks start at fields[4], and at least one full block, up
                            // to index 7, is needed.
                            if (fields.length >= 8) {
                                parseGsvBlocks(fields, currentSatellites);
                                continue;
                            }
                        }
                        continue;
                    } else if (nmeaStyle.contains("RMC") && fields.length >= 10) {
                        int dotPosition = fields[1].indexOf(".");
                        if (dotPosition > 0 && fields[1].length() > dotPosition) {
                            // fields[9] is the ddMMyy date, and the fractional seconds of fields[1] are
                            // dropped. For example, "123519.00" becomes "123519". A time with no
                            // '.' is not parsed.
                            time = fields[9] + " " + fields[1].substring(0, dotPosition);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy HHmmss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                            try {
                                Date date = dateFormat.parse(time);
                                if (date != null) {
                                    utcDateTime = date;
                                }
                            } catch (ParseException e) {
                                ;
                            }
                        }

                        // only a valid fix ("A") yields a location and a speed
                        if (fields[2].equals("A")) {
                            latitudeStr = fields[3];
                            longitudeStr = fields[5];
                            latitudeHemisphere = fields[4];
                            longitudeHemisphere = fields[6];
                            double latValue = this.parseNumber(latitudeStr) / 100.0D;
                            double lonValue = this.parseNumber(longitudeStr) / 100.0D;
                            double degrees = (int) latValue;
                            double lat = degrees + (latValue - degrees) * 100.0D / 60.0D;
                            degrees = (int) lonValue;
                            double lng = degrees + (lonValue - degrees) * 100.0D / 60.0D;
                            if (!StringUtility.isEmpty(latitudeHemisphere) && latitudeHemisphere.toUpperCase().equals("S")) {
                                lat = 0.0D - lat;
                            }

                            if (!StringUtility.isEmpty(longitudeHemisphere) && longitudeHemisphere.toUpperCase().equals("W")) {
                                lng = 0.0D - lng;
                            }

                            // RMC positions carry no altitude, unlike the GGA ones.
                            location = new BDLocation(lat, lng, satelliteTypeString);
                            if (this.debugEnabled) {
                                Log.i(TAG, "RMC 定位");
                            }

                            // speed over ground in knots, converted to km/h
                            String speedStr = fields[7];
                            if (!StringUtility.isEmpty(speedStr)) {
                                // For example, 10 knots becomes 18.52 km/h. A speed that is not a
                                // number throws, and the outer catch then ends the batch.
                                double speed = Double.parseDouble(speedStr) * 1.852D;
                                if (speed != this.lastSpeed) {
                                    this.lastSpeed = speed;
                                    if (statusListener != null) {
                                        statusListener.onSpeed(speed);
                                    }
                                }
                            }
                        }
                    }
                }
            } //forEnd

            // Before the first fix, every batch without a location reports locating; after it,
            // only every 51st such batch does.
            if (location == null) {
                if (statusListener != null) {
                    if (timeToFirstFix == -1) {
                        statusListener.onBDSatelliteLocating();
                    } else {
                        ++locatingCount;
                        if (locatingCount > 50) {
                            statusListener.onBDSatelliteLocating();
                            locatingCount = 0;
                        }
                    }
                }
            } else { //find location
                // The first location after construction or a reset also records timeToFirstFix,
                // and only once.
                if (lastLocation == null) {
                    if (timeToFirstFix == -1) {
                        timeToFirstFix = (int) (System.currentTimeMillis() - startTime);
                    }
                    lastLocation = location;
                    if (locationListener != null) {
                        locationListener.onLocationChanged(lastLocation);
                    }
                    if (statusListener != null) {
                        statusListener.onBDSatelliteFIX(getLastSatelliteUCount());
                    }
                } else if (lastLocation != null && !lastLocation.equals(location)) {
                    lastLocation = location;
                    if (locationListener != null) {
                        locationListener.onLocationChanged(lastLocation);
                    }
                    if (statusListener != null) {
                        statusListener.onBDSatelliteFIX(getLastSatelliteUCount());
                    }
                }
            }
            if (location != null) {
                locatingCount = 0;
            }
            // Each count is pushed to the listener only when this batch supplied a value and that
            // value differs from the cached one.
            if (view != getLastsatelliteVCount() && view != -1) {
                satelliteViewCount = view;
                if (statusListener != null) {
                    statusListener.onBDSatelliteViewChanged(getLastsatelliteVCount());
                }
            }

            if (used != getLastSatelliteUCount() && used != -1) {
                satelliteUsedCount = used;
                if (statusListener != null) {
                    statusListener.onBDSatelliteUsedChanged(getLastSatelliteUCount());
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "parseNMEAMsg ex=" + e.toString());

        }
    }

    String lastMessage = null;

    /**
     * Called by ReadThread with the buffer and the number of valid bytes in it. The raw-data
     * listener gets every batch, but parsing needs more than one byte and is skipped for 2000 ms
     * after a warm or cold start. Each parsed batch gets a fresh satellite list, so
     * onBDSatelliteChanged receives only the satellites seen in that batch, possibly none.
     */
    private void onRawBytes(byte[] buffer, int index) {
        // Decodes the bytes with the platform default charset.
        String msg = new String(buffer, 0, index);
        synchronized (this) {
            if (rawDataListener != null) {
                rawDataListener.ResultALLRawData(msg);
                rawDataListener.ResultALLRawData(buffer, index);
            }
            if (index > 1) {
                ArrayList<SatelliteEntity> currentSatellites = new ArrayList<SatelliteEntity>();
                if (SystemClock.elapsedRealtime() - lastReadTime > 2000) {
                    parseNmeaSentence(msg, currentSatellites);

                    if (statusListener != null) {
                        statusListener.onBDSatelliteChanged(currentSatellites);
                    }
                }
            }
        }
    }

    /**
     * Each GSV satellite block is four fields (number, elevation, azimuth, signal), starting at
     * fields[4]. With the sample sentence above, 17 fields give blocks 1 to 3. Block 1 (36) has an
     * empty signal and is skipped, block 2 adds 26 with 17, and block 3 adds 72 with 23. A number
     * seen again in the batch only gets its signal and time refreshed.
     */
    private void parseGsvBlocks(String[] fields, ArrayList<SatelliteEntity> currentSatellites) {
        synchronized (this) {
            for (int block = 1; block < fields.length / 4; ++block) {
                int signalIndex = block * 4 + 3;
                if (signalIndex > fields.length - 1) {
                    break;
                }
                String number = fields[block * 4];
                String signal = fields[signalIndex];
                if (isValidSatelliteNumber(number) && isValidSatelliteNumber(signal)) {
                    int index = findSatelliteIndex(currentSatellites, number);
                    if (index > -1) {
                        currentSatellites.get(index).setSignal(signal);
                        currentSatellites.get(index).setLastTime(SystemClock.elapsedRealtime());
                    } else {
                        currentSatellites.add(new SatelliteEntity(number, signal, SystemClock.elapsedRealtime()));
                    }
                }
            }

        }
    }

    /**
     * Polls the serial port on its own thread until stopRequested is set.
     */
    private class ReadThread extends Thread {

        private long readInterval;
        volatile boolean stopRequested = false;

        /**
         * Runs on the thread that calls open(), so startTime is set and the locating callback
         * fires before polling begins.
         */
        private ReadThread() {
            this.readInterval = 500L;
            startTime = System.currentTimeMillis();
            Log.d(TAG, "start ReadThread");
            if (statusListener != null) {
                statusListener.onBDSatelliteLocating();
            }
        }

        /**
         * Takes effect from the next sleep.
         */
        public void setReadInterval(int interval) {
            this.readInterval = interval;
        }

        @Override
        public void run() {
            // The buffer is reused on each pass and zeroed first.
            byte[] buffer = new byte[20480];
            while (true) {
                if (stopRequested) {
                    if (debugEnabled) {
                        Log.i(TAG, "BD ReadThread run end");
                    }
                    break;
                }

                try {
                    Arrays.fill(buffer, (byte) 0);
                    int index = 0;
                    byte[] data = null;
                    // Reads until readBytes returns null or an empty array, or until more than
                    // 16384 bytes have been gathered, so one pass hands over at most one batch.
                    while ((data = serialDriver.readBytes()) != null && data.length != 0) {
                        if (index <= 16384) {
                            System.arraycopy(data, 0, buffer, index, data.length);
                            index += data.length;
                        } else {
                            break;
                        }
                    }

                    if (index > 0) {
                        onRawBytes(buffer, index);
                    }

                    // Exceptions are swallowed, including the InterruptedException raised when
                    // close() interrupts this sleep; the loop then checks stopRequested.
                    sleep(readInterval);
                } catch (Exception e) {
                    ;
                }

            }
        }
    }

    /**
     * Drains the port the same way as ReadThread.run and is used while configuring, before the
     * thread exists. It returns an exact-length copy, or null when nothing arrived or reading
     * failed.
     */
    private byte[] readAvailableBytes() {
        try {
            byte[] buffer = new byte[20480];
            int index = 0;

            byte[] data = null;
            while ((data = serialDriver.readBytes()) != null && data.length != 0) {
                if (index <= 16384) {
                    System.arraycopy(data, 0, buffer, index, data.length);
                    index += data.length;
                } else {
                    break;
                }
            }

            if (index > 0) {
                return Arrays.copyOfRange(buffer, 0, index);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Sends a system configuration command and then a save command. After each one it polls up to
     * 10 times, 100 ms apart, for a reply containing "OK" in any case, so each wait lasts about
     * one second at most. A missing reply or a failed write does not change the result of open().
     */
    private void configureBdMode() {
        String cmd;
        Log.d(TAG, "setBDMode!");
        cmd = "$CFGSYS,h00000090*56\r\n";
        if (writeData(cmd.getBytes())) {
            for (int i = 0; i < 10; i++) {
                try {
                    byte[] bytes = readAvailableBytes();
                    if (bytes != null && bytes.length > 0) {
                        String msg = new String(bytes);
                        Log.d(TAG, "msg=" + msg);
                        if (msg.toUpperCase().contains("OK")) {
                            break;
                        }
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        Log.d(TAG, "CFGSAVE!");
        cmd = "$CFGSAVE\r\n";
        if (writeData(cmd.getBytes())) {
            for (int i = 0; i < 10; i++) {
                try {
                    byte[] bytes = readAvailableBytes();
                    if (bytes != null && bytes.length > 0) {
                        String msg = new String(bytes);
                        Log.d(TAG, "msg2=" + msg);
                        if (msg.toUpperCase().contains("OK")) {
                            break;
                        }
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
