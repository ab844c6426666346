/*
 * Stand-in for the phone maker's sound API, which only its own phones carry. It plays nothing:
 * each call prints one line, so a run shows the sound that the game asked for.
 */
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;

  public Sound(int freq, long duration) {
    System.out.println("Sound: new, " + freq + " Hz for " + duration + " ms");
  }

  public void init(byte[] data, int type) {
    System.out.println("Sound: init, " + data.length + " bytes of format " + type);
  }

  public void play(int loop) {
    System.out.println("Sound: play, " + loop + " time(s)");
  }
}
