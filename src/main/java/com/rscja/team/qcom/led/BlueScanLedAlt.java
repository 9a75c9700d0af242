/*
 * Turns the blue scanner LED on or off by writing 255 or 0 to its sysfs brightness file, through a
 * single instance created on the first getInstance() call.
 */
package com.rscja.team.qcom.led;

import com.rscja.scanner.led.ScanLed;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.FileUtility;

import java.io.File;

public class BlueScanLedAlt extends ScanLed {
  private static volatile BlueScanLedAlt instance;
  final String brightnessPath = "/sys/class/leds/blue/brightness";
  private File brightnessFile = new File(brightnessPath);

  private BlueScanLedAlt() {
  }

  public static BlueScanLedAlt getInstance() {
    if (instance == null) {
      synchronized (BlueScanLedAlt.class) {
        if (instance == null) {
          instance = new BlueScanLedAlt();
        }
      }
    }
    return instance;
  }

  private void setBrightness(boolean enabled) {
    // No on/off state is kept, so each call writes the value again; calling on() twice simply
    // rewrites 255.
    FileUtility.WriteFile(brightnessFile, enabled ? "255"  : "0", false);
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
