/*
 * Stand-in for the phone maker's sound API: the game only probes for this type by name, to tell
 * whether the phone has the API.
 */
package com.nokia.mid.sound;

public interface SoundListener {
}
