// Stands in for Koin 1.x (org.koin.core.parameter), which no registry here serves.
package org.koin.core.parameter

/** The values handed to a definition when it builds an instance. */
class ParameterList(vararg val values: Any?)

/** Supplies the parameters of one request, as Koin 1.x does. */
typealias ParameterDefinition = () -> ParameterList

/** No parameters. */
fun emptyParameterDefinition(): ParameterDefinition = { ParameterList() }
