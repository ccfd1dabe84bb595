/*
 * Function object that, when invoked, cancels any pending task filed under a fixed ID through the
 * session manager's task scheduler.
 */
package com.peltara.securednssessioncore.internal

internal class SessionManagerCancelTask(private val sessionManager: SessionManager) :
    () -> Unit {
    override fun invoke() {
        sessionManager.taskSchedulerAccessor.get()
            .safelyCancelPending("SessionManager.TASK_ID")
    }
}
