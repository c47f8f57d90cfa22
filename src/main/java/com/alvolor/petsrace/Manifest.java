/*
 * Declares the app's custom permission name as a string constant.
 */
package com.alvolor.petsrace;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.alvolor.petsrace.permission.C2D_MESSAGE";
  }
}
