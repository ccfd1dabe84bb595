package com.peltara.acron.scheduler;

/**
 * Component of the task scheduling library, served by the component root.
 */
public interface AcronComponent {
    TaskSchedulerAccessor taskSchedulerAccessor();

    AcronOptions acronOptions();
}
