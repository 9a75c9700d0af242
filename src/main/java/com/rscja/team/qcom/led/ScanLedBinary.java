/*
 * Switches the scan LED by writing 1 or 0 to its sysfs brightness file, through one instance made
 * on first use and then reused.
 */
package com.rscja.team.qcom.led;

import com.rscja.scanner.led.ScanLed;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.FileUtility;

import java.io.File;

public class ScanLedBinary  extends ScanLed {
  private static volatile ScanLedBinary instance;
  private final String brightnessPath = "/sys/class/leds/scan/brightness";
  private File brightnessFile = new File(brightnessPath);

  private ScanLedBinary() {
  }

  public static ScanLedBinary getInstance() {
    if (instance == null) {
      synchronized (ScanLedBinary.class) {
        if (instance == null) {
          instance = new ScanLedBinary();
        }
      }
    }
    return instance;
  }

  private void setBrightness(boolean enabled) {
    // Writes 1 for on, while ScanLedFull writes 255 to the same file, so the class a caller picks
    // decides the brightness level written.
    FileUtility.WriteFile(brightnessFile, enabled ? "1": "0", false);
  }

  @Override
  public void off() {
    LogUtility_qcom.myLogInfo(TAG, "off()");
    setBrightness(false);
  }

  @Override
  public void on() {
    LogUtility_qcom.myLogInfo(TAG, "on()");
    setBrightness(true);
  }
}
