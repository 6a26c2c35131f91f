package com.cyvenix.heif;

public final class R {
    private R() { }


}
