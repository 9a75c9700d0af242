/*
 * Controls the gpio44-led scanner LED through sysfs: the shared instance writes 1 for on and 0 for
 * off to its brightness file, and logs each call.
 */
package com.rscja.team.qcom.led;

import com.rscja.scanner.led.ScanLed;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.FileUtility;

import java.io.File;

public class Gpio44LedScanLed  extends ScanLed {
  private static volatile Gpio44LedScanLed instance;
  final String brightnessPath = "/sys/class/leds/gpio44-led/brightness";
  private File brightnessFile = new File(brightnessPath);

  private Gpio44LedScanLed() {
  }

  public static Gpio44LedScanLed getInstance() {
    if (instance == null) {
      synchronized (Gpio44LedScanLed.class) {
        if (instance == null) {
          instance = new Gpio44LedScanLed();
        }
      }
    }
    return instance;
  }

  private void setBrightness(boolean enabled) {
    // This LED is written 1 rather than 255; in the sysfs LED class, 0 means off and a non-zero
    // value means on.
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
