// Stands in for Koin 1.x (org.koin.android.viewmodel.ext.android), which no registry here serves.
package org.koin.android.viewmodel.ext.android

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import kotlin.reflect.KClass

/** The owner whose ViewModelStore keeps the view model. */
typealias ViewModelStoreOwnerDefinition = () -> ViewModelStoreOwner

/** A view model of type T kept in this owner's ViewModelStore, built by the module's definition of T. */
inline fun <reified T : ViewModel> LifecycleOwner.viewModel(
        key: String? = null, name: String? = null,
        noinline parameters: ParameterDefinition = emptyParameterDefinition()): Lazy<T> =
        viewModelByClass(T::class, key, name, null, parameters)

/** A view model of type T kept in the activity's ViewModelStore, so the activity and its fragments share it. */
inline fun <reified T : ViewModel> Fragment.sharedViewModel(
        name: String? = null,
        noinline from: ViewModelStoreOwnerDefinition = { activity as ViewModelStoreOwner },
        noinline parameters: ParameterDefinition = emptyParameterDefinition()): Lazy<T> =
        viewModelByClass(T::class, null, name, from, parameters)

/** A view model of [clazz] kept in the store of [from] (default: this owner), under [key] if given. */
fun <T : ViewModel> LifecycleOwner.viewModelByClass(
        clazz: KClass<T>, key: String? = null, name: String? = null,
        from: ViewModelStoreOwnerDefinition? = null,
        parameters: ParameterDefinition = emptyParameterDefinition()): Lazy<T> = lazy {
    val owner = from?.invoke() ?: this as ViewModelStoreOwner
    val provider = ViewModelProvider(owner.viewModelStore, object : ViewModelProvider.Factory {
        override fun <V : ViewModel> create(modelClass: Class<V>): V =
                KoinContext.get().instanceRegistry.resolve(InstanceRequest(name ?: "", clazz, null, parameters))
    })
    if (key != null) provider.get(key, clazz.java) else provider.get(clazz.java)
}
