/*
 * Holds a private Koin container that wires the SDK's singletons and resolves them for Kotlin and
 * Java callers. startKoin must run before get, since get reads the lateinit instance and throws if
 * it is unset. updateNetwork swaps only the network module and leaves the main module's singletons
 * alone.
 */
package com.obsalio

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.dsl.koinApplication
import org.koin.dsl.module

internal object ObsalioKoin {
    lateinit var nmKoinInstance: KoinApplication
    /**
     * Declared var so updateNetwork can replace it, and unloading needs the same Module object
     * that was loaded.
     */
    var networkModule: Module = module {
        single { NMNetworkModule.getApiInterface(get(), get()) }
    }

    val mainModule: Module = module {
        single { ObsalioLogger() }
        // Bound to the KeyValueStorage interface, so dependents resolve it by that type rather
        // than by SharedPreferencesStorage.
        single<KeyValueStorage> { SharedPreferencesStorage(get()) }
        single { RequestExecutor(get(), get(), get()) }
        single { SettingsManager( get(),  get(),  get()) }
        single { ImageFetcher(get()) }
        single { DeviceInfoProvider( get(),  get(),  get()) }
        single { NetworkClient( get(),  get(),  get(),  get(),  get()) }
        single { RequestBuilder( get(),  get(),  get()) }
        single{ PushHandler( get(),  get(),  get(), get()) }
        single { SessionManager(get(), get(), get()) }
        single { ObsalioLifeCycleObserver(get()) }
        single { NMLocationManager( get(), get(), get(), get()) }
        single { NMInstallReferrer( get(), get(), get(), get()) }
        single { ActionManager( get(), get(),  get(),  get()) }
        single { EventDispatcher( get(), get(), get(), get(),  get()) }
        single { CarouselDataSource( get(), get(), get(), get()) }
        single { NMCarouselManager( get(), get()) }
        single { NotificationHandler( get(), get(), get(),  get(),get(), get(), get(), get()) }

        single{ ObsalioExecutor( get(), get(), get(),  get(), get(),  get(), get(), get(),get(),  get(), get(),  get())  }

        single { ObsalioCallbacks( get(), get(), get(), get(), get(), get()) }
    }

    @JvmStatic
    fun startKoin( context: Context){
        // koinApplication builds a standalone container that is not registered globally, so
        // lookups must go through this instance; calling again replaces it.
        nmKoinInstance = koinApplication {
            androidContext(context)
            modules(networkModule, mainModule)
        }
    }


    @JvmStatic
    fun updateNetwork() {
        // Returns quietly if startKoin has not run yet, so there is nothing to reload.
        if (!::nmKoinInstance.isInitialized) return
        // Unloading drops the old API interface singleton, so the next lookup builds a fresh one
        // from the new module.
        nmKoinInstance.unloadModules(networkModule)
        networkModule = module {
            single { NMNetworkModule.getApiInterface(get(), get()) }
        }
        nmKoinInstance.run {
            modules(networkModule)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun<T> get(clazz:Class<T>, qualifier: Qualifier? = null, parameters:(()->DefinitionParameters)?=null):T{
        // Converts the Java Class to a KClass for Koin; @JvmOverloads lets Java callers leave out
        // the qualifier and the parameters.
        return nmKoinInstance.koin.get(clazz.kotlin, qualifier, parameters)
    }

}
