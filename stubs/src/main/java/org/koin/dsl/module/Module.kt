// Stands in for Koin 1.x (org.koin.dsl.module and the module DSL), which no registry here serves.
package org.koin.dsl.module

import org.koin.core.KoinContext
import org.koin.core.instance.BeanDefinition
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition

/** A set of definitions, registered by startKoin. */
class Module(val definitions: List<BeanDefinition<*>>)

/** Receiver of `module { }`: declares factories and singles, keyed by the type the lambda returns. */
class ModuleDefinition {
    val definitions = ArrayList<BeanDefinition<*>>()

    inline fun <reified T : Any> factory(noinline definition: ParameterList.() -> T) {
        definitions += BeanDefinition(T::class, false, definition)
    }

    inline fun <reified T : Any> single(noinline definition: ParameterList.() -> T) {
        definitions += BeanDefinition(T::class, true, definition)
    }

    /** Resolves a dependency by type when the enclosing definition builds its instance. */
    inline fun <reified T : Any> get(noinline parameters: ParameterDefinition = emptyParameterDefinition()): T =
            KoinContext.get().instanceRegistry.resolve(InstanceRequest("", T::class, null, parameters))
}

/** Builds a module from its definitions. */
fun module(definition: ModuleDefinition.() -> Unit): Module =
        Module(ModuleDefinition().apply(definition).definitions)
