package com.peltara.safebrowsingcore;

public interface StatisticsSink<T> {
    void notifyUpdate(T update);
}
