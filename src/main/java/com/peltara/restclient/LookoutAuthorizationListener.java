package com.peltara.restclient;

public interface LookoutAuthorizationListener {
    void onAuthorizationRevoked();
}
