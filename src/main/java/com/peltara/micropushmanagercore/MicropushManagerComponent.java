package com.peltara.micropushmanagercore;

public interface MicropushManagerComponent {
    MicropushTokenManager micropushTokenManager();
}
