/*
 * Runs the libbox core as an Android VPN service. A start request sets libbox up once, starts a
 * CommandServer and hands it the pending JSON config with a file log section added. libbox then
 * calls back through the PlatformInterface methods to open the TUN device, protect sockets, list
 * interfaces and follow the default network. The companion holds process-wide status, pending
 * config and name, last error and log path, and start reads pendingConfig and pendingName, so they
 * are set before the service starts. Start and stop both run on one IO coroutine scope, every stop
 * path goes through stopAll and cleanup, and a start waits for a running stop job before touching
 * libbox.
 */
package hk.tortevel.tortevel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import io.flutter.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The same instance serves as libbox's platform bridge and as the CommandServer handler;
 * onStartCommand passes this for both roles.
 */
class FLVpnService : VpnService(), PlatformInterface, CommandServerHandler {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later start and stop
     * jobs can still launch; only onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These handles are filled by a start or by libbox callbacks and are released and nulled in
     * cleanup.
     */
    private var commandServer: CommandServer? = null
    private var tunFd: ParcelFileDescriptor? = null
    private var interfaceListener: InterfaceUpdateListener? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Lets onDestroy unregister the receiver only when onCreate registered it.
     */
    private var receiverRegistered = false
    /**
     * Libbox.setup runs at most once per service instance; compareAndSet makes the check and the
     * set a single atomic step.
     */
    private val setupDone = AtomicBoolean(false)
    /**
     * Volatile because stopAll writes it and the start coroutine reads it on an IO thread.
     */
    @Volatile private var stopJob: Job? = null

    // 诊断：最近的监控事件（最多保留 40 条）
    companion object {
        const val CHANNEL_ID = "tortevel_vpn"
        const val NOTIFY_ID = 1001
        const val ACTION_STOP = "hk.tortevel.tortevel.STOP_VPN"
        const val TAG = "FLVpnService"
        /**
         * Moves stopped to starting to started, or back to stopped when a start fails; started or
         * starting goes to stopping and then stopped.
         */
        @Volatile var status: String = "stopped"
        @Volatile var pendingConfig: String = ""
        @Volatile var pendingName: String = ""
        /**
         * Cleared at each start and set to the exception message, or a fallback text, when a start
         * fails.
         */
        @Volatile var lastError: String = ""
        /**
         * Set in onCreate and used as the sing-box log output file.
         */
        @Volatile var logPath: String = ""
        val monitorEvents = Collections.synchronizedList(mutableListOf<String>())
        /**
         * Keeps a rolling window: each event is appended with an HH:mm:ss time and the oldest is
         * dropped once the size passes 40, so the 41st event pushes out the first.
         */
        fun logEvent(msg: String) {
            val t = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            monitorEvents.add("$t $msg")
            if (monitorEvents.size > 40) monitorEvents.removeAt(0)
            Log.i(TAG, msg)
        }
    }

