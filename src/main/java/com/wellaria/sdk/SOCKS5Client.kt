package com.wellaria.sdk

/**
 * Minimal SOCKS5 client (no auth, CONNECT only).
 * Returns a socket connected through the proxy tunnel.
 */
class SOCKS5Client(
    private val serverHost: String,
    private val serverPort: Int = 1080,
) {
    companion object {
        private const val TAG = "SOCKS5Client"
    }

    suspend fun connect(host: String, port: Int): java.net.Socket {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val socket = java.net.Socket()
            try {
                socket.connect(java.net.InetSocketAddress(serverHost, serverPort), 10_000)

                val input = socket.getInputStream()
                val output = socket.getOutputStream()

                // SOCKS5 greeting: VER=5, NMETHODS=1, METHOD=0 (no auth)
                output.write(byteArrayOf(0x05, 0x01, 0x00))
                val greetResp = ByteArray(2)
                input.read(greetResp)
                if (greetResp[0] != 0x05.toByte() || greetResp[1] != 0x00.toByte()) {
                    socket.close(); throw Exception("SOCKS5 auth rejected")
                }

                // CONNECT request: VER=5, CMD=1, RSV=0, ATYP=3 (domain), domain, port
                val domBytes = host.toByteArray(Charsets.UTF_8)
                val req = ByteArray(7 + domBytes.size)
                req[0] = 0x05 // VER
                req[1] = 0x01 // CMD = CONNECT
                req[2] = 0x00 // RSV
                req[3] = 0x03 // ATYP = domain
                req[4] = domBytes.size.toByte()
                System.arraycopy(domBytes, 0, req, 5, domBytes.size)
                req[5 + domBytes.size] = (port shr 8).toByte()
                req[6 + domBytes.size] = (port and 0xFF).toByte()
                output.write(req)

                // Response: VER=5, REP, RSV, ATYP, ...
                val resp = ByteArray(10)
                input.read(resp, 0, 4)
                if (resp[1] != 0x00.toByte()) {
                    socket.close(); throw Exception("SOCKS5 connect failed: ${resp[1]}")
                }

                // drain the rest of the response
                val atyp = resp[3].toInt() and 0xFF
                when (atyp) {
                    0x01 -> input.read(resp, 4, 6) // IPv4
                    0x03 -> { val len = input.read(); input.skip(len.toLong() + 2) } // domain
                    0x04 -> input.skip(18) // IPv6
                }
            } catch (e: Throwable) {
                socket.close(); throw e
            }

            socket
        }
    }
}
