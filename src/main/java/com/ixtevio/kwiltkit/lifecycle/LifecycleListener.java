package com.ixtevio.kwiltkit.lifecycle;

/**
 * For each event, every listener gets lifecycleEvent, then lifecycleEventCompleted. Both come
 * after Lifecycle's own handler has run.
 */
public interface LifecycleListener {

    /**
     * A lifecycle event has occurred and about to be handled.
     *
     * @param lifecycleEvent the possible lifecycle event.
     */
    public void lifecycleEvent(LifecycleEvent lifecycleEvent);

    /**
     * A lifecycle event has occurred and been handled.
     *
     * @param lifecycleEvent the occurred lifecycle event.
     */
    public void lifecycleEventCompleted(LifecycleEvent lifecycleEvent);
}
