/*
 * Single-method callback that signals an exit through onExit, with no arguments or result.
 */
package com.evdelix.studio.torchfalsh.customevent;

public interface DialogExitListener {
    void onExit();
}
