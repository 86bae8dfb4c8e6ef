// Stand-in for Android's VPN device, which Robolectric lacks: shadows of VpnService.Builder and of
// the socket protection behind VpnService.protect. Registered in robolectric.properties.
package vpndevice

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers

/**
 * Parses the String addresses with java.net (Android's parser is missing here) and hands them to
 * the Builder's InetAddress forms. establish() answers null until the user has consented
 * (ShadowVpnService.setPrepareResult(null)), else keeps the configuration and opens a TUN file.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    // The system's package service is missing here: the app's own PackageManager checks the package.
    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        config.addresses = ReflectionHelpers.getField(builder, "mAddresses")
        config.routes = ReflectionHelpers.getField(builder, "mRoutes")
        established = config
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The configuration of the TUN established last; excluded routes have type RTN_THROW. */
        @JvmStatic var established: VpnConfig? = null

        @JvmStatic @Resetter
        fun reset() { established = null }
    }
}

/** Marks sockets as exempt from the VPN, as the kernel would, and keeps their descriptors. */
@Implements(className = "com.android.internal.net.NetworkUtilsInternal")
class ShadowVpnSockets {
    companion object {
        @JvmStatic val protected = mutableListOf<Int>()

        @JvmStatic @Implementation
        fun protectFromVpn(fd: Int): Boolean = protected.add(fd)

        @JvmStatic @Resetter
        fun reset() = protected.clear()
    }
}
