/*
 * Drives the led_scan scanner LED through sysfs, writing 255 to switch it on and 0 to switch it
 * off, through one lazily created shared instance.
 */
package com.rscja.team.qcom.led;

import com.rscja.scanner.led.ScanLed;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.FileUtility;

import java.io.File;

public class LedScanLed extends ScanLed {
  /**
   * on() and off() log under this field instead of the inherited TAG.
   */
  protected String tag = "MC50_4350_12_ScanLed_qcom";
  private static volatile LedScanLed instance;
  final String brightnessPath = "/sys/class/leds/led_scan/brightness";
  private File brightnessFile = new File(brightnessPath);

  private LedScanLed() {
  }

  public static LedScanLed getInstance() {
    if (instance == null) {
      synchronized (LedScanLed.class) {
        if (instance == null) {
          instance = new LedScanLed();
        }
      }
    }
    return instance;
  }

  /**
   * The value is written on every call, while the File object is built once per instance from
   * brightnessPath.
   */
  private void setBrightness(boolean enabled) {
    FileUtility.WriteFile(brightnessFile, enabled ? "255": "0", false);
  }

  @Override
  public void off() {
    LogUtility_qcom.myLogInfo(tag, "off()");
    setBrightness(false);
  }

  @Override
  public void on() {
    LogUtility_qcom.myLogInfo(tag, "on()");
    setBrightness(true);
  }
}
