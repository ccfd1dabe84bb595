package com.peltara.rootdetectioncore.internal.selinuxdetection;

/**
 * Status codes returned in the netlink session state machine.
 */
public final class StatusCodes {

  /**
   * Index i holds status i+1, so copyPrefix(7) copies all seven.
   */
  public static final int[] statusCodes = {1, 2, 3, 4, 5, 6, 7};

  /**
   * A size above 7 makes arraycopy throw IndexOutOfBoundsException.
   */
  public static int[] copyPrefix(int size) {
    int[] result = new int[size];
    System.arraycopy(statusCodes, 0, result, 0, size);

    return result;
  }
}
