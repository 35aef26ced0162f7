package com.selbetia.pos.sunmisecondscreen;

public final class R {

    private R() {
    }
}
