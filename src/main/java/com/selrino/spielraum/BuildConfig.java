package com.selrino.spielraum;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
