/*
 * Gson model for the floater position: buoy maps to gravity, buoy_ratio to percent.
 */
package com.valmelor.gamesdk.plugin.login.internal

import com.google.gson.annotations.SerializedName

data class FloaterConfig(
    @SerializedName("buoy")
    var gravity: Int = 0,
    @SerializedName("buoy_ratio")
    var percent: Int = 0
)
