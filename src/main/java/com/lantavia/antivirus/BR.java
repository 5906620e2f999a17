package com.lantavia.antivirus;

/**
 * Data-binding variable ids of the app's layouts (see DataBinderMapperImpl.InnerBrLookup).
 */
public class BR {
  public static final int _all = 0;

  public static final int presenter = 1;

  public static final int scanningViewModel = 2;

  public static final int view = 3;
}
