package com.ericsson.p2psip.tasks;

/**
 * An object that will be asked by worker threads to process tasks.
 *
 */
public interface TaskConsumer {
    /**
     * Executes this task.
     * 
     * @param task The task to be executed.
     */
    public abstract void execute(Task task);
}
