/*
 * Robolectric tests that start FLVpnService and check what it exposes: its status, its
 * notification, the TUN recorded by ShadowVpnBuilder, the sockets recorded by ShadowVpnSockets,
 * and the lines the engine's CommandServer appends to logPath. Each test sets pendingConfig and
 * pendingName before sending a start command. The start finishes in the background, so each test
 * then polls with awaitStart or waitWhile before asserting. Network state is faked through the
 * shadow ConnectivityManager, and the single callback the service registers there is its
 * default-network monitor. tearDown destroys the latest controller, so no service or stop receiver
 * outlives its test.
 */
package hk.tortevel.tortevel

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.os.Looper
import java.io.File
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import vpndevice.ShadowVpnBuilder
import vpndevice.ShadowVpnSockets

@RunWith(RobolectricTestRunner::class)
class FLVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its networkCallbacks list shows whether the service's monitor is registered: one entry while
     * it is started and none after a stop or a failed start.
     */
    private val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Holds the latest service; start destroys any earlier one, so at most one service lives in a
     * test.
     */
    private var controller: ServiceController<FLVpnService>? = null

    @After
    fun tearDown() {
        controller?.destroy()
    }

    // The config's own log output is replaced by the service, so the engine's lines reach logPath only then.
    private fun config(routes: String = """"route_address": ["10.0.0.0/8"], "route_exclude_address": ["10.1.0.0/16"],""",
                       autoRoute: Boolean = true) =
        """{"log": {"output": "/nonexistent/engine.log"}, "inbounds": [{"type": "tun", "mtu": 1400,
            "address": ["172.19.0.1/30", "fdfe::1/126"], $routes "auto_route": $autoRoute}]}"""

    /**
     * consent=false makes VpnService.prepare return an Intent, as when the user has not accepted
     * the dialog. consent=true makes it return null, which lets ShadowVpnBuilder.establish open a
     * TUN.
     */
    private fun start(config: String, consent: Boolean = true): FLVpnService {
        controller?.destroy()
        ShadowVpnService.setPrepareResult(if (consent) null else Intent())
        FLVpnService.pendingConfig = config
        FLVpnService.pendingName = "HK"
        // startCommand returns before the background start ends, so awaitStart polls until status
        // leaves starting and the connecting text is replaced.
        controller = Robolectric.buildService(FLVpnService::class.java, Intent()).create().startCommand(0, 1)
        awaitStart()
        return controller!!.get()
    }

    /**
     * stopSelf happens in the service's background work, so this polls for up to ten seconds. It
     * returns the final flag, so a timeout reads as false.
     */
    private fun stoppedBySelf(service: FLVpnService): Boolean {
        waitWhile { !shadowOf(service).isStoppedBySelf }
        return shadowOf(service).isStoppedBySelf
    }

    /**
     * File.readText throws if the engine never wrote a line, so a test calling this needs a start
     * that reached the engine.
     */
    private fun engineLog() = File(FLVpnService.logPath).readText()

    // Robolectric's default network is the one whose id is the active info's type: TYPE_WIFI, 1.
    private fun addNetwork(id: Int, iface: String, vararg transports: Int, notMetered: Boolean = false,
                           default: Boolean = false): Network {
        val network = ShadowNetwork.newInstance(id)
        // Every network shares one TYPE_WIFI info. So default=true makes only the network with id
        // 1 the default, per the rule above.
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        cm.addNetwork(network, info)
        if (default) cm.setActiveNetworkInfo(info)
        cm.setLinkProperties(network, LinkProperties().apply { interfaceName = iface })
        // Every network gets INTERNET, and NOT_METERED only on request, so networks are metered
        // unless notMetered is set.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (notMetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        transports.forEach { shadowOf(caps).addTransportType(it) }
        cm.setNetworkCapabilities(network, caps)
        return network
    }

    @Test
    fun startRunsTheEngineAndOpensTheTun() {
        val service = start(config())
        assertEquals("started", FLVpnService.status)
        assertEquals("", FLVpnService.lastError)
        assertEquals("已连接 · HK", shownText())
        assertEquals(FLVpnService.NOTIFY_ID, shadowOf(service).lastForegroundNotificationId)
        val icon = notifications.getNotification(FLVpnService.NOTIFY_ID).smallIcon.resId
        assertEquals("hk.tortevel.tortevel:mipmap/ic_launcher", app.resources.getResourceName(icon))
        // CommandServer writes this line only after taking over the replaced log output, with the
        // autoRedirect value of the OverrideOptions the service passed.
        assertTrue(engineLog().contains("start: autoRedirect=false"))
        val tun = ShadowVpnBuilder.established!!
        assertEquals("TorteVel", tun.session)
        assertEquals(1400, tun.mtu)
        // ShadowVpnBuilder parses with java.net.InetAddress, so fdfe::1 prints in its uncompressed
        // form.
        assertEquals(listOf("172.19.0.1/30", "fdfe:0:0:0:0:0:0:1/126"), tun.addresses.map { it.toString() })
        assertEquals(listOf("10.0.0.0/8 1", "10.1.0.0/16 ${RouteInfo.RTN_THROW}"),
            tun.routes.map { "${it.destination} ${it.type}" })
        // This is the first IPv4 tun address, which CommandServer passes as dnsServerAddress.
        assertEquals(listOf("172.19.0.1"), tun.dnsServers)
        assertEquals(listOf(app.packageName), tun.disallowedApplications)
        assertTrue(tun.allowBypass)
        assertFalse(tun.isMetered)
    }

    @Test
    fun failedStartsEndStoppedWithTheError() {
        // CommandServer's JSONObject constructor rejects this text, and lastError carries part of
        // that failure's message.
        var service = start("not json")
        assertEquals("stopped", FLVpnService.status)
        assertTrue(FLVpnService.lastError.contains("not"))
        assertTrue(stoppedBySelf(service))

        // Without consent the service still stops itself, and it leaves no network callback
        // registered.
        service = start(config(), consent = false)
        assertEquals("stopped", FLVpnService.status)
        assertEquals("VPN 权限未授予", FLVpnService.lastError)
        assertTrue(stoppedBySelf(service))
        assertTrue(cm.networkCallbacks.isEmpty())
    }

    @Test
    fun secondStartWhileStartedIsIgnored() {
        start(config())
        // Had the second start been handled, the notification would show Other; it still shows HK.
        FLVpnService.pendingName = "Other"
        controller!!.startCommand(0, 2)
        awaitStart()
        assertEquals("已连接 · HK", shownText())
    }

    @Test
    fun stopBroadcastCleansUpOnceAndDestroyUnregisters() {
        val service = start(config())
        // setPackage makes the broadcast explicit to this app, and idling the main looper delivers
        // it.
        app.sendBroadcast(Intent(FLVpnService.ACTION_STOP).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(stoppedBySelf(service))
        assertEquals("stopped", FLVpnService.status)
        assertNull(shownText())
        assertTrue(cm.networkCallbacks.isEmpty())
        // CommandServer logs service closed only when closeService finds a registered monitor, so
        // this shows a real engine shutdown.
        assertTrue(engineLog().contains("service closed"))

        // A revoke after the stop changes nothing visible. The stop receiver stays registered
        // until the service is destroyed.
        service.onRevoke()
        assertEquals("stopped", FLVpnService.status)
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent(FLVpnService.ACTION_STOP)))
        controller!!.destroy()
        // Cleared so tearDown does not destroy the same service a second time.
        controller = null
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(FLVpnService.ACTION_STOP)))
    }

    @Test
    fun startDuringAStopRunsOnceTheStopIsDone() {
        val service = start(config())
        // While the test holds the service's system-service cache, the stop's cleanup cannot finish.
        synchronized(ReflectionHelpers.getField<Any>(service.baseContext, "mServiceCache")) {
            service.onRevoke()
            // This start arrives while the revoke's stop is still blocked inside the lock.
            controller!!.startCommand(0, 2)
        }
        // Once the lock is released, the stop finishes and the waiting start runs after it. The
        // result is started, one monitor callback and no stopSelf.
        awaitStart()
        assertEquals("started", FLVpnService.status)
        assertEquals("已连接 · HK", shownText())
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertEquals(1, cm.networkCallbacks.size)
    }

    @Test
    fun openTunRoutesFollowAutoRoute() {
        // With auto_route and no route_address, the TUN gets the single default IPv4 route.
        start(config(routes = ""))
        assertEquals(listOf("0.0.0.0/0"), ShadowVpnBuilder.established!!.routes.map { it.destination.toString() })

        // Without auto_route the TUN has no routes and no DNS server.
        start(config(routes = "", autoRoute = false))
        assertTrue(ShadowVpnBuilder.established!!.routes.isEmpty())
        assertNull(ShadowVpnBuilder.established!!.dnsServers)
    }

    @Test
    fun engineSocketsAreProtected() {
        // Descriptor 42 must end up in ShadowVpnSockets.protected, the list that protectFromVpn
        // fills.
        start(config()).autoDetectInterfaceControl(42)
        assertEquals(listOf(42), ShadowVpnSockets.protected)
    }

    @Test
    fun monitorReportsTheDefaultUpstreamAndClearsWhenItIsLost() {
        // Removes Robolectric's built-in networks, so only the networks added here exist.
        cm.clearAllNetworks()
        // Wi-Fi has id 1 and default=true, so it is the default; notMetered makes the engine see
        // expensive=false.
        val wifi = addNetwork(1, "lo", NetworkCapabilities.TRANSPORT_WIFI, notMetered = true, default = true)
        val cellular = addNetwork(0, "rmnet0", NetworkCapabilities.TRANSPORT_CELLULAR)
        start(config())
        // Cellular changes and is lost while Wi-Fi stays the default.
        addNetwork(0, "rmnet0", NetworkCapabilities.TRANSPORT_CELLULAR, notMetered = true)
        cm.setNetworkCapabilities(cellular, ShadowNetworkCapabilities.newInstance())
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one line is expected: changes to the non-default cellular network reach the
        // engine as nothing. substringAfter drops the time that CommandServer prepends.
        assertEquals(listOf("default interface: lo index=1 expensive=false"),
            engineLog().lines().filter { it.contains("default interface") }.map { it.substringAfter(' ') })

        // The test calls the service's only callback directly to simulate networks appearing.
        val monitor = cm.networkCallbacks.single()
        // A VPN transport and an interface named tun1 on cellular are both skipped, and the engine
        // logs neither. monitorEvents records why, as skip=VPN and skip=tun:tun1.
        monitor.onAvailable(addNetwork(2, "tun0", NetworkCapabilities.TRANSPORT_VPN))
        monitor.onAvailable(addNetwork(3, "tun1", NetworkCapabilities.TRANSPORT_CELLULAR))
        assertFalse(engineLog().contains("default interface: tun"))
        assertTrue(FLVpnService.monitorEvents.any { it.endsWith("skip=VPN") })
        assertTrue(FLVpnService.monitorEvents.any { it.endsWith("skip=tun:tun1") })

        monitor.onLost(wifi)
        // Losing the default reports an empty name, hence the two spaces, and index 0.
        assertTrue(engineLog().trimEnd().endsWith("default interface:  index=0 expensive=false"))
    }

    @Test
    fun interfacesListUpstreamsWithWifiFirstAndUnscopedAddresses() {
        cm.clearAllNetworks()
        // One network carries both transports. The VPN network added next is left out of the
        // interface list.
        val both = addNetwork(1, "lo", NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI)
        addNetwork(2, "tun0", NetworkCapabilities.TRANSPORT_VPN)
        cm.setLinkProperties(both, LinkProperties().apply {
            interfaceName = "lo"
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8))
            addLinkAddress(LinkAddress(InetAddress.getByName("fe80::1%1"), 64))
            setDnsServers(listOf(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("fe80::53%1")))
        })
        val interfaces = start(config()).interfaces
        val lo = interfaces.next()
        assertFalse(interfaces.hasNext())
        // The two-transport network yields one entry with type 0. It is metered because
        // NOT_METERED was not added.
        assertEquals(listOf("lo", 1, 0, true), listOf(lo.name, lo.index, lo.type, lo.metered))
        assertEquals(listOf("127.0.0.1/8"), generateSequence { if (lo.addresses.hasNext()) lo.addresses.next() else null }.toList())
        // The scoped link-local DNS server is dropped in the same way, leaving 1.1.1.1.
        assertEquals(listOf("1.1.1.1"), generateSequence { if (lo.dnsServer.hasNext()) lo.dnsServer.next() else null }.toList())
    }

    @Test
    fun monitorEventsKeepTheFortyNewest() {
        FLVpnService.monitorEvents.clear()
        // Forty-five events into a log that keeps 40 drop events 0 to 4, so the oldest kept is
        // event 5 and the newest is event 44.
        repeat(45) { FLVpnService.logEvent("event $it") }
        assertEquals(40, FLVpnService.monitorEvents.size)
        assertTrue(FLVpnService.monitorEvents.first().endsWith("event 5"))
        assertTrue(FLVpnService.monitorEvents.last().endsWith("event 44"))
    }
}
