/*
 * Plays a looping track from the internal asset sound.mp3 while the sound setting is on. play
 * reloads the track only when cooldown is 0, which is true at construction, after stop, and after
 * AppSettings.settingsChanged is seen. It then sets cooldown to 10, so repeated calls do nothing.
 * The track loads on a new thread, and playback is posted to the libGDX app thread.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music

class BackgroundMusic(cc: Context) {
    private val settings = AppSettings.getInstance(cc)
    private var paused = false
    private var music: Music? = null
    private var cooldown = 0
    private var soundEnabled: Boolean = settings.soundPref.enabled

    fun play() {
        // The flag is shared, so clearing it here means only the first instance that calls play
        // picks up a settings change.
        if (AppSettings.settingsChanged){
            soundEnabled = settings.soundPref.enabled
            cooldown = 0
            AppSettings.settingsChanged = false
        }
        if (cooldown == 0){
            music?.dispose()
            if (soundEnabled){
                val mm = Thread{
                    try{
                        music = Gdx.audio.newMusic(Gdx.files.internal("sound.mp3"))
                        Gdx.app.postRunnable{
                            music!!.play()
                            music!!.setLooping(true)
                        }
                    }
                    catch (e: Exception){
                        // If loading fails, sound is also turned off in the saved settings, so
                        // later play calls skip loading.
                        Gdx.app.postRunnable {
                            settings.soundPref.enabled = false
                            soundEnabled = false
                        }
                    }
                }
                mm.start()
                cooldown = 10
            }
            else{
                cooldown = 10
            }
        }
    }

    fun setPaused(paused: Boolean){
        // Music is paused or resumed only on a real change of state, so repeated calls with the
        // same value do nothing.
        if (paused && !this.paused && soundEnabled){
            music?.pause()
        }
        if (!paused && this.paused && soundEnabled){
            music?.play()
            music?.setLooping(true)
        }
        this.paused = paused
    }

    fun stop(){
        music?.dispose()
        cooldown = 0
    }

}
