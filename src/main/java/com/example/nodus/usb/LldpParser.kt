package com.example.nodus.usb

import org.json.JSONObject

/**
 * LLDP & CDP parser for raw Ethernet frames as the adapter delivers them.
 *
 * LLDP and CDP frames become a JSON object {"type", "vlan", "tlvs"} whose "tlvs" keys are the LLDP
 * TLV numbers ("2" port ID, "4" port description, "5" system name, "6" system description, "8"
 * management address, plus "mgmtIp"); CDP fills the same keys. Any other 802.1Q-tagged frame gives
 * "VLAN:<id>", and everything else a JSON object with an "error" field.
 */
class LldpParser {

    fun parsePacket(frame: ByteArray): String {
        if (frame.size < 14) return error("Frame zu kurz (${frame.size} Bytes)")
        var offset = 12
        var tagVlan: Int? = null
        var etherType = u16(frame, offset)
        // One 802.1Q tag: the VLAN id is the low 12 bits of the tag control field.
        if (etherType == 0x8100) {
            if (frame.size < 18) return error("VLAN-Tag abgeschnitten")
            tagVlan = u16(frame, 14) and 0x0FFF
            offset = 16
            etherType = u16(frame, offset)
        }
        offset += 2
        return try {
            when {
                etherType == 0x88CC -> parseLldp(frame, offset, tagVlan)
                isCdp(frame, offset, etherType) -> parseCdp(frame, offset + 8)
                tagVlan != null -> "VLAN:$tagVlan"
                else -> error("Kein LLDP/CDP-Frame (EtherType 0x%04X)".format(etherType))
            }
        } catch (e: RuntimeException) {
            // A TLV that runs past the frame's end.
            error("Frame abgeschnitten")
        }
    }

    private fun parseLldp(frame: ByteArray, start: Int, tagVlan: Int?): String {
        val tlvs = JSONObject()
        var portVlan: Int? = null
        var pos = start
        while (pos + 2 <= frame.size) {
            // 7-bit type and 9-bit length share the two header bytes.
            val type = (frame[pos].toInt() and 0xFE) shr 1
            val len = u16(frame, pos) and 0x01FF
            pos += 2
            if (type == 0) break
            if (pos + len > frame.size) throw IndexOutOfBoundsException()
            val value = frame.copyOfRange(pos, pos + len)
            pos += len
            when (type) {
                1, 2 -> if (len > 1) tlvs.put("$type", idText(value))
                3 -> if (len >= 2) tlvs.put("3", u16(value, 0).toString())
                4, 5, 6 -> tlvs.put("$type", text(value, 0, len))
                8 -> if (len >= 2) {
                    val addrLen = value[0].toInt() and 0xFF
                    // Address subtype 1 is IPv4; other families are shown as hex.
                    val addr = value.copyOfRange(2, 1 + addrLen)
                    val addrText = if (value[1].toInt() == 1 && addr.size == 4) ipv4(addr, 0) else hex(addr, ":")
                    tlvs.put("8", addrText)
                    if (value[1].toInt() == 1 && addr.size == 4) tlvs.put("mgmtIp", addrText)
                }
                127 -> if (len >= 6 && hex(value.copyOfRange(0, 3), "-") == "00-80-C2" && value[3].toInt() == 1) {
                    portVlan = u16(value, 4)
                }
            }
        }
        if (tlvs.length() == 0) return error("LLDP ohne TLVs")
        return JSONObject()
            .put("type", "LLDP")
            .put("vlan", (portVlan ?: tagVlan)?.toString() ?: "Unbekannt")
            .put("tlvs", tlvs)
            .toString()
    }

    /**
     * CDP travels as 802.3 with LLC/SNAP (AA AA 03, OUI 00-00-0C, type 0x2000) to 01:00:0C:CC:CC:CC.
     */
    private fun isCdp(frame: ByteArray, llc: Int, lengthField: Int): Boolean {
        val cdpMac = byteArrayOf(0x01, 0x00, 0x0C, 0xCC.toByte(), 0xCC.toByte(), 0xCC.toByte())
        return lengthField <= 1500 && frame.size >= llc + 8 &&
            frame.copyOfRange(0, 6).contentEquals(cdpMac) &&
            hex(frame.copyOfRange(llc, llc + 6), "") == "AAAA0300000C" && u16(frame, llc + 6) == 0x2000
    }

    private fun parseCdp(frame: ByteArray, start: Int): String {
        val tlvs = JSONObject()
        var nativeVlan: Int? = null
        // Version, TTL and checksum precede the TLVs; each TLV length counts its 4-byte header.
        var pos = start + 4
        if (pos > frame.size) throw IndexOutOfBoundsException()
        while (pos + 4 <= frame.size) {
            val type = u16(frame, pos)
            val len = u16(frame, pos + 2)
            if (len < 4 || pos + len > frame.size) throw IndexOutOfBoundsException()
            val v = pos + 4
            when (type) {
                0x0001 -> tlvs.put("5", text(frame, v, len - 4))
                0x0002 -> cdpIpv4(frame, v, pos + len)?.let { tlvs.put("mgmtIp", it) }
                0x0003 -> tlvs.put("4", text(frame, v, len - 4))
                0x0006 -> tlvs.put("6", text(frame, v, len - 4))
                0x000A -> if (len >= 6) nativeVlan = u16(frame, v)
            }
            pos += len
        }
        if (tlvs.length() == 0) return error("CDP ohne TLVs")
        return JSONObject()
            .put("type", "CDP")
            .put("vlan", nativeVlan?.toString() ?: "Unbekannt")
            .put("tlvs", tlvs)
            .toString()
    }

    /**
     * First IPv4 entry of a CDP address list: count (4), then protocol type, protocol length,
     * protocol (NLPID 0xCC is IP), address length (2) and the address.
     */
    private fun cdpIpv4(frame: ByteArray, start: Int, end: Int): String? {
        var pos = start + 4
        while (pos + 2 <= end) {
            val protoLen = frame[pos + 1].toInt() and 0xFF
            val isIp = protoLen == 1 && frame[pos + 2] == 0xCC.toByte()
            pos += 2 + protoLen
            if (pos + 2 > end) return null
            val addrLen = u16(frame, pos)
            pos += 2
            if (pos + addrLen > end) return null
            if (isIp && addrLen == 4) return ipv4(frame, pos)
            pos += addrLen
        }
        return null
    }

    /**
     * Chassis and port IDs: subtype 4 (chassis) or 3 (port) is a MAC address, the rest is text.
     */
    private fun idText(value: ByteArray): String {
        val isMac = value.size == 7 && (value[0].toInt() == 3 || value[0].toInt() == 4)
        return if (isMac) hex(value.copyOfRange(1, 7), ":") else text(value, 1, value.size - 1)
    }

    private fun text(bytes: ByteArray, start: Int, len: Int): String =
        String(bytes, start, len, Charsets.UTF_8).filter { it >= ' ' }.trim()

    private fun ipv4(bytes: ByteArray, start: Int): String =
        (start until start + 4).joinToString(".") { (bytes[it].toInt() and 0xFF).toString() }

    private fun hex(bytes: ByteArray, separator: String): String =
        bytes.joinToString(separator) { "%02X".format(it) }

    private fun u16(bytes: ByteArray, pos: Int): Int =
        ((bytes[pos].toInt() and 0xFF) shl 8) or (bytes[pos + 1].toInt() and 0xFF)

    private fun error(message: String): String = JSONObject().put("error", message).toString()
}
