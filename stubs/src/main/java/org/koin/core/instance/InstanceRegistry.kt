// Stands in for Koin 1.x (org.koin.core.instance), which no registry here serves.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

/** One request for an instance: its type (the name and scope are carried but every definition is unnamed and in the root). */
data class InstanceRequest(
        val name: String = "",
        val clazz: KClass<*>,
        val scope: Scope? = null,
        val parameters: ParameterDefinition)

/** A factory (a new instance on each request) or a single (built on first request, then shared) of type [clazz]. */
class BeanDefinition<T : Any>(val clazz: KClass<T>, val single: Boolean, val definition: ParameterList.() -> T) {
    private var instance: T? = null

    @Synchronized
    fun get(parameters: ParameterDefinition): T {
        if (!single) return definition(parameters())
        return instance ?: definition(parameters()).also { instance = it }
    }
}

/** Holds the definitions of the started modules and resolves requests by type. */
class InstanceRegistry {
    private val definitions = ArrayList<BeanDefinition<*>>()

    fun add(definitions: List<BeanDefinition<*>>) {
        this.definitions += definitions
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> resolve(request: InstanceRequest): T {
        val bean = definitions.lastOrNull { it.clazz == request.clazz }
                ?: throw IllegalStateException("No definition found for ${request.clazz}")
        return bean.get(request.parameters) as T
    }
}
