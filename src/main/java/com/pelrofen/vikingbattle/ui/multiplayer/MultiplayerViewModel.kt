/*
 * Runs one local multiplayer sea battle over Wi-Fi or Bluetooth, either as the host that owns the
 * match or as a guest that mirrors it. The host picks a random seed and builds the terrain and its
 * own fleet from it. It then admits peers one by one, sending each an id and the match parameters,
 * and collects their names and fleets. Once every fleet is in, it creates the authoritative
 * MultiplayerBattle, resolves all shots and broadcasts each public state. A guest rebuilds the
 * same terrain and its fleet from the received seed, sends its fleet, forwards its shots and
 * renders the states it is sent. All screen data lives in _state, and closeNetwork tears down
 * every job and connection of the current role.
 */
package com.pelrofen.vikingbattle.ui.multiplayer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelrofen.vikingbattle.VikingBattleApplication
import com.pelrofen.vikingbattle.audio.GameSoundManager
import com.pelrofen.vikingbattle.domain.engine.BattleMapGenerator
import com.pelrofen.vikingbattle.domain.engine.FleetFactory
import com.pelrofen.vikingbattle.domain.model.AttackKind
import com.pelrofen.vikingbattle.domain.model.Cell
import com.pelrofen.vikingbattle.domain.model.Ship
import com.pelrofen.vikingbattle.domain.model.ShipSnapshot
import com.pelrofen.vikingbattle.domain.model.Terrain
import com.pelrofen.vikingbattle.domain.multiplayer.MultiplayerBattle
import com.pelrofen.vikingbattle.domain.multiplayer.PvpAttackInfo
import com.pelrofen.vikingbattle.domain.multiplayer.PvpAttackResult
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicPlayer
import com.pelrofen.vikingbattle.domain.multiplayer.PvpPublicState
import com.pelrofen.vikingbattle.multiplayer.BluetoothMultiplayerTransport
import com.pelrofen.vikingbattle.multiplayer.BluetoothPeer
import com.pelrofen.vikingbattle.multiplayer.GameConnection
import com.pelrofen.vikingbattle.multiplayer.MultiplayerProtocol
import com.pelrofen.vikingbattle.multiplayer.WifiGameService
import com.pelrofen.vikingbattle.multiplayer.WifiMultiplayerTransport
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import kotlin.random.Random

/**
 * One instance serves only one role at a time: prepareConnection clears the previous session
 * before the host or guest fields are filled again.
 */
class MultiplayerViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as VikingBattleApplication
    private val soundManager: GameSoundManager = app.container.soundManager
    private val progressRepository = app.container.progressRepository
    // NSD reports found games on its own thread, so the list is merged in atomically.
    internal val wifiTransport = WifiMultiplayerTransport(application) { services ->
        _state.update { it.copy(wifiGames = services) }
    }
    internal val bluetoothTransport = BluetoothMultiplayerTransport(application)

    internal val _state = MutableStateFlow(MultiplayerUiState())
    val state: StateFlow<MultiplayerUiState> = _state.asStateFlow()

    /**
     * A peer's place in this list is its player id minus one, because addHostPeer gives each new
     * peer the id size + 1; the host itself is id 0.
     */
    private val hostPeers = mutableListOf<HostPeer>()
    /**
     * Holds the guest's reader and disconnect-watcher jobs, so closeNetwork can cancel them
     * together.
     */
    private val guestJobs = mutableListOf<Job>()
    /**
     * Holds the pending host start or guest join, which closeNetwork cancels before anything else.
     */
    private var acceptJob: Job? = null
    private var guestConnection: GameConnection? = null
    /**
     * Exists only on the host, and only after every peer's fleet has arrived; while it is null,
     * incoming attacks are ignored.
     */
    private var hostMatch: MultiplayerBattle? = null

    /**
     * Makes the battle music and start sound play on the first applied state only.
     */
    private var battleStarted = false
    private var victorySoundPlayed = false
    /**
     * Shared by every device: the host draws it, guests receive it in the welcome, and both the
     * terrain and every fleet are derived from it.
     */
    internal var seed: Long = 0L
    /**
     * The host is 0; a guest keeps 0 until the welcome message gives it its id.
     */
    private var myPlayerId: Int = 0
    internal var opponentCount: Int = 1
    internal val boardSize: Int get() = BOARD_SIZE
    private var hostPlayerName: String = "Хост"
    private var terrain: Map<Cell, Terrain> = emptyMap()
    private var myFleet: List<Ship> = emptyList()

    /**
     * Only allowed during setup; for example, 5 is clamped to 3 opponents and 4 total players.
     */
    fun setOpponentCount(count: Int) {
        if (_state.value.phase != MultiplayerPhase.SETUP) return
        // One to three opponents; totalPlayers includes ourselves.
        val safe = count.coerceIn(1, 3)
        _state.value = _state.value.copy(opponentCount = safe, totalPlayers = safe + 1)
    }

    fun setPlayerName(name: String) {
        if (_state.value.phase != MultiplayerPhase.SETUP) return
        // Names longer than 20 characters are cut off rather than rejected.
        _state.value = _state.value.copy(playerName = name.take(20))
    }

    fun selectTransport(transport: MultiplayerTransportKind) {
        if (_state.value.phase != MultiplayerPhase.SETUP) return
        _state.value = _state.value.copy(
            transport = transport,
            status = when (transport) {
                MultiplayerTransportKind.WIFI -> "Оба устройства должны быть в одной Wi-Fi сети."
                MultiplayerTransportKind.BLUETOOTH -> "Сначала сопрягите устройства в настройках Bluetooth."
            },
        )
        // Choosing a transport also starts looking for games or paired devices right away, so the
        // list fills without another tap.
        if (transport == MultiplayerTransportKind.WIFI) wifiTransport.startDiscovery()
        if (transport == MultiplayerTransportKind.BLUETOOTH) refreshBluetoothPeers()
    }

    fun startWifiHost() = startHost(MultiplayerTransportKind.WIFI)
    fun startBluetoothHost() = startHost(MultiplayerTransportKind.BLUETOOTH)

    fun startWifiDiscovery() {
        if (_state.value.phase != MultiplayerPhase.SETUP) return
        _state.value = _state.value.copy(
            transport = MultiplayerTransportKind.WIFI,
            status = "Поиск игр в Wi-Fi сети...",
        )
        wifiTransport.startDiscovery()
    }

    /**
     * The join runs in acceptJob, so leaving or restarting the session cancels a connection
     * attempt that is still pending.
     */
    fun joinWifi(service: WifiGameService) {
        prepareGuest("Подключаемся к ${service.name}...")
        acceptJob = viewModelScope.launch {
            runCatching { wifiTransport.join(service) }
                .onSuccess(::onGuestConnected)
                .onFailure { fail("Не удалось подключиться по Wi-Fi: ${it.message.orEmpty()}") }
        }
    }

    fun refreshBluetoothPeers() {
        // If listing bonded devices throws, the screen shows an empty list and the status for
        // having no paired devices.
        val peers = runCatching { bluetoothTransport.bondedPeers() }.getOrDefault(emptyList())
        _state.value = _state.value.copy(
            transport = MultiplayerTransportKind.BLUETOOTH,
            bluetoothPeers = peers,
            status = if (peers.isEmpty()) "Нет сопряжённых Bluetooth-устройств." else "Выберите сопряжённое устройство.",
        )
    }

    fun joinBluetooth(peer: BluetoothPeer) {
        prepareGuest("Подключаемся к ${peer.name}...")
        acceptJob = viewModelScope.launch {
            runCatching { bluetoothTransport.join(peer) }
                .onSuccess(::onGuestConnected)
                .onFailure { fail("Не удалось подключиться по Bluetooth: ${it.message.orEmpty()}") }
        }
    }

    /**
     * Ids outside the current targets, such as your own id or an eliminated player, are ignored.
     */
    fun selectTarget(playerId: Int) {
        val pvp = _state.value.pvp ?: return
        if (pvp.targets.none { it.id == playerId }) return
        _state.value = _state.value.copy(
            pvp = pvp.copy(selectedTargetId = playerId),
        )
    }

    /**
     * The host resolves its own shot directly on the match, while a guest only sends the shot and
     * waits for the host's next state.
     */
    fun shoot(cell: Cell) {
        val pvp = _state.value.pvp ?: return
        if (!pvp.myTurn || pvp.winnerId != null) return
        val targetId = pvp.selectedTargetId ?: return
        if (_state.value.role == MultiplayerRole.HOST) {
            val match = hostMatch ?: return
            // A null result means the match refused the shot, so nothing is published.
            val result = match.attack(myPlayerId, targetId, cell) ?: return
            publishHostState(attackMessage(result, myPlayerId, targetId))
        } else {
            // Only one guest shot may be in flight; applyPublicState or fail clears the flag
            // again.
            if (_state.value.actionPending) return
            // The host drops a shot it rejects without an answer, so a shot at land or at a cell
            // already shot is not sent: it would leave the flag set for good.
            if (pvp.terrain[cell] != Terrain.WATER || pvp.selectedTarget?.attacks?.containsKey(cell) == true) return
            _state.value = _state.value.copy(actionPending = true)
            viewModelScope.launch {
                runCatching {
                    guestConnection?.send(MultiplayerProtocol.encodeAttack(targetId, cell))
                }.onFailure { fail("Соединение потеряно.") }
            }
        }
    }

    /**
     * Keeps the chosen transport, opponent count and name, but drops everything else from the
     * finished or failed session.
     */
    fun resetSession() {
        closeNetwork()
        stopMusic()
        battleStarted = false
        victorySoundPlayed = false
        hostMatch = null
        myFleet = emptyList()
        terrain = emptyMap()
        _state.value = MultiplayerUiState(
            transport = _state.value.transport,
            opponentCount = _state.value.opponentCount,
            totalPlayers = _state.value.opponentCount + 1,
            playerName = _state.value.playerName,
            status = "Выберите способ соединения.",
        )
        // closeNetwork closed the Wi-Fi transport, so discovery has to be started again for the
        // lobby list.
        if (_state.value.transport == MultiplayerTransportKind.WIFI) wifiTransport.startDiscovery()
    }

    override fun onCleared() {
        closeNetwork()
        stopMusic()
        super.onCleared()
    }

    /**
     * Bluetooth is checked before any session state changes, so a missing or disabled adapter ends
     * in an error straight away.
     */
    private fun startHost(kind: MultiplayerTransportKind) {
        if (kind == MultiplayerTransportKind.BLUETOOTH) {
            if (!bluetoothTransport.isAvailable) {
                fail("Bluetooth не поддерживается на этом устройстве.")
                return
            }
            if (!bluetoothTransport.isEnabled) {
                fail("Включите Bluetooth и попробуйте снова.")
                return
            }
        }
        prepareHost(kind)
        hostPlayerName = _state.value.playerName.trim().ifBlank { "Хост" }
        seed = Random.nextLong()
        opponentCount = _state.value.opponentCount
        // The terrain must be built before generateFleet, because fleet placement reads it;
        // prepareHost has just cleared both.
        terrain = BattleMapGenerator.generate(BOARD_SIZE, Random(seed))
        myFleet = generateFleet(seed, 0)
        // HostStarter runs inside acceptJob, so closeNetwork can stop it.
        acceptJob = viewModelScope.launch { HostStarter(kind, this@MultiplayerViewModel).run() }
    }

    private fun prepareHost(kind: MultiplayerTransportKind) {
        prepareConnection(MultiplayerRole.HOST, "Создаём игру и ждём подключений...", kind)
        // The host counts itself as the first connected player.
        _state.value = _state.value.copy(connectedPlayers = 1)
    }

    private fun prepareGuest(status: String) {
        prepareConnection(MultiplayerRole.GUEST, status, _state.value.transport)
        // Until a welcome or lobby message replaces them, a guest shows two of two players.
        _state.value = _state.value.copy(connectedPlayers = 2, totalPlayers = 2)
    }

    /**
     * Calls closeNetwork first so jobs from an earlier session cannot feed messages into the new
     * one.
     */
    private fun prepareConnection(role: MultiplayerRole, status: String, kind: MultiplayerTransportKind) {
        closeNetwork()
        hostMatch = null
        myFleet = emptyList()
        terrain = emptyMap()
        battleStarted = false
        victorySoundPlayed = false
        _state.value = _state.value.copy(
            phase = MultiplayerPhase.CONNECTING,
            role = role,
            transport = kind,
            status = status,
            error = null,
            pvp = null,
            actionPending = false,
            message = "",
        )
    }

    internal fun addHostPeer(connection: GameConnection) {
        // The first peer gets id 1 and the name "Игрок 2", so the shown number is always one above
        // the id.
        val playerId = hostPeers.size + 1
        val peer = HostPeer(playerId, "Игрок ${playerId + 1}", connection)
        hostPeers += peer
        // Kept in peer.jobs so closeNetwork cancels this reader along with the peer.
        peer.jobs += viewModelScope.launch { HostIncomingBlock(connection, this@MultiplayerViewModel, peer)() }
        // Losing any single peer before the match has ended ends the whole session with an error
        // for the host.
        peer.jobs += viewModelScope.launch { HostDisconnectBlock(connection, this@MultiplayerViewModel, peer)() }
        // Tell the new player its id and the shared match parameters.
        viewModelScope.launch { HostWelcomeBlock(connection, playerId, this@MultiplayerViewModel)() }
        // For example, with 2 opponents and the first peer just joined, this shows 2 of 3
        // connected.
        _state.value = _state.value.copy(
            status = "Подключено ${hostPeers.size + 1} из ${opponentCount + 1}. Ожидаем остальных...",
            connectedPlayers = hostPeers.size + 1,
            totalPlayers = opponentCount + 1,
        )
        // Every peer, including the new one, gets the updated lobby count.
        broadcast(MultiplayerProtocol.encodeLobby(hostPeers.size + 1, opponentCount + 1))
    }

    /**
     * Both the reader and the watcher are stored in guestJobs, so a reset stops them along with
     * the connection.
     */
    private fun onGuestConnected(connection: GameConnection) {
        guestConnection = connection
        guestJobs += viewModelScope.launch { GuestIncomingBlock(connection, this@MultiplayerViewModel)() }
        guestJobs += viewModelScope.launch { GuestDisconnectWatcher(connection, this@MultiplayerViewModel).run() }
        _state.value = _state.value.copy(
            status = "Подключено. Получаем данные игры...",
        )
    }

    /**
     * Messages are tried as welcome, then lobby, then game state; anything else is dropped.
     */
    internal fun handleGuestMessage(message: String) {
        MultiplayerProtocol.decodeWelcome(message)?.let { welcome ->
            myPlayerId = welcome.playerId
            seed = welcome.seed
            opponentCount = welcome.opponentCount
            // Uses the same generator with the same seed as the host, so both devices end up with
            // the same terrain.
            terrain = BattleMapGenerator.generate(welcome.boardSize, Random(seed))
            // Salted with this guest's own id, the fleet is the one any device would derive for
            // that id from the same seed.
            myFleet = generateFleet(seed, myPlayerId)
            // Ids follow the order of connection, so a guest with id 2 knows at least 3 players
            // are in.
            _state.value = _state.value.copy(
                status = "Флот готов. Ждём остальных игроков...",
                connectedPlayers = myPlayerId + 1,
                totalPlayers = opponentCount + 1,
            )
            viewModelScope.launch {
                runCatching {
                    // The name goes out before the fleet, because the host reads peer names when
                    // the last fleet starts the match.
                    val name = _state.value.playerName.trim().take(20).takeIf { it.isNotEmpty() }
                    if (name != null) guestConnection?.send(MultiplayerProtocol.encodePlayerName(name))
                    guestConnection?.send(MultiplayerProtocol.encodeFleet(myFleet))
                }.onFailure { fail("Не удалось отправить флот.") }
            }
            return
        }
        // The lobby message is read as raw JSON; missing fields fall back to 1 connected player
        // out of 2.
        val lobby = runCatching { JSONObject(message) }.getOrNull()
        if (lobby?.optString("type") == "lobby") {
            _state.value = _state.value.copy(
                status = "Подключено ${lobby.optInt("connected", 1)} из ${lobby.optInt("total", 2)}...",
                connectedPlayers = lobby.optInt("connected", 1),
                totalPlayers = lobby.optInt("total", 2),
            )
            return
        }
        val publicState = MultiplayerProtocol.decodeState(message) ?: return
        // The guest's own ships are rebuilt by guestShips from the shots recorded against it.
        applyPublicState(publicState, guestShips(publicState), _state.value.pvp)
    }

    /**
     * A peer message is tried as a name, then a fleet, then an attack.
     */
    internal fun handleHostMessage(peer: HostPeer, message: String) {
        MultiplayerProtocol.decodePlayerName(message)?.let { name ->
            peer.name = name
            return
        }
        MultiplayerProtocol.decodeFleet(message)?.let { fleet ->
            peer.fleet = fleet
            _state.value = _state.value.copy(status = "Все подключены. Ожидаем готовность флотов...")
            maybeStartHostMatch()
            return
        }
        MultiplayerProtocol.decodeAttack(message)?.let { action ->
            val match = hostMatch ?: return
            // The attacker is always the sending peer's id, never a value taken from the message.
            val result = match.attack(peer.playerId, action.targetId, action.cell) ?: return
            publishHostState(attackMessage(result, peer.playerId, action.targetId))
        }
    }

    /**
     * Starts the match only once, and only when exactly opponentCount peers are present and each
     * has sent a fleet.
     */
    internal fun maybeStartHostMatch() {
        if (hostMatch != null || hostPeers.size != opponentCount) return
        if (hostPeers.any { it.fleet == null }) return
        val names = listOf(hostPlayerName) + hostPeers.map { it.name }
        // Fleet index i belongs to player i: the host's fleet comes first, then the peers ordered
        // by id.
        val fleets = listOf(myFleet) + hostPeers.sortedWith(PlayerIdComparator()).map { it.fleet!! }
        hostMatch = MultiplayerBattle(BOARD_SIZE, terrain, names, fleets)
        myPlayerId = 0
        publishHostState("Бой начался. Ходит ${names.first()}.")
    }

    /**
     * The host's own view uses the match's snapshots of player 0, while guests receive only the
     * public state.
     */
    private fun publishHostState(message: String) {
        val match = hostMatch ?: return
        val publicState = match.publicState(message)
        val view = buildView(publicState, match.ownShipSnapshots(0), _state.value.pvp)
        applyPublicState(view.publicState, view.myShips, view)
        broadcast(MultiplayerProtocol.encodeState(publicState))
    }

    /**
     * Side effects run before the state is replaced: music on the first state, shot sounds,
     * progress, then the victory sound once.
     */
    private fun applyPublicState(
        publicState: PvpPublicState,
        myShips: List<ShipSnapshot>,
        previousView: PvpViewState? = null,
    ) {
        val view = buildView(publicState, myShips, previousView)
        if (!battleStarted) {
            battleStarted = true
            soundManager.startBattleMusic()
            soundManager.playStartGame()
        }
        playAttackSound(publicState.lastAttack, view.myPlayerId)
        recordPvpProgress(publicState, view.myPlayerId)
        if (publicState.winnerId == view.myPlayerId && !victorySoundPlayed) {
            victorySoundPlayed = true
            soundManager.playVictory()
        }
        // A winner switches the phase to FINISHED; any other state keeps the phase at BATTLE and
        // clears the pending-shot flag.
        _state.value = _state.value.copy(
            phase = if (publicState.winnerId != null) MultiplayerPhase.FINISHED else MultiplayerPhase.BATTLE,
            status = when {
                // The win check comes before the turn check, so a finished game never shows "your
                // turn".
                publicState.winnerId == view.myPlayerId -> "Вы победили!"
                publicState.winnerId != null -> "Бой завершён."
                publicState.turnPlayerId == view.myPlayerId -> "Ваш ход"
                else -> "Ход ${publicState.players.firstOrNull { it.id == publicState.turnPlayerId }?.name ?: "соперника"}"
            },
            pvp = view,
            message = publicState.message,
            actionPending = false,
            error = null,
        )
    }

    /**
     * Hands our own new shot, the ship it sank and, once, the match result on to the progress
     * repository; runs before the state is replaced, so the stored view still holds the last state.
     */
    private fun recordPvpProgress(publicState: PvpPublicState, myId: Int) {
        val attack = publicState.lastAttack
        // Comparing with the stored state's last attack keeps a state applied twice from counting
        // the same shot twice.
        val newOwnShot = attack != null && attack.attackerId == myId &&
            attack != _state.value.pvp?.publicState?.lastAttack
        // The result is recorded only on the move into FINISHED; for example, 4 players give 3
        // defeated opponents.
        val finished = publicState.winnerId != null && _state.value.phase != MultiplayerPhase.FINISHED
        if (!newOwnShot && !finished) return
        viewModelScope.launch {
            if (newOwnShot) {
                progressRepository.recordPvpShot(attack!!.hit)
                if (attack.sunkShipName != null) progressRepository.recordPvpSunkShips(1)
            }
            if (finished) progressRepository.recordPvpBattle(publicState.winnerId == myId, publicState.players.size - 1)
        }
    }

    /**
     * Rebuilds the screen view from a public state, carrying over the chosen target.
     */
    private fun buildView(
        publicState: PvpPublicState,
        ships: List<ShipSnapshot>,
        previousView: PvpViewState? = null,
    ): PvpViewState {
        // Only other players with at least one ship still afloat can be targeted.
        val targets = publicState.players.filter { it.id != myPlayerId && it.aliveShips > 0 }
        // Keeps the previous target while it is still valid, otherwise falls back to the first
        // one; the result is null when nobody is left.
        val selectedTarget = previousView?.selectedTargetId?.takeIf { id -> targets.any { it.id == id } }
            ?: targets.firstOrNull()?.id
        return PvpViewState(
            boardSize = publicState.boardSize,
            terrain = terrain,
            myPlayerId = myPlayerId,
            myShips = ships,
            publicState = publicState,
            selectedTargetId = selectedTarget,
        )
    }

    /**
     * A cell counts as hit if the attacks against this player mark it HIT or DRAGON.
     */
    private fun guestShips(publicState: PvpPublicState): List<ShipSnapshot> {
        val hitCells = publicState.players
            .firstOrNull { it.id == myPlayerId }
            ?.attacks
            ?.filterValues { it == AttackKind.HIT || it == AttackKind.DRAGON }
            ?.keys
            ?: emptySet()
        return myFleet.map { ship ->
            val hits = ship.cells.filter { it in hitCells }.toSet()
            // A ship is sunk once all its cells are hit; for example, 2 of 3 hit cells leave it
            // afloat.
            ShipSnapshot(ship.id, ship.name, ship.shape, ship.cells, hits, ship.cells.all { it in hits })
        }
    }

    /**
     * Picks the first that applies: a win, then a sinking, then a hit, then a miss. Names are
     * looked up in the match after the attack.
     */
    private fun attackMessage(result: PvpAttackResult, attackerId: Int, targetId: Int): String {
        val names = hostMatch?.publicState()?.players ?: emptyList()
        val attackerName = names.firstOrNull { it.id == attackerId }?.name ?: "Игрок"
        val targetName = names.firstOrNull { it.id == targetId }?.name ?: "противник"
        return when {
            result.winnerId == attackerId -> "$attackerName победил!"
            result.sunkShipName != null -> "$attackerName уничтожил корабль «${result.sunkShipName}» у $targetName."
            result.hit -> "$attackerName попал по флоту $targetName. Ход продолжается."
            else -> "$attackerName промахнулся по $targetName."
        }
    }

    /**
     * The shot sound depends on who fired, an explosion follows any hit, and the cheer comes only
     * for your own sinking, 650 ms later.
     */
    private fun playAttackSound(attack: PvpAttackInfo?, myId: Int) {
        if (attack == null) return
        if (attack.attackerId == myId) soundManager.playPlayerShot() else soundManager.playEnemyShot()
        if (attack.hit) soundManager.playExplosion()
        if (attack.sunkShipName != null && attack.attackerId == myId) {
            viewModelScope.launch {
                delay(650L)
                soundManager.playHooray()
            }
        }
    }

    // Each player's fleet is derived from the shared seed, mixed with the player id.
    private fun generateFleet(seed: Long, playerId: Int): List<Ship> {
        // Takes the ship count from the first value of the pair that fleetCounts returns.
        val shipCount = FleetFactory.fleetCounts(BOARD_SIZE, 1).first
        // The id is shifted by one before salting, so the host's fleet seed (seed xor FLEET_SALT)
        // differs from the terrain seed; player 1 uses seed xor 2·FLEET_SALT.
        return FleetFactory.placeFleet(BOARD_SIZE, terrain, shipCount, Random(seed xor ((playerId + 1) * FLEET_SALT)))
    }

    /**
     * Each peer is sent to in its own coroutine, so one slow connection does not hold up the
     * others.
     */
    private fun broadcast(message: String) {
        hostPeers.forEach { peer ->
            viewModelScope.launch { BroadcastBlock(peer, message, this@MultiplayerViewModel)() }
        }
    }

    /**
     * Ends the session in the ERROR phase, with the same text in status and error; network and
     * music are stopped first.
     */
    internal fun fail(message: String) {
        closeNetwork()
        stopMusic()
        _state.value = _state.value.copy(
            phase = MultiplayerPhase.ERROR,
            status = message,
            error = message,
            actionPending = false,
        )
    }

    /**
     * Cancels jobs before closing their connections, and closes both transports whatever role was
     * in use; _state is left unchanged.
     */
    private fun closeNetwork() {
        acceptJob?.cancel()
        acceptJob = null
        guestJobs.forEach { it.cancel() }
        guestJobs.clear()
        guestConnection?.close()
        guestConnection = null
        hostPeers.forEach { peer ->
            peer.jobs.forEach { it.cancel() }
            peer.connection.close()
        }
        hostPeers.clear()
        wifiTransport.close()
        bluetoothTransport.close()
        hostMatch = null
    }

    private fun stopMusic() {
        soundManager.stopBattleMusic()
    }

    companion object {
        private const val FLEET_SALT = 5351363L
        private const val BOARD_SIZE = 10

        /**
         * Supplies the Application the constructor needs, which a default factory would not pass.
         */
        fun factory(application: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MultiplayerViewModel(application) as T
        }
    }
}
