/*
 * Lists the egress types, each pairing a lowercase name with a distinct integer protocol code.
 */
package com.wellaria.sdk

enum class MediaEgressType(
    val value: String,
    val protocolValue: Int,
) {
    NONE("none", 0),
    SRT("srt", 1),
    RTMP("rtmp", 2),
    UDP("udp", 3),
    FILE("file", 4),
    ERTMP("ertmp", 5),
    NDI("ndi", 6),
    NDI_HX("ndi_hx", 7),
}
