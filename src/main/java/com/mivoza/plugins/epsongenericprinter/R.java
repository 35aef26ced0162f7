package com.mivoza.plugins.epsongenericprinter;

public final class R {

    private R() {
    }
}
