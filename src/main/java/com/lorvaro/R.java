package com.lorvaro;

public final class R {
  private R() {}
}
