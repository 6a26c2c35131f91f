package com.ixtevio.kwiltkit.lifecycle;

public enum LifecycleEvent {

    /**
     * The lifecycle is initialized, but the application has not yet been created.
     */
    Initialize,
    /**
     * The class is finalized and about to be destroyed.
     */
    Finalize,
    /**
     * The application is created, but no user interface is yet visible.
     */
    Create,
    /**
     * The user interface is about to be visible, but may not be active/running/in focus.
     */
    Start,
    /**
     * The user interface is visible and active/running/in focus
     */
    Resume,
    /**
     * The application is no longer in focus, possibly going to the background or being
     * stopped/destroyed, but may also resume.
     */
    Pause,
    /**
     * The application is no longer visible to the user.
     */
    Stop,
    /**
     * The application is about to be destroyed.
     */
    Destroy,
    /**
     * The account is logged in.
     */
    Login,
    /**
     * The account session has expired.
     */
    SessionExpiry,
    /**
     * The application lifecycle is logged out.
     */
    Logout,
    /**
     * These values have no case in onLifecycleEvent. Passed to lifecycleEvent, they are queued and
     * only forwarded to listeners.
     */
    FailedNoAccount,
    Failed,
    Complete,
    CompleteLoadSoure
}
