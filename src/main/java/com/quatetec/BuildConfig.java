package com.quatetec;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
