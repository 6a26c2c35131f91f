package com.ixtevio.kwiltkit.domain.events;

/**
 * Empty base class for data events.
 */
public class DataEvent {
}
