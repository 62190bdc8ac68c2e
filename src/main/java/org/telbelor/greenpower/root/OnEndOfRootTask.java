package org.telbelor.greenpower.root;

/**
 * Generic method called at completion of a root task to signal result status
 */
interface OnEndOfRootTask {
    /**
     * Reports whether the root task identified by taskIndex succeeded.
     */
    void onEndOfRootTask(TaskIndex taskIndex, boolean success);
    
    enum TaskIndex {MOVE_TO_SYSTEM, MOVE_BACK, MOVE_MODULE}
}
