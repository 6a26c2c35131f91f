/*
 * Converts IPv4 addresses between dotted strings and Ints, and tests subnet membership by masking.
 * The Int form holds the first octet in its low byte. The string overloads of ipInNetwork parse
 * their arguments with ipAddressFromString and then delegate to the Int version.
 */
package com.ixtevio.utils

import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import timber.log.Timber

fun ipAddressToString(ipAddress: Int): String {
    // Zero is handled up front.
    if (ipAddress == 0) {
        return "0.0.0.0"
    }
    var ipAddress = ipAddress
    // On little-endian hosts the bytes are reversed so the low byte becomes the first octet. For
    // example, 0x0100A8C0 becomes 0xC0A80001, which prints as 192.168.0.1.
    if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
        ipAddress = Integer.reverseBytes(ipAddress)
    }

    val ipByteArray = ByteBuffer.allocate(4).putInt(ipAddress).array()

    val ipAddressString: String
    try {
        ipAddressString = InetAddress.getByAddress(ipByteArray).hostAddress
    } catch (ex: UnknownHostException) {
        Timber.e(ex, "ipAddressToString():  Error converting IP address to string.  Returning empty string.")
        return ""
    }

    return ipAddressString!!
}

fun ipAddressFromString(ipAddress: String): Int {
    val ip: InetAddress
    try {
        ip = InetAddress.getByName(ipAddress)
    } catch (ex: Exception) {
        Timber.e(ex,
                "ipAddressFromString():  Error converting IP address to string.  Returning 0.")
        return 0
    }

    // An IPv6 address yields 16 bytes, and getInt reads only the first four.
    val wrap = ByteBuffer.wrap(ip.getAddress())
    return if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
        Integer.reverseBytes(wrap.getInt())
    } else {
        wrap.getInt()
    }
}

fun ipInNetwork(ipAddress: String, network: String, netmask: String): Boolean {
    val ipAddressInt: Int
    val networkInt: Int
    val netmaskInt: Int

    ipAddressInt = ipAddressFromString(ipAddress)
    networkInt = ipAddressFromString(network)
    netmaskInt = ipAddressFromString(netmask)

    return ipInNetwork(ipAddressInt, networkInt, netmaskInt)
}

fun ipInNetwork(ipAddress: Int, network: String, netmask: String): Boolean {
    val networkInt: Int
    val netmaskInt: Int

    networkInt = ipAddressFromString(network)
    netmaskInt = ipAddressFromString(netmask)

    return ipInNetwork(ipAddress, networkInt, netmaskInt)
}

fun ipInNetwork(ipAddress: Int, network: Int, netmask: Int): Boolean {
    val address = ipAddress and netmask
    val networkAddress = network and netmask

    return address == networkAddress
}
