/*
 * Sealed choice of upload path, so a when over it needs only two branches to be exhaustive.
 */
package com.wellaria.sdk

sealed class BoosterUploadInterface {
    /**
     * A single shared object, so every Cellular value is the same instance.
     */
    object Cellular : BoosterUploadInterface()
    data class Named(val interfaceName: String) : BoosterUploadInterface()
}
