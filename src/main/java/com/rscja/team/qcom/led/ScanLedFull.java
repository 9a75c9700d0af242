/*
 * Switches the scan LED through its sysfs brightness file, writing 255 for on and 0 for off, with
 * a single instance shared among all callers.
 */
package com.rscja.team.qcom.led;

import com.rscja.scanner.led.ScanLed;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.FileUtility;

import java.io.File;

public class ScanLedFull  extends ScanLed {
  private static volatile ScanLedFull instance;
  final String brightnessPath = "/sys/class/leds/scan/brightness";
  private File brightnessFile = new File(brightnessPath);

  private ScanLedFull() {
  }

  public static ScanLedFull getInstance() {
    if (instance == null) {
      synchronized (ScanLedFull.class) {
        if (instance == null) {
          instance = new ScanLedFull();
        }
      }
    }
    return instance;
  }

  private void setBrightness(boolean enabled) {
    // 255 asks for full brightness; the Linux LED class caps values above the driver's
    // max_brightness, so smaller ranges still light the LED.
    FileUtility.WriteFile(brightnessFile, enabled ? "255": "0", false);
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
