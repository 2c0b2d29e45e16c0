package com.welvotra.games.basegameutils;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
