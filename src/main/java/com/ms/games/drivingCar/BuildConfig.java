package com.ms.games.drivingCar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
