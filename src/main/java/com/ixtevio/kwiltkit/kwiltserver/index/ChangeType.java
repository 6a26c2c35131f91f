/*
 * Marks a parsed change as setting an item or removing it.
 */
package com.ixtevio.kwiltkit.kwiltserver.index;

public enum ChangeType {

    ChangeSet,
    ChangeUnset
}
