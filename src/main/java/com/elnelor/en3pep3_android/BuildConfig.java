package com.elnelor.en3pep3_android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
