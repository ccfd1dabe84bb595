package com.peltara.acron.greendao;

/**
 * Entity of table "tasks": a task's id, tag, executor factory and its task info as JSON.
 * Written by hand in the form greenDAO 1.3 generates.
 */
public class TaskInfoModel {
    private Long id;
    private String tag;
    private String factoryClass;
    private String taskInfo;

    public TaskInfoModel() {
    }

    public TaskInfoModel(Long id, String tag, String factoryClass, String taskInfo) {
        this.id = id;
        this.tag = tag;
        this.factoryClass = factoryClass;
        this.taskInfo = taskInfo;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getFactoryClass() { return factoryClass; }
    public void setFactoryClass(String factoryClass) { this.factoryClass = factoryClass; }
    public String getTaskInfo() { return taskInfo; }
    public void setTaskInfo(String taskInfo) { this.taskInfo = taskInfo; }
}
