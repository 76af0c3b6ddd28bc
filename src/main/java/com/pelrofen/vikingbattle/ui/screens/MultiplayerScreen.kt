package com.pelrofen.vikingbattle.ui.screens

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerTransportKind
import com.pelrofen.vikingbattle.ui.multiplayer.MultiplayerViewModel

private val TurnPulsePattern = longArrayOf(0, 80, 140, 60, 900)

private val TurnPulseAmplitudes = intArrayOf(0, 90, 0, 55, 0)

@Composable
fun MultiplayerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    // The factory gets the Application so the model never holds the Activity context.
    val model: MultiplayerViewModel = viewModel(factory = MultiplayerViewModel.factory(application))
    val state by model.state.collectAsStateWithLifecycle()

    // Bluetooth runtime permissions only exist from Android 12 (API 31) on.
    val bluetoothRuntimePermissions = remember {
        if (Build.VERSION.SDK_INT >= 31) {
            arrayOf("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")
        } else {
            emptyArray()
        }
    }

    // Checked once per composition. Below API 31 the array is empty, so all() is true and
    // Bluetooth counts as ready without any prompt.
    var bluetoothPermissionsReady by remember {
        mutableStateOf(bluetoothRuntimePermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        })
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        bluetoothPermissionsReady = bluetoothRuntimePermissions.all { permission ->
            results[permission] == true
        }
        if (bluetoothPermissionsReady) {
            model.refreshBluetoothPeers()
        }
    }

    // Keyed on both values, so peers are refreshed again whenever the transport switches to
    // Bluetooth or permission is granted while Bluetooth is already selected.
    LaunchedEffect(state.transport, bluetoothPermissionsReady) {
        if (state.transport == MultiplayerTransportKind.BLUETOOTH && bluetoothPermissionsReady) {
            model.refreshBluetoothPeers()
        }
    }

    OceanBackdrop(modifier = Modifier.fillMaxSize()) {
        MultiplayerScreenContent(
            onBack = onBack,
            model = model,
            permissionLauncher = permissionLauncher,
            bluetoothRuntimePermissions = bluetoothRuntimePermissions,
            state = state,
            bluetoothPermissionsReady = bluetoothPermissionsReady,
        )
    }
}
