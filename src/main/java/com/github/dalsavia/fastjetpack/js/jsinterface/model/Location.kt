/*
 * Immutable address value: province, city and district names, AOI and POI names, street, and
 * latitude and longitude.
 */
package com.github.dalsavia.fastjetpack.js.jsinterface.model

data class Location(
    val province: String,
    val city: String,
    val district: String,
    val aoiName: String,
    val poiName: String,
    val street: String,
    val lat: Double,
    val lng: Double,
)
