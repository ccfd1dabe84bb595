package com.peltara.newsroom.investigation.apk;

import java.util.Collection;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * What the package declares: name, version and signer chains.
 */
public class ParsedMetadata {
    public final String packageName;
    public final int versionCode;
    public final String versionName;
    public final SignerChain[] signerChains;

    public ParsedMetadata(String packageName, int versionCode, String versionName, Collection<SignerChain> signerChains) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.signerChains = signerChains.toArray(new SignerChain[0]);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
