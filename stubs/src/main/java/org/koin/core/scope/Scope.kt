// Stands in for Koin 1.x (org.koin.core.scope), which no registry here serves.
package org.koin.core.scope

/** A Koin scope; named only as a type by the callers, so every definition lives in the root. */
class Scope(val id: String)
