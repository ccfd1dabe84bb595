package com.peltara.utils;

public interface MatchListener {
    void matched(Pattern pattern, int offset);
}
