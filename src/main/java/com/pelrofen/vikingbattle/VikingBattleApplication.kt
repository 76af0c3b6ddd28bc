/*
 * Holds one AppContainer for the process, built in onCreate and released in onTerminate.
 */
package com.pelrofen.vikingbattle

import android.app.Application

class VikingBattleApplication : Application() {
    /**
     * Reading this before onCreate throws, because the lateinit value is still unset.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    override fun onTerminate() {
        container.soundManager.release()
        super.onTerminate()
    }
}
