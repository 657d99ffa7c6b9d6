package app.control

import com.wellaria.sdk.S3DirectUploader

/**
 * Host and ports are nullable; the API key, provider and three flags never are.
 */
public data class DeploymentConfig(
    val wellariaApiKey: String,
    val serverHost: String?,
    val serverPort: Int?,
    val apiPort: Int?,
    val storageProvider: S3DirectUploader.StorageProvider,
    val autoRecordUpload: Boolean,
    val dimScreen: Boolean,
    val lockControls: Boolean
)
