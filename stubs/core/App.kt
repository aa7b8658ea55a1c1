// Stand-in for the landscape host's application object and its shared resources.
package core

import rs.lib.mp.pixi.TextureAtlas

class App private constructor() {
    private val resources = AppResources()

    fun getResources(): AppResources {
        return resources
    }

    companion object {
        private val instance = App()

        fun getInstance(): App {
            return instance
        }
    }
}

class AppResources internal constructor() {
    private val landscapeResources = LandscapeResources()

    fun getLandscapeResources(): LandscapeResources {
        return landscapeResources
    }
}

class LandscapeResources internal constructor() {
    private val waterAtlas = TextureAtlas("water")

    fun getWaterAtlas(): TextureAtlas {
        return waterAtlas
    }
}
