package com.ixtevio.kwiltkit.concurrent;

/**
 * Base class for {@code Operation} objects.
 *
 */
public class BaseOperation {

    // Indicates whether or not this operation has been cancelled.
    protected boolean cancelled;

    /**
     * Cancel the operation.
     */
    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
    }

    /**
     * Called to stop processing the operation if the operation has been cancelled.
     *
     * @return True if operation has been cancelled.
     */
    protected boolean cancellationPoint() {
        synchronized (this) {
            // onOperationCancelled runs while this lock is held, and again on every check after
            // cancel, so overrides must tolerate repeated calls.
            if (cancelled) {
                onOperationCancelled();
            }
            return cancelled;
        }
    }

    /**
     * Called when an operation is being cancelled.
     */
    public void onOperationCancelled() {
        // do nothing here. sub classes can implement
    }
}
