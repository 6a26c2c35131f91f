package com.ixtevio.kwiltkit.concurrent;

/**
 * Base class for any operation that needs to be performed in the background.
 *
 * <p>See {@link BaseOperation} for cancellation support.</p>
 *
 */
public abstract class Operation extends BaseOperation implements Runnable {
}
