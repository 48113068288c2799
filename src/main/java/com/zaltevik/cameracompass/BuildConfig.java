package com.zaltevik.cameracompass;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
