/*
 * Finds the LAN interfaces and the LAN address. An interface counts if it is up, supports
 * multicast, is not loopback or point-to-point, has an IPv4 address that is not link-local, and
 * has no virtual-adapter name. The interfaces are ranked wifi first, then USB tether, then the
 * rest. lanAddress uses the override property if it is set, and otherwise takes the first
 * site-local IPv4 address in that order.
 */
@file:JvmName("LanKt")

package com.brariria.app.transport

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

// Names of virtual/VPN adapters, never the real LAN.
private val VIRTUAL = listOf(
    "vethernet", "hyper-v", "virtualbox", "vmware", "wsl", "docker", "tap-",
    "tun", "wireguard", "zerotier", "loopback", "bluetooth", "teredo",
    "isatap", "veth", "br-", "virbr",
)

/** Sort rank: 0 wifi, 1 USB tether, 2 anything else. */
private fun rank(ni: NetworkInterface): Int {
    // The display name is preferred. The startsWith checks still use the raw name, so "wlan0"
    // ranks 0 whatever its display name is.
    val n = (ni.displayName ?: ni.name).lowercase()
    if (n.contains("wi-fi") || n.contains("wifi") || n.contains("wireless") ||
        n.contains("wlan") || n.contains("802.11") || ni.name.startsWith("wl")) return 0
    if (n.contains("rndis") || n.contains("remote ndis") || ni.name.startsWith("usb")) return 1
    return 2
}

fun lanInterfaces(): List<NetworkInterface> =
    NetworkInterface.networkInterfaces().toList()
        .filter { ni ->
            runCatching { ni.isUp && !ni.isLoopback && !ni.isPointToPoint && ni.supportsMulticast() }
                .getOrDefault(false) &&
                ni.inetAddresses.toList().any { it is Inet4Address && !it.isLinkLocalAddress } &&
                VIRTUAL.none { (ni.displayName ?: ni.name).contains(it, ignoreCase = true) }
        }
        .sortedBy(::rank)

/** The LAN address: the tessera.lan.address override, else the first site-local IPv4 of the best interface. */
fun lanAddress(): Inet4Address? {
    System.getProperty("tessera.lan.address")?.let {
        // Once the property is set, it wins with no interface scan. A value that does not resolve,
        // or that resolves to IPv6, fails the cast and gives null.
        return runCatching { InetAddress.getByName(it) as Inet4Address }.getOrNull()
    }
    for (ni in lanInterfaces()) {
        val a = ni.inetAddresses.toList().filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
        if (a != null) return a
    }
    return null
}
