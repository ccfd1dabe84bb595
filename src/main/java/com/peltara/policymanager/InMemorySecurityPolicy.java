package com.peltara.policymanager;

import com.peltara.definition.v3.SignatureTable;
import com.peltara.detection.PatternTable;
import com.peltara.scan.SecurityPolicy;

import com.peltara.security.threatnet.policy.v3.ExtendedHeuristicRules;
import com.peltara.security.threatnet.policy.v3.VpnExclusions;
import com.peltara.security.threatnet.policy.v3.rootdetection.FirmwareDetectionRules;

import java.util.ArrayList;
import java.util.List;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

/**
 * A security policy parsed from a policy file: its heuristic tables, file types and timestamp.
 */
public class InMemorySecurityPolicy implements SecurityPolicy {
    private long timestamp;
    private MimeTypes tikaDetector = MimeTypes.getDefaultMimeTypes();
    private final List<MediaType> scannableTypes = new ArrayList<>();
    private final List<MediaType> isoMediaScannableTypes = new ArrayList<>();
    private final List<FirmwareDetectionRules.FirmwareDetectionRule> firmwareDetectionRules = new ArrayList<>();
    private final List<ExtendedHeuristicRules.ExtendedHeuristicRule> extendedFirmwareDetectionRules = new ArrayList<>();
    private final List<VpnExclusions.VpnExclusion> privateIpVpnExclusions = new ArrayList<>();
    private final List<VpnExclusions.VpnExclusion> nonPrivateIpVpnExclusions = new ArrayList<>();
    private int heuristicCount;
    private SignatureTable knownFilesSignatureTable;
    private SignatureTable knownPackagesSignatureTable;
    private SignatureTable knownSignersSignatureTable;
    private PatternTable knownPatterns = new PatternTable();
    private PatternTable smsContentPatterns;

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public MimeTypes getTikaDetector() {
        return tikaDetector;
    }

    public void setTikaDetector(MimeTypes tikaDetector) {
        this.tikaDetector = tikaDetector;
    }

    public List<MediaType> getScannableTypes() {
        return scannableTypes;
    }

    public List<FirmwareDetectionRules.FirmwareDetectionRule> getFirmwareDetectionRules() {
        return firmwareDetectionRules;
    }

    public List<ExtendedHeuristicRules.ExtendedHeuristicRule> getExtendedFirmwareDetectionRules() {
        return extendedFirmwareDetectionRules;
    }

    public List<VpnExclusions.VpnExclusion> getPrivateIpVpnExclusions() {
        return privateIpVpnExclusions;
    }

    public List<VpnExclusions.VpnExclusion> getNonPrivateIpVpnExclusions() {
        return nonPrivateIpVpnExclusions;
    }

    public List<MediaType> getIsoMediaScannableTypes() {
        return isoMediaScannableTypes;
    }

    public int getHeuristicCount() {
        return heuristicCount;
    }

    public void setHeuristicCount(int heuristicCount) {
        this.heuristicCount = heuristicCount;
    }

    public SignatureTable getKnownFilesSignatureTable() {
        return knownFilesSignatureTable;
    }

    public void setKnownFilesSignatureTable(SignatureTable table) {
        knownFilesSignatureTable = table;
    }

    public SignatureTable getKnownPackagesSignatureTable() {
        return knownPackagesSignatureTable;
    }

    public void setKnownPackagesSignatureTable(SignatureTable table) {
        knownPackagesSignatureTable = table;
    }

    public SignatureTable getKnownSignersSignatureTable() {
        return knownSignersSignatureTable;
    }

    public void setKnownSignersSignatureTable(SignatureTable table) {
        knownSignersSignatureTable = table;
    }

    public PatternTable getKnownPatterns() {
        return knownPatterns;
    }

    public void setKnownPatterns(PatternTable knownPatterns) {
        this.knownPatterns = knownPatterns;
    }

    public PatternTable getSmsContentPatterns() {
        return smsContentPatterns;
    }

    public void setSmsContentPatterns(PatternTable smsContentPatterns) {
        this.smsContentPatterns = smsContentPatterns;
    }
}
