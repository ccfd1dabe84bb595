package com.peltara.micropushcommandcore;

public interface MicropushCommandComponent {
    MicropushMessageHandler messageHandler();
}
