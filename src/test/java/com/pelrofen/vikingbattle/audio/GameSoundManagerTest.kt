/*
 * Drives GameSoundManager under Robolectric and reaches its private SoundPool and MediaPlayer by
 * reflection, so the tests depend on the field names soundPool and battleMusicPlayer. The shadow
 * pool records which raw resources were played, and clearPlayed empties that record between the
 * phases of a test. One test checks that sound effects obey the sound and hit-sound switches. The
 * other checks that turning sound off pauses the battle music and turning it on resumes it.
 */
package com.pelrofen.vikingbattle.audio

import android.media.MediaPlayer
import android.media.SoundPool
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.vikingbattle.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class GameSoundManagerTest {
    private val sounds = GameSoundManager(ApplicationProvider.getApplicationContext())
    private val pool = shadowOf(field<SoundPool>("soundPool"))
    private val damageSounds = listOf(
        R.raw.damage_section_1, R.raw.damage_section_2, R.raw.damage_section_3, R.raw.damage_section_4,
        R.raw.damage_section_5, R.raw.damage_section_6, R.raw.damage_section_7,
    )

    private fun <T> field(name: String): T = GameSoundManager::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(sounds) as T

    /**
     * Any of the seven damage-section sounds counts, since the test does not fix which one plays.
     */
    private fun damagePlayed() = damageSounds.any { pool.wasResourcePlayed(it) }

    @Test fun effectsFollowTheSoundAndHitSoundSwitches() {
        sounds.playExplosion()
        sounds.playDamageSection()
        assertTrue(pool.wasResourcePlayed(R.raw.explosion))
        assertTrue(damagePlayed())

        pool.clearPlayed()
        sounds.hitSoundsEnabled = false
        sounds.playDamageSection()
        // With hit sounds off the damage sound stays silent while the explosion still plays;
        // playShipDestroyed is called but not asserted.
        sounds.playShipDestroyed()
        sounds.playExplosion()
        assertFalse(damagePlayed())
        assertTrue(pool.wasResourcePlayed(R.raw.explosion))

        pool.clearPlayed()
        sounds.hitSoundsEnabled = true
        sounds.soundEnabled = false
        sounds.playExplosion()
        sounds.playPlayerShot()
        sounds.playDamageSection()
        assertFalse(pool.wasResourcePlayed(R.raw.explosion) || pool.wasResourcePlayed(R.raw.gun_fire) || damagePlayed())
    }

    @Test fun battleMusicPausesWhenSoundIsOffAndResumesWhenOn() {
        // Every media source gets a 60 000 ms duration and no preparation delay, so the player can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        sounds.startBattleMusic()
        val music = field<MediaPlayer>("battleMusicPlayer")
        assertTrue(music.isPlaying)
        sounds.soundEnabled = false
        assertFalse(music.isPlaying)
        sounds.soundEnabled = true
        assertTrue(music.isPlaying)
    }
}
