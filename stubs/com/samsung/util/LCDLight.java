// Stand-in for the Samsung phone's backlight (com.samsung.util.LCDLight), a device
// the emulator does not have: keeping the light on does nothing here.
package com.samsung.util;

public class LCDLight {
   public static void on(int time) {
   }
}
