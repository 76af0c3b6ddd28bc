/*
 * Plays the game's sound effects through one shared SoundPool and runs two MediaPlayers, one for
 * the looping battle track and one for the victory tune. Every effect is loaded when the object is
 * built. The menu click is synthesized into a WAV file in the cache, and the splash asset is
 * copied there first, because SoundPool loads from a path or a resource. soundEnabled gates every
 * play call and pauses or resumes the players when it is toggled. battleMusicActive tracks whether
 * battle music is wanted. release() frees everything and should be the last call.
 */
package com.pelrofen.vikingbattle.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import androidx.compose.runtime.staticCompositionLocalOf
import com.pelrofen.vikingbattle.R
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

class GameSoundManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * With at most 8 concurrent streams, SoundPool stops a lower-priority stream to make room,
     * which is why gunfire plays at priority 2 and everything else at 1.
     */
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()

    var soundEnabled: Boolean = true
        set(value) {
            field = value
            if (!value) {
                battleMusicPlayer?.let { player ->
                    if (player.isPlaying) {
                        player.pause()
                    }
                }
                victoryPlayer?.let { player ->
                    runCatching {
                        if (player.isPlaying) {
                            player.pause()
                        }
                    }
                }
            } else if (battleMusicActive) {
                battleMusicPlayer?.let { player ->
                    if (!player.isPlaying) {
                        player.start()
                    }
                }
            }
        }
    /**
     * Checked only by playDamageSection and playShipDestroyed, on top of soundEnabled.
     */
    var hitSoundsEnabled: Boolean = true

    /**
     * SoundPool.load is asynchronous, so a play call made before a sample finishes loading
     * produces no sound.
     */
    private val clickSoundId = soundPool.load(createClickSoundFile().absolutePath, 1)
    private val dragonSoundId = soundPool.load(appContext, R.raw.dragon_attack, 1)
    private val echoSoundId = soundPool.load(appContext, R.raw.echo_location, 1)
    private val explosionSoundId = soundPool.load(appContext, R.raw.explosion, 1)
    private val gameOverSoundId = soundPool.load(appContext, R.raw.game_over, 1)
    private val gunFireSoundId = soundPool.load(appContext, R.raw.gun_fire, 1)
    private val hooraySoundId = soundPool.load(appContext, R.raw.hooray, 1)
    private val shieldSoundId = soundPool.load(appContext, R.raw.shield, 1)
    private val tridentSoundId = soundPool.load(appContext, R.raw.trident, 1)
    private val odinSoundId = soundPool.load(appContext, R.raw.odin, 1)
    private val startGameSoundId = soundPool.load(appContext, R.raw.start_game, 1)
    private var battleMusicPlayer: MediaPlayer? = null
    private var victoryPlayer: MediaPlayer? = null
    /**
     * Stays true after pauseBattleMusic and is cleared only by stopBattleMusic, so the setter and
     * resumeBattleMusic know whether music should come back.
     */
    private var battleMusicActive = false

    /**
     * Holds seven variants so repeated hits don't sound identical. The list must stay non-empty
     * because random() throws on an empty list.
     */
    private val damageSectionSoundIds = listOf(
        R.raw.damage_section_1,
        R.raw.damage_section_2,
        R.raw.damage_section_3,
        R.raw.damage_section_4,
        R.raw.damage_section_5,
        R.raw.damage_section_6,
        R.raw.damage_section_7,
    ).map { resId -> soundPool.load(appContext, resId, 1) }

    private val shipDestroyedSoundIds = listOf(
        R.raw.ship_destroyed_1,
        R.raw.ship_destroyed_2,
        R.raw.ship_destroyed_3,
        R.raw.ship_destroyed_4,
    ).map { resId -> soundPool.load(appContext, resId, 1) }

    private val bombSplashSoundId = soundPool.load(
        prepareAssetSound("sounds/water_splash_missing_bomb.mp3", "bomb_splash_v1.mp3").absolutePath,
        1,
    )

    /** Id потока последнего выстрела: перед новым выстрелом предыдущий останавливается. */
    private var gunStreamId = 0

    fun playMenuClick() {
        play(clickSoundId, volume = 0.3f)
    }

    fun playPlayerShot() {
        playGunShot(volume = 0.48f)
    }

    fun playEnemyShot() {
        playGunShot(volume = 0.28f)
    }

    fun playExplosion() {
        play(explosionSoundId, volume = 0.68f)
    }

    fun playHooray() {
        play(hooraySoundId, volume = 0.62f)
    }

    fun playShield() {
        play(shieldSoundId, volume = 0.62f)
    }

    fun playTrident() {
        play(tridentSoundId, volume = 0.62f)
    }

    fun playOdinHorn() {
        play(odinSoundId, volume = 0.62f)
    }

    fun playDamageSection() {
        if (!hitSoundsEnabled) return
        play(damageSectionSoundIds.random(), volume = 0.62f)
    }

    fun playShipDestroyed() {
        if (!hitSoundsEnabled) return
        play(shipDestroyedSoundIds.random(), volume = 0.66f)
    }

    fun playDragonAttack() {
        play(dragonSoundId, volume = 0.66f)
    }

    fun playBombSplash() {
        play(bombSplashSoundId, volume = 0.58f)
    }

    fun playEchoLocation() {
        play(echoSoundId, volume = 0.45f)
    }

    fun playStartGame() {
        play(startGameSoundId, volume = 0.55f)
    }

    fun playGameOver() {
        play(gameOverSoundId, volume = 0.62f)
    }

    fun playVictory() {
        // The victory tune gets a fresh MediaPlayer on each call, and any previous one is stopped
        // and released first.
        if (!soundEnabled) return
        stopVictory()
        val file = prepareAssetSound("sounds/winner.mp3", "winner_v1.mp3")
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            player.setDataSource(file.absolutePath)
            player.setVolume(0.85f, 0.85f)
            player.setOnCompletionListener { p ->
                p.release()
                // The identity check keeps a finishing older player from clearing the reference to
                // a newer one.
                if (victoryPlayer === p) {
                    victoryPlayer = null
                }
            }
            // prepare() is synchronous, so decoding blocks the calling thread.
            player.prepare()
            player.start()
            victoryPlayer = player
        } catch (e: Throwable) {
            runCatching { player.release() }
            victoryPlayer = null
        }
    }

    fun startBattleMusic() {
        battleMusicActive = true
        // An existing player is reused. MediaPlayer.create returns null on failure, leaving
        // battleMusicActive set but with nothing to play.
        val player = battleMusicPlayer ?: MediaPlayer.create(appContext, R.raw.game_back_track_ocean_wives)?.apply {
            isLooping = true
            setVolume(0.30f, 0.30f)
        }.also { battleMusicPlayer = it }

        // When sound is off, the player is still created but not started; enabling sound later
        // starts it through the setter.
        if (soundEnabled && player != null && !player.isPlaying) {
            player.start()
        }
    }

    fun pauseBattleMusic() {
        battleMusicPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
            }
        }
    }

    fun resumeBattleMusic() {
        if (!battleMusicActive || !soundEnabled) return
        val player = battleMusicPlayer ?: return
        if (!player.isPlaying) {
            player.start()
        }
    }

    fun stopBattleMusic() {
        battleMusicActive = false
        // The player is released and dropped, so the next startBattleMusic builds a new one and
        // the track starts from the beginning.
        battleMusicPlayer?.release()
        battleMusicPlayer = null
    }

    fun release() {
        // The MediaPlayers are freed before the pool. The instance must not be used after this
        // call.
        stopBattleMusic()
        stopVictory()
        soundPool.release()
    }

    private fun stopVictory() {
        victoryPlayer?.let { player ->
            runCatching {
                if (player.isPlaying) {
                    player.stop()
                }
            }
            runCatching { player.release() }
        }
        victoryPlayer = null
    }

    private fun playGunShot(volume: Float) {
        if (!soundEnabled) return
        // Stopping the previous shot keeps rapid fire from stacking gunfire streams. Zero means no
        // shot has been recorded.
        if (gunStreamId != 0) soundPool.stop(gunStreamId)
        gunStreamId = soundPool.play(gunFireSoundId, volume, volume, 2, 0, 1.0f)
    }

    private fun play(soundId: Int, volume: Float) {
        if (!soundEnabled) return
        soundPool.play(soundId, volume, volume, 1, 0, 1.0f)
    }

    /** Короткий «тик» по меню, PCM 16-bit mono 44.1 kHz. */
    private fun createClickSoundFile(): File {
        val file = File(appContext.cacheDir, "menu_click_v1.wav")
        // 44 bytes is the size of the WAV header, so a file holding only a header is regenerated.
        if (file.exists() && file.length() > 44L) return file

        val sampleRate = 44_100
        val durationSeconds = 0.055f
        // 44100 × 0.055 = 2425.5, truncated to 2425 samples, giving 4850 bytes of 16-bit mono
        // data.
        val sampleCount = (sampleRate * durationSeconds).toInt()
        val pcm = ByteArray(sampleCount * 2)
        repeat(sampleCount) { index ->
            val t = index / sampleRate.toDouble()
            // The attack ramps linearly to 1 over 2.5 ms (about 110 samples). exp(-88t) falls to
            // about 0.008 by the last sample, so the tick fades out.
            val attack = minOf(1.0, t / 0.0025)
            val decay = exp(-t * 88.0)
            val envelope = attack * decay
            val ph1 = sin(2.0 * PI * 1500.0 * t)
            val ph2 = sin(2.0 * PI * 920.0 * t)
            val click = sin(2.0 * PI * 2900.0 * t)
            val mix = 0.58 * ph1 + 0.28 * ph2 + 0.10 * click
            // The mix weights sum to 0.96, so the peak is at most 0.96 × 0.62 ≈ 0.595 of full
            // scale and coerceIn never clips.
            val shaped = mix * envelope * 0.62
            val sample = (shaped * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            val offset = index * 2
            // Samples are written low byte first, as little-endian WAV PCM requires.
            pcm[offset] = (sample and 0xff).toByte()
            pcm[offset + 1] = ((sample ushr 8) and 0xff).toByte()
        }

        DataOutputStream(BufferedOutputStream(FileOutputStream(file))).use { out ->
            val dataSize = pcm.size
            // byteRate is sampleRate × 1 channel × 2 bytes per sample.
            val byteRate = sampleRate * 2
            out.apply {
                writeAscii("RIFF")
                // The RIFF size counts every byte after this field: 36 header bytes plus the data,
                // so 4886 for 4850 bytes of data.
                writeIntLe(36 + dataSize)
                writeAscii("WAVE")
                writeAscii("fmt ")
                // This writes a 16-byte fmt chunk: format 1 (PCM), 1 channel, the rates, a block
                // align of 2 and 16 bits per sample.
                writeIntLe(16)
                writeShortLe(1)
                writeShortLe(1)
                writeIntLe(sampleRate)
                writeIntLe(byteRate)
                writeShortLe(2)
                writeShortLe(16)
                writeAscii("data")
                writeIntLe(dataSize)
                write(pcm)
            }
        }
        return file
    }

    private fun prepareAssetSound(assetPath: String, fileName: String): File {
        val file = File(appContext.cacheDir, fileName)
        // The asset is copied only when the cached file is missing or empty, so later calls just
        // return the path.
        if (!file.exists() || file.length() <= 0L) {
            appContext.assets.open(assetPath).use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
        }
        return file
    }

    private fun DataOutputStream.writeAscii(text: String) {
        write(text.toByteArray(Charsets.US_ASCII))
    }

    /**
     * DataOutputStream.writeInt writes big-endian, so these helpers emit bytes by hand in the
     * little-endian order WAV needs.
     */
    private fun DataOutputStream.writeIntLe(value: Int) {
        write(value and 0xff)
        write((value ushr 8) and 0xff)
        write((value ushr 16) and 0xff)
        write((value ushr 24) and 0xff)
    }

    private fun DataOutputStream.writeShortLe(value: Int) {
        write(value and 0xff)
        write((value ushr 8) and 0xff)
    }
}

/**
 * The default is null, so composables reading this local must handle the case where no manager is
 * provided.
 */
val LocalGameSounds = staticCompositionLocalOf<GameSoundManager?> { null }
