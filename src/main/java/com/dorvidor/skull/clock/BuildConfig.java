package com.dorvidor.skull.clock;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
