/*
 * Switches the gpio86-led scanner LED by writing 1 (on) or 0 (off) to its sysfs brightness file,
 * through one instance shared by all getInstance() callers.
 */
package com.rscja.team.qcom.led;

import com.rscja.scanner.led.ScanLed;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.FileUtility;

import java.io.File;

public class Gpio86LedScanLed extends ScanLed {
  private static volatile Gpio86LedScanLed instance;
  final String brightnessPath = "/sys/class/leds/gpio86-led/brightness";
  private File brightnessFile = new File(brightnessPath);

  private Gpio86LedScanLed() {
  }

  public static Gpio86LedScanLed getInstance() {
    // The first check runs without the lock, so once the instance exists, calls skip locking; only
    // calls that still see null take the class lock.
    if (instance == null) {
      synchronized (Gpio86LedScanLed.class) {
        if (instance == null) {
          instance = new Gpio86LedScanLed();
        }
      }
    }
    return instance;
  }

  private void setBrightness(boolean enabled) {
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
