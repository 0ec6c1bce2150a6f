package com.tordavik.bombcatcherlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
