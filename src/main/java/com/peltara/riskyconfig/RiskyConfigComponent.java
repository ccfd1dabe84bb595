package com.peltara.riskyconfig;

public interface RiskyConfigComponent {
    RiskyConfigSender riskyConfigSender();
}
