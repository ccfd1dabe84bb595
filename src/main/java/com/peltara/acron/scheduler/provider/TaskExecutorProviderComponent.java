package com.peltara.acron.scheduler.provider;

/**
 * Component that hands out task executors by class.
 */
public interface TaskExecutorProviderComponent {
    TaskExecutorProvider taskExecutorProvider();
}
