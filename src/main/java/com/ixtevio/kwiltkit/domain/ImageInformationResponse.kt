package com.ixtevio.kwiltkit.domain

import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProvider

/** The server's answer to an image-information request (JSON): the details in `data`. */
class ImageInformationResponse {
    var data: ImageInformationResponseData? = null
}

/**
 * Details of one image, from the server's index or read on the device: name, place, size,
 * dimensions, location, camera settings and tags. The camera values are kept as text.
 */
class ImageInformationResponseData {
    var name: String? = null
    var description: String? = null
    var folder: String? = null
    var path: List<String> = ArrayList()
    var timeTaken: String? = null
    var size: Long? = null
        private set
    var width: Int? = null
    var height: Int? = null
    var city: String? = null
    var country: String? = null
    var latitude: Float? = null
    var longitude: Float? = null
    var altitude: Float? = null
        private set
    var exposure: String? = null
        private set
    var aperture: String? = null
        private set
    var focalLength: String? = null
        private set
    var iso: String? = null
        private set
    var cameraMake: String? = null
    var cameraModel: String? = null
    var tags: String? = null
    var storageProvider: StorageProvider? = null

    fun setSize(size: Long) { this.size = size }
    fun setAltitude(altitude: Float) { this.altitude = altitude }
    fun setExposure(value: Float?) { exposure = value?.toString() }
    fun setAperture(value: Float?) { aperture = value?.toString() }
    fun setFocalLength(value: Float?) { focalLength = value?.toString() }
    fun setIso(value: Float?) { iso = value?.toString() }
}

/** One entry of a media device's file-information answer (JSON); the values are text. */
class NewImageInformationResponseData {
    var imageSize: String? = null
    var description: String? = null
    var folder: String? = null
    var timeTaken: String? = null
    var city: String? = null
    var country: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var altitude: String? = null
    var exposure: String? = null
    var aperture: String? = null
    var focalLength: String? = null
    var iso: String? = null
    var cameraMake: String? = null
    var cameraModel: String? = null
}
