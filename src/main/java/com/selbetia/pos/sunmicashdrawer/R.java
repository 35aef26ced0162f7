package com.selbetia.pos.sunmicashdrawer;

/**
 * Resource references for Sunmi Cash Drawer Plugin
 */
public final class R {
    private R() {}
}
