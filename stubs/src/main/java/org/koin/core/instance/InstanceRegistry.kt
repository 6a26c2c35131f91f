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
    fun create(parameters: ParameterDefinition): T = definition(parameters())
}

/** Holds the definitions of the started modules and resolves requests by type; singles live as long as this started Koin. */
class InstanceRegistry {
    private val definitions = ArrayList<BeanDefinition<*>>()
    private val singles = HashMap<BeanDefinition<*>, Any>()

    fun add(definitions: List<BeanDefinition<*>>) {
        this.definitions += definitions
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> resolve(request: InstanceRequest): T {
        val bean = definitions.lastOrNull { it.clazz == request.clazz }
                ?: throw IllegalStateException("No definition found for ${request.clazz}")
        if (!bean.single) return bean.create(request.parameters) as T
        return synchronized(singles) { singles[bean] ?: bean.create(request.parameters).also { singles[bean] = it } } as T
    }
}
