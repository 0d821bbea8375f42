// Stand-in for the controller link's Bluetooth HID client (com.mumumusuc.droidpro), which no registry serves.
package com.mumumusuc.droidpro

object BtHidClient {
    /** Set when the console bonded on the first registration; false at start. */
    var isFirstBoned = false
}
