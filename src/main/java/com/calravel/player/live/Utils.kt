package com.calravel.player.live

object Utils {
    const val FAKE_URI = "live://stream" // the bytes come from the data source
}
