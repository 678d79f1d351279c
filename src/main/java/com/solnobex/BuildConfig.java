package com.solnobex;

public final class BuildConfig
{
  public static final boolean DEBUG = false;
}
