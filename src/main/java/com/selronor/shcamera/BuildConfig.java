package com.selronor.shcamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
