package com.peltara.safebrowsingcore;

public interface ListenerManager<T> {
    void register(T listener);

    void unregister(T listener);
}
