package com.peltara.manifestsender;

public interface ManifestSenderComponent {
    ManifestSender manifestSender();
}
