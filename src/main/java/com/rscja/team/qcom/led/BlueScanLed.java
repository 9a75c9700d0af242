/*
 * Switches the blue scanner LED through its sysfs brightness file. One lazily created shared
 * instance writes 255 when on() is called and 0 when off() is called, and logs each call first.
 */
package com.rscja.team.qcom.led;

import com.rscja.scanner.led.ScanLed;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.FileUtility;

import java.io.File;

public class BlueScanLed  extends ScanLed {
  private static volatile BlueScanLed instance;
  private final String brightnessPath = "/sys/class/leds/blue/brightness";
  private final File brightnessFile = new File(brightnessPath);

  private BlueScanLed() {
  }

  public static BlueScanLed getInstance() {
    // Double-checked locking: the volatile field keeps other threads from seeing a half-built
    // object, and the inner check stops a second creation.
    if (instance == null) {
      synchronized (BlueScanLed.class) {
        if (instance == null) {
          instance = new BlueScanLed();
        }
      }
    }
    return instance;
  }

  private void setBrightness(boolean enabled) {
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
