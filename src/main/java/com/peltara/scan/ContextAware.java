package com.peltara.scan;

public interface ContextAware<T> {
    T getContext(Class<T> context);

    void setAssertionContext(T context);

    boolean wants(Class<? extends T> context);
}
