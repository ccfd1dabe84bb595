package com.peltara.scan;

public interface EntryChecker {
    boolean check(String entryName, ResourceMetadata metadata);
}
