package com.calravel.player

class SbtMediaItem(val url: String)
