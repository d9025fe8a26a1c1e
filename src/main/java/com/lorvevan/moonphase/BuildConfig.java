package com.lorvevan.moonphase;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
