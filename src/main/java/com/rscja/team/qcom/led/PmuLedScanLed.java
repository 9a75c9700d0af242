/*
 * Controls the scanner LED behind the mt6370_pmu_led1 sysfs entry, writing 255 for on and 0 for
 * off through a single shared instance.
 */
package com.rscja.team.qcom.led;

import com.rscja.scanner.led.ScanLed;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.FileUtility;

import java.io.File;

public class PmuLedScanLed extends ScanLed {
  private static volatile PmuLedScanLed instance;
  private final String brightnessPath = "/sys/class/leds/mt6370_pmu_led1/brightness";
  private File brightnessFile = new File(brightnessPath);

  private PmuLedScanLed() {
  }

  public static PmuLedScanLed getInstance() {
    if (instance == null) {
      synchronized (PmuLedScanLed.class) {
        if (instance == null) {
          instance = new PmuLedScanLed();
        }
      }
    }
    return instance;
  }

  private void setBrightness(boolean enabled) {
    // on() and off() both come through here after logging, so the target file and the on/off
    // values are set in one place.
    FileUtility.WriteFile(this.brightnessFile, enabled ? "255" : "0", false);
  }

  @Override
  public void off() {
    LogUtility_qcom.myLogInfo(TAG, "off()");
    this.setBrightness(false);
  }

  @Override
  public void on() {
    LogUtility_qcom.myLogInfo(TAG, "on()");
    this.setBrightness(true);
  }
}
