/*
 * Stand-in for the phone maker's device control API, which only its own phones carry. The phone
 * here has no vibrator or lights: each call prints one line, so a run shows what the game asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  public static void startVibra(int freq, long duration) {
    System.out.println("DeviceControl: vibrate at " + freq + "% for " + duration + " ms");
  }

  public static void flashLights(long duration) {
    System.out.println("DeviceControl: flash lights for " + duration + " ms");
  }
}
