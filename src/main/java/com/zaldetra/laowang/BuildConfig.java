package com.zaldetra.laowang;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
