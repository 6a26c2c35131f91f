/*
 * Hands out one shared event bus: post pushes any object to whoever currently subscribes through
 * toObserverable, and events posted while nobody subscribes are dropped rather than kept for later
 * subscribers.
 */
package com.ixtevio.kwiltkit.domain.events;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * RxBus for posting and subscribing to local events.
 */
public class RxBus {
    private static RxBus INSTANCE = new RxBus();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    private final Subject<Object, Object> busSubject;

    private RxBus() {
        // Wrapping the publish subject serializes onNext calls, so posts from several threads
        // reach observers one at a time.
        busSubject = new SerializedSubject<Object, Object>(PublishSubject.create());
    }

    public void post(Object event) {
        if (busSubject.hasObservers()) {
            busSubject.onNext(event);
        }
    }

    public Observable<Object> toObserverable() {
        // Buffering lets a slow subscriber receive every event instead of failing when it cannot
        // keep up.
        return busSubject.onBackpressureBuffer();
    }
}
