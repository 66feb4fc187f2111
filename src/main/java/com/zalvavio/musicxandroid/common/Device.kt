/*
 * Turns SSDP datagrams into Device records for one service type and records when each was last
 * seen. parse decodes the packet text, keeps only NOTIFY messages and HTTP OK replies, and
 * collects their headers into a map keyed by uppercase name. It then hands that map to the unicast
 * or multicast builder, which checks the service type and the required headers. equals and
 * hashCode compare the advertised fields, so a repeated announcement matches the earlier record,
 * and markUpdate refreshes its timestamp.
 */
package com.zalvavio.musicxandroid.common

import android.os.SystemClock
import java.net.DatagramPacket
import java.util.regex.Pattern

class Device (val isByeBye: Boolean, val ipAddress: String, val descriptionUrl: String,
                       val serviceType: String, val macAddr: String,
                       val caName: String, val CaDevice: String, val CacheControl: String?)
{
    /**
     * Set from the monotonic clock at construction, and only markUpdate changes it afterwards, so
     * wall-clock changes do not affect age checks.
     */
    var lastUpdated: Long = SystemClock.elapsedRealtime()
        private set

    fun markUpdate() {
        lastUpdated = SystemClock.elapsedRealtime()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        // Every constructor field except isByeBye is compared, so a bye-bye notice equals the
        // matching alive record; hashCode uses the same fields, which keeps the two consistent.
        val device = other as Device?

        if (if (ipAddress != device!!.ipAddress) true else descriptionUrl != device.descriptionUrl) return false
        if (if (serviceType != device.serviceType) true else macAddr != device.macAddr) return false
        if (if (caName != device.caName) true else CaDevice != device.CaDevice) return false
        if (CacheControl != device.CacheControl) return false
        return true

    }

    override fun hashCode(): Int {
        var result = ipAddress.hashCode()
        result = 31 * result + descriptionUrl.hashCode()
        result = 31 * result + serviceType.hashCode()
        result = 31 * result + macAddr.hashCode()
        result = 31 * result + caName.hashCode()
        result = 31 * result + CaDevice.hashCode()
        result = 31 * result + if (CacheControl != null) CacheControl.hashCode() else 0
        return result
    }

    override fun toString(): String {
        return "Device{" +
                "ip='" + ipAddress + '\''.toString() +
                ", descriptionUrl='" + descriptionUrl + '\''.toString() +
                ", serviceType='" + serviceType + '\''.toString() +
                ", Mac-Addr='" + macAddr + '\''.toString() +
                ", CA-NAME='" + caName + '\''.toString() +
                ", CA-DEVICE='" + CaDevice + '\''.toString() +
                ", CACHE-CONTROL='" + CacheControl + '\''.toString() +
                '}'.toString()
    }

    companion object {
        const val caudioServiceType = "urn:schemas-cocktailaudio-com:device:CaWebServer:1"


        /**
         * Returns null when the first line is neither a NOTIFY nor an HTTP line ending in OK, when
         * the service type differs, or when a required header is missing.
         */
        fun parse(ssdpResult: DatagramPacket): Device? {
            val pairs = HashMap<String, String>()

            // Splits at the first colon only, so values keep later colons: "LOCATION:
            // host:8080/d.xml" gives header LOCATION and value "host:8080/d.xml".
            val lineRegex = Pattern.compile("([^:]*):(.*)")

            val data = String(ssdpResult.data, ssdpResult.offset, ssdpResult.length)
            // Trailing empty strings left by a closing CRLF are dropped, and lines without a
            // colon, such as the start line, are skipped by the loop.
            val lines = data.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (lines.isEmpty() || !lines[0].startsWith("NOTIFY ") &&
                !(lines[0].startsWith("HTTP") && lines[0].endsWith("OK"))) {
                return null
            }

            for (line in lines) {
                val m = lineRegex.matcher(line)
                if (!m.matches()) {
                    continue
                }

                // Uppercasing makes lookups case-insensitive, and a repeated header keeps its last
                // value.
                val header = m.group(1).trim().uppercase()
                val value = m.group(2).trim()
                if (header == "LOCATION") {
                    if (value.startsWith("http")) {
                        pairs[header] = value
                    } else {
                        pairs[header] = "http://$value"
                    }
                } else {
                    pairs[header] = value
                }
            }

            if (lines[0].startsWith("HTTP") && lines[0].endsWith("OK")) {
                return parseUnicastReply(ssdpResult, pairs)
            }
            return parseMulticastReply(ssdpResult, pairs)
        }

        private fun parseUnicastReply(ssdpResult: DatagramPacket, headers: HashMap<String, String>): Device? {
            if (headers["ST"] != caudioServiceType) {
                return null
            }
            var device: Device? = null
            // CACHE-CONTROL may be absent, but without any of the other four headers no Device is
            // built.
            if (headers["LOCATION"] != null &&
                headers["MAC-ADDR"] != null &&
                headers["CA-NAME"] != null &&
                headers["CA-DEVICE"] != null) {
                // A unicast reply is never a bye-bye, and the IP comes from the packet sender
                // rather than from the headers.
                device = Device(false, ssdpResult.address.hostAddress, headers["LOCATION"]!!, headers["ST"]!!, headers["MAC-ADDR"]!!, headers["CA-NAME"]!!, headers["CA-DEVICE"]!!, headers["CACHE-CONTROL"])
            }
            return device
        }

        private fun parseMulticastReply(ssdpResult: DatagramPacket, headers: HashMap<String, String>): Device? {
            if (headers["NT"] != caudioServiceType) {
                return null
            }
            var device: Device? = null
            // Only an NTS of exactly ssdp:byebye marks a removal, and any other or missing NTS
            // gives false.
            val byeBye = "ssdp:byebye" == headers["NTS"]
            if (headers["LOCATION"] != null &&
                headers["MAC-ADDR"] != null &&
                headers["CA-NAME"] != null &&
                headers["CA-DEVICE"] != null) {
                device = Device(byeBye, ssdpResult.address.hostAddress, headers["LOCATION"]!!, headers["NT"]!!, headers["MAC-ADDR"]!!, headers["CA-NAME"]!!, headers["CA-DEVICE"]!!, headers["CACHE-CONTROL"])
            }
            return device
        }

    }

}
