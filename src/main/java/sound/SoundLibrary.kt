package sound

import rs.lib.mp.pixi.Ticker

/**
 * The sounds of a landscape, by file path. A name without a folder is a village sound and a name
 * without an extension an ogg file: "clap3" is "village/clap3.ogg", "core/cat-01" is
 * "core/cat-01.ogg".
 */
class SoundLibrary(private val ticker: Ticker) {
    fun load(name: String): SoundEffect = SoundEffect(resolve(name), ticker)

    /**
     * Plays [name] once at [volume].
     */
    fun play(name: String, volume: Float = 1f): SoundEffect {
        val sound = load(name)
        sound.setVolume(volume)
        sound.play()
        return sound
    }

    companion object {
        fun resolve(name: String): String {
            val withFolder = if (name.contains('/')) name else "village/$name"
            val file = withFolder.substringAfterLast('/')
            return if (file.contains('.')) withFolder else "$withFolder.ogg"
        }
    }
}
