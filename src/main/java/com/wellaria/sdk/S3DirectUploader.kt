package com.wellaria.sdk

/**
 * Uploads files straight to object storage through the upload control plane.
 */
class S3DirectUploader {

    /** Object storage behind the control plane; [wireName] is its name in configs and queues. */
    enum class StorageProvider(val wireName: String) {
        S3("s3"),
        CLOUDFLARE_R2("r2");

        companion object {
            /** The provider with this wire name; anything else is Cloudflare R2, the default. */
            @JvmStatic
            fun fromWire(value: String?): StorageProvider = entries.firstOrNull { it.wireName == value } ?: CLOUDFLARE_R2
        }
    }
}
