/*
 * Runs MultiplayerScreen under Robolectric and checks it both through its UI and through the
 * MultiplayerViewModel it keeps in the activity's store. The first test fills in setup, switches
 * to Bluetooth, answers the permission request by hand and expects a shadow-bonded device to be
 * listed. The second hosts a Wi-Fi game on screen while a second, separately stored view model
 * joins as guest; ShadowInProcessNsdManager lets it find the host over loopback. Clearing the
 * guest's store must then bring up the error screen, whose button returns to setup.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.vikingbattle.VikingBattleApplication
import com.pelrofen.vikingbattle.multiplayer.ShadowInProcessNsdManager
import com.pelrofen.vikingbattle.ui.screens.MultiplayerScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/** MultiplayerScreen as the navigation graph shows it: setup, permission request, battle, error. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowInProcessNsdManager::class], qualifiers = "w480dp-h1800dp")
class MultiplayerScreenTest {
    /**
     * Not a rule of its own: it runs only inside chain, so the activity is registered before it
     * starts.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** The manifest has no test host activity, so ComponentActivity is registered before the rule starts it. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addActivityIfNotPresent(ComponentName(RuntimeEnvironment.getApplication(), ComponentActivity::class.java))
        // Registration happens when the rule is applied; the wrapped rule starts the activity only
        // when the returned statement is evaluated.
        base
    }.around(rule)
    private val app = ApplicationProvider.getApplicationContext<VikingBattleApplication>()

    /**
     * Default factory and key: this finds the model the screen stored in the activity's store, and
     * would build a new one only if none were there.
     */
    private fun screenModel() = ViewModelProvider(rule.activity)[MultiplayerViewModel::class.java]

    /**
     * Fails with a timeout after 10 s if no node with the text ever appears.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun setupTakesNameCountAndTransportAndAsksForBluetooth() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Драккар")
        // The bonded set is read once Bluetooth access is granted; the check after the grant
        // expects this device's name.
        shadowOf(adapter).setBondedDevices(setOf(device))
        rule.setContent { MultiplayerScreen(onBack = {}) }

        rule.onNodeWithText("Имя игрока").performTextInput("Бьорн")
        rule.onNodeWithText("2").performClick()
        assertEquals("Бьорн", screenModel().state.value.playerName)
        assertEquals(3, screenModel().state.value.totalPlayers)

        rule.onNodeWithText("BLUETOOTH").performClick()
        rule.onNodeWithText("РАЗРЕШИТЬ BLUETOOTH").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Both permissions, in this order, must come in a single request.
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*permissions)
        // Robolectric records the request but never answers it, so the grant is made on the shadow
        // app and the result delivered by hand.
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        rule.onNodeWithText("Драккар").assertExists()
        rule.onNodeWithText("СОЗДАТЬ BLUETOOTH-ИГРУ").assertExists()
    }

    @Test
    fun hostedWifiMatchShowsTheBattleThenTheErrorAndItsRetry() {
        rule.setContent { MultiplayerScreen(onBack = {}) }
        val guestStore = ViewModelStore()
        // Separate store and explicit factory: the guest is a second model, not the screen's.
        // Clearing this store later ends it mid-match.
        val guest = ViewModelProvider(guestStore, MultiplayerViewModel.factory(app))[MultiplayerViewModel::class.java]

        rule.onNodeWithText("СОЗДАТЬ WI-FI ИГРУ").performClick()
        rule.onNodeWithText("ОТМЕНИТЬ").assertExists()
        guest.startWifiDiscovery()
        rule.waitUntil(10_000) { guest.state.value.wifiGames.isNotEmpty() }
        // single() fails unless discovery found exactly one game, the one the screen just hosted.
        guest.joinWifi(guest.state.value.wifiGames.single())

        // Joining runs asynchronously over loopback sockets, so the battle screen is awaited
        // rather than asserted at once.
        waitForText("ЦЕЛЬ АТАКИ")
        rule.onNodeWithText("Ваш ход").assertExists()
        rule.onNodeWithContentDescription("Флот Игрок 2").assertExists()
        rule.onNodeWithText("МОЙ ФЛОТ").performClick()
        rule.onNodeWithContentDescription("Мой флот").assertExists()

        // The guest leaves mid-match: the error screen, whose retry goes back to setup.
        guestStore.clear()
        waitForText("В НАСТРОЙКИ")
        rule.onNodeWithText("Игрок 2 отключился.").assertExists()
        rule.onNodeWithText("В НАСТРОЙКИ").performClick()
        rule.onNodeWithText("Имя игрока").assertExists()
    }
}
