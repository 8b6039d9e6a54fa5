package com.slidingmenu.lib;

/**
 * Holds the same permission strings as com.quatetec.Manifest, so both packages resolve identical
 * names.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.quatetec.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.quatetec.permission.MAPS_RECEIVE";
  }
}
