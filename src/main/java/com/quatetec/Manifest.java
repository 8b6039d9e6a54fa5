package com.quatetec;

/**
 * Permission names scoped to the com.quatetec package, held as string constants.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.quatetec.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.quatetec.permission.MAPS_RECEIVE";
  }
}
