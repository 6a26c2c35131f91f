/*
 * Holds a public, mutable list of event strings that stays null until something assigns it.
 */
package com.ixtevio.kwiltkit.domain;

import java.util.List;

public class Event
{
    public List<String> events;
}