    /**
     * Turns the ACTION_STOP broadcast into stopAll; any other action is ignored.
     */
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_STOP) stopAll()
        }
    }

    /**
     * The stop receiver is registered before any start and lives until onDestroy; on API 33 and
     * above it is not exported, so other apps cannot send it the stop action.
     */
    override fun onCreate() {
        super.onCreate()
        logPath = File(filesDir, "singbox.log").absolutePath
        createChannel()
        val filter = IntentFilter(ACTION_STOP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(stopReceiver, filter)
        }
        receiverRegistered = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // status is process-wide, so a second start request while one is running or starting is
        // ignored. A start while stopping runs once the stop is done. START_NOT_STICKY keeps the
        // system from restarting the service with a null intent.
        if (status == "started" || status == "starting") return START_NOT_STICKY
        status = "starting"
        lastError = ""
        // The foreground notification is posted before the background work begins, so the service
        // is already in the foreground while libbox starts.
        startForeground(NOTIFY_ID, buildNotification("正在连接…"))
        scope.launch {
            try {
                // Waits for a pending stop's cleanup, so a restart does not overlap with closing
                // the previous server and TUN descriptor.
                stopJob?.join()
                if (setupDone.compareAndSet(false, true)) {
                    val setup = SetupOptions().apply {
                        basePath = filesDir.absolutePath
                        workingPath = filesDir.absolutePath
                        tempPath = cacheDir.absolutePath
                        fixAndroidStack = true
                        logMaxLines = 200L
                    }
                    Libbox.setup(setup)
                }
                // The server calls back into this instance for both platform and handler work.
                val server = CommandServer(this@FLVpnService, this@FLVpnService)
                server.start()
                commandServer = server
                // autoRedirect is off; routing depends only on the routes added in openTun.
                val override = OverrideOptions().apply { autoRedirect = false }
                // 启用 sing-box 自身日志落盘
                val cfgObj = JSONObject(pendingConfig)
                // put replaces any log object already in the config: debug level, timestamps on,
                // output written to logPath.
                cfgObj.put("log", JSONObject().apply {
                    put("level", "debug")
                    put("timestamp", true)
                    put("output", logPath)
                })
                // libbox calls openTun, the interface monitor and the other platform callbacks
                // from within this call, so a failure in them ends up in the catch below.
                server.startOrReloadService(cfgObj.toString(), override)
                status = "started"
                updateNotification("已连接 · $pendingName")
            } catch (e: Exception) {
                Log.e(TAG, "start failed", e)
                lastError = e.message ?: "启动失败"
                cleanup()
                status = "stopped"
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Returns early when already stopping or stopped, so the broadcast, onRevoke and serviceStop
     * together launch a single stop job, and cleanup runs off the caller's thread.
     */
    private fun stopAll() {
        if (status == "stopped" || status == "stopping") return
        status = "stopping"
        stopJob = scope.launch {
            cleanup()
            // A start that came in meanwhile keeps the service.
            if (status != "stopping") return@launch
            status = "stopped"
            // STOP_FOREGROUND_REMOVE also takes down the ongoing notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Each close step is wrapped in runCatching, so one failure does not skip the rest. The TUN
     * descriptor is closed before the service and server. Nulling each handle makes a repeated
     * call, from a failed start, a stop job or onDestroy, a no-op.
     */
    private fun cleanup() {
        runCatching { tunFd?.close() }
        tunFd = null
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null
        networkCallback?.let { runCatching { getConnectivityManager().unregisterNetworkCallback(it) } }
        networkCallback = null
        interfaceListener = null
    }

    /**
     * Cleanup runs before the scope is cancelled, and cancelling the scope also stops any start or
     * stop coroutine still in flight.
     */
    override fun onDestroy() {
        if (receiverRegistered) runCatching { unregisterReceiver(stopReceiver) }
        cleanup()
        status = "stopped"
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Android calls this when VPN permission is revoked, and it takes the normal stop path.
     */
    override fun onRevoke() {
        stopAll()
    }

    private fun getConnectivityManager(): ConnectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // ---------------- 通知 ----------------
    private fun createChannel() {
        // Notification channels exist only from API 26; the low importance keeps the ongoing
        // notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ch = NotificationChannel(CHANNEL_ID, "TorteVel VPN", NotificationManager.IMPORTANCE_LOW)
            nm.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TorteVel")
            .setContentText(text)
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .build()
    }

    /**
     * Reusing NOTIFY_ID replaces the foreground notification in place instead of adding a second
     * one.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFY_ID, buildNotification(text))
    }

    // ---------------- PlatformInterface ----------------
    override fun openTun(options: TunOptions): Int {
        // Builds the TUN interface from libbox's options and returns the raw descriptor; the
        // ParcelFileDescriptor is kept in tunFd so cleanup can close it. Without autoRoute only
        // the addresses and MTU are set.
        val builder = Builder()
            .setSession("TorteVel")
            .setMtu(options.mtu)

        val inet4Iter = options.inet4Address
        while (inet4Iter?.hasNext() == true) {
            val pre = inet4Iter.next()
            builder.addAddress(pre.address(), pre.prefix())
        }
        val inet6Iter = options.inet6Address
        while (inet6Iter?.hasNext() == true) {
            val pre = inet6Iter.next()
            builder.addAddress(pre.address(), pre.prefix())
        }

        if (options.autoRoute) {
            // A bad or missing DNS address is skipped silently rather than failing the tunnel.
            runCatching { options.dnsServerAddress?.value?.let { if (it.isNotEmpty()) builder.addDnsServer(it) } }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val inet4RouteIterator = options.inet4RouteAddress
                if (inet4RouteIterator?.hasNext() == true) {
                    while (inet4RouteIterator.hasNext()) {
                        val pre = inet4RouteIterator.next()
                        builder.addRoute(pre.address(), pre.prefix())
                    }
                } else {
                    builder.addRoute("0.0.0.0", 0)
                }
                val inet6RouteIterator = options.inet6RouteAddress
                while (inet6RouteIterator?.hasNext() == true) {
                    val pre = inet6RouteIterator.next()
                    builder.addRoute(pre.address(), pre.prefix())
                }
                val excludeIter = options.inet4RouteExcludeAddress
                while (excludeIter?.hasNext() == true) {
                    val pre = excludeIter.next()
                    // excludeRoute takes an IpPrefix, so the address text is parsed with
                    // InetAddress.getByName first.
                    builder.excludeRoute(
                        IpPrefix(InetAddress.getByName(pre.address()), pre.prefix())
                    )
                }
                val exclude6Iter = options.inet6RouteExcludeAddress
                while (exclude6Iter?.hasNext() == true) {
                    val pre = exclude6Iter.next()
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(pre.address()), pre.prefix()))
                }
            } else {
                val range4 = options.inet4RouteRange
                if (range4?.hasNext() == true) {
                    while (range4.hasNext()) {
                        val pre = range4.next()
                        builder.addRoute(pre.address(), pre.prefix())
                    }
                } else {
                    builder.addRoute("0.0.0.0", 0)
                }
                val range6 = options.inet6RouteRange
                while (range6?.hasNext() == true) {
                    val pre = range6.next()
                    builder.addRoute(pre.address(), pre.prefix())
                }
            }
        }

        // 此应用自身绕过 VPN
        runCatching { builder.addDisallowedApplication(packageName) }
        // allowBypass lets other apps choose to bind outside the VPN; a failure here is ignored.
        runCatching { builder.allowBypass() }
        // From API 29 the VPN network is marked not metered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)

        // establish returns null when the VPN has not been prepared for this app, and the thrown
        // exception then aborts the start.
        val pfd = builder.establish() ?: throw Exception("VPN 权限未授予")
        tunFd = pfd
        return pfd.fd
    }

    /**
     * Keeps a core socket off the tunnel so its outbound traffic does not loop back into the TUN;
     * libbox uses this because usePlatformAutoDetectInterfaceControl returns true.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        protect(fd)
    }

    /**
     * Tells libbox which physical interface currently carries traffic: network callbacks plus an
     * immediate scan feed reportDefault until closeDefaultInterfaceMonitor unregisters them.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        logEvent("monitor: start")
        interfaceListener = listener
        // 监听所有具备互联网能力的网络
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Both a new network and a capability change re-report, so metered state changes reach
            // libbox too.
            override fun onAvailable(network: Network) { reportDefault(network, "onAvailable") }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { reportDefault(network, "onCapsChanged") }
            override fun onLost(network: Network) {
                logEvent("monitor: onLost $network")
                // The default network is lost: the reported interface is cleared (empty name,
                // index 0). Below API 24 this is any lost network.
                interfaceListener?.updateDefaultInterface("", 0, false, false)
            }
        }
        networkCallback = callback
        // From API 24 only the system default network is followed. Below it every network with
        // internet capability matches; each report replaces the previous one, so the last wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) getConnectivityManager().registerDefaultNetworkCallback(callback)
        else getConnectivityManager().registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback)
        // 立即扫描一次，别等事件
        runCatching {
            val all = getConnectivityManager().allNetworks
            logEvent("monitor: allNetworks=${all.size}")
            // From API 24 only the default network is reported, as the callback does.
            val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) getConnectivityManager().activeNetwork else null
            all.forEach { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || it == active) reportDefault(it, "scan") }
        }.onFailure { logEvent("monitor: scan error ${it.message}") }
    }

    /**
     * Reports one network unless it lacks properties or capabilities, is a VPN, has no interface
     * name or is a tun interface, so the tunnel's own interface is never reported. The index comes
     * from java.net and is 0 when the name is not found. Expensive means the network lacks
     * NOT_METERED; hasInternet is only logged. Each return inside runCatching leaves the whole
     * method.
     */
    private fun reportDefault(network: Network, from: String) {
        runCatching {
            val props = getConnectivityManager().getLinkProperties(network)
            val caps = getConnectivityManager().getNetworkCapabilities(network)
            if (props == null || caps == null) { logEvent("monitor: $from $network props/caps null"); return }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) { logEvent("monitor: $from $network skip=VPN"); return }
            val iface = props.interfaceName ?: run { logEvent("monitor: $from $network skip=noIfaceName"); return }
            if (iface.startsWith("tun")) { logEvent("monitor: $from $network skip=tun:$iface"); return }
            val idx = NetworkInterface.getByName(iface)?.index ?: 0
            val expensive = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            logEvent("monitor: REPORT $iface idx=$idx internet=$hasInternet from=$from")
            interfaceListener?.updateDefaultInterface(iface, idx, expensive, false)
        }.onFailure { logEvent("monitor: $from error ${it.message}") }
    }

    /**
     * Dropping the listener means any callback still delivered reports nothing.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        networkCallback?.let { runCatching { getConnectivityManager().unregisterNetworkCallback(it) } }
        networkCallback = null
        interfaceListener = null
    }

    /**
     * Uses the same VPN and tun filters as reportDefault. An error partway through the loop is
     * only logged, and the interfaces collected so far are still returned.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val list = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        runCatching {
            for (network in getConnectivityManager().allNetworks) {
                val caps = getConnectivityManager().getNetworkCapabilities(network) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                val props = getConnectivityManager().getLinkProperties(network) ?: continue
                val iface = props.interfaceName ?: continue
                if (iface.startsWith("tun")) continue
                val nif = io.nekohasekai.libbox.NetworkInterface().apply {
                    name = iface
                    index = NetworkInterface.getByName(iface)?.index ?: 0
                    mtu = props.mtu
                    // 0=WiFi 1=蜂窝 2=以太网 3=其他
                    type = when {
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        else -> 3
                    }
                    metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    flags = 1
                }
                val addrs = mutableListOf<String>()
                for (addr in props.linkAddresses) {
                    runCatching {
                        val host = addr.address.hostAddress ?: return@runCatching
                        if (host.contains('%') || addr.prefixLength < 0) return@runCatching
                        addrs.add("$host/${addr.prefixLength}")
                    }
                }
                nif.addresses = StringArray(addrs.iterator())
                val dns = mutableListOf<String>()
                // DNS servers follow the same '%' rule, and a server that throws is skipped alone.
                for (d in props.dnsServers) runCatching { d.hostAddress?.let { if (!it.contains('%')) dns.add(it) } }
                nif.dnsServer = StringArray(dns.iterator())
                list.add(nif)
                logEvent("getInterfaces: $iface idx=${nif.index} type=${nif.type} addr=${addrs.size}")
            }
        }.onFailure { logEvent("getInterfaces error ${it.message}") }
        return InterfaceArray(list.iterator())
    }

    override fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int,
        destinationAddress: String, destinationPort: Int,
    ): ConnectionOwner {
        // Throws on every call, so each connection-owner lookup fails in libbox.
        throw Exception("not supported")
    }

    /**
     * The callbacks from here down are no-ops or return null or false, apart from
     * writeDebugMessage, which goes to the Android log, and serviceStop.
     */
    override fun clearDNSCache() {}

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun includeAllNetworks(): Boolean = false

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun readWIFIState(): WIFIState? = null

    override fun systemCertificates(): StringIterator? = null

    override fun getSystemProxyStatus(): SystemProxyStatus? = null

    override fun serviceReload() {}

    override fun setSystemProxyEnabled(enabled: Boolean) {}

    override fun writeDebugMessage(message: String) { Log.d(TAG, message) }

    override fun underNetworkExtension(): Boolean = false

    /**
     * A stop requested by libbox takes the same path as the broadcast and revocation.
     */
    override fun serviceStop() {
        stopAll()
    }

    /**
     * Wraps a Kotlin iterator for libbox; it is a single pass and cannot be rewound.
     */
    class InterfaceArray(private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    /**
     * Copies the iterator into a list so len() is known up front; calling next past the end throws
     * IndexOutOfBoundsException.
     */
    class StringArray(private val items: List<String>) : StringIterator {
        private var pos = 0
        constructor(iterator: Iterator<String>) : this(iterator.asSequence().toList())
        override fun next(): String = items[pos++]
        override fun hasNext(): Boolean = pos < items.size
        override fun len(): Int = items.size
    }

    /**
     * Returning false tells libbox not to use procfs.
     */
    override fun useProcFS(): Boolean = false

}
