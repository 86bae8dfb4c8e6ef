package hk.tortevel.tortevel

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import vpndevice.ShadowVpnBuilder

/**
 * Starts FLVpnService on a config file and stops it, as the app and the system would:
 * mvn -q test -Dtest=StartExample -Dconfig=sample-config.json -Dname=HK
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The user accepts the system's VPN consent dialog.
        ShadowVpnService.setPrepareResult(null)
        FLVpnService.pendingConfig = File(System.getProperty("config")).readText()
        FLVpnService.pendingName = System.getProperty("name", "")
        Robolectric.buildService(FLVpnService::class.java, Intent(app, FLVpnService::class.java))
            .create().startCommand(0, 1)
        awaitStart()
        println("status: ${FLVpnService.status}")
        println("lastError: ${FLVpnService.lastError}")
        println("notification: ${shownText()}")
        ShadowVpnBuilder.established?.let { println("tun: addresses=${it.addresses} routes=${it.routes} dns=${it.dnsServers}") }
        val log = File(FLVpnService.logPath)
        println("engine log:\n${if (log.exists()) log.readText() else ""}")
        println("monitorEvents: ${FLVpnService.monitorEvents}")
        app.sendBroadcast(Intent(FLVpnService.ACTION_STOP).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        waitWhile { FLVpnService.status == "stopping" }
        println("status: ${FLVpnService.status}")
    }
}

/** The text of the service's notification, if one is shown. */
fun shownText() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    .getNotification(FLVpnService.NOTIFY_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

/** Waits until a start has ended and, when it succeeded, its notification is updated. */
fun awaitStart() = waitWhile {
    FLVpnService.status == "starting" || FLVpnService.status == "started" && shownText() == "正在连接…"
}

/** Waits, up to ten seconds, while the service's background work is under way. */
fun waitWhile(busy: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (busy() && System.currentTimeMillis() < end) Thread.sleep(10)
}
