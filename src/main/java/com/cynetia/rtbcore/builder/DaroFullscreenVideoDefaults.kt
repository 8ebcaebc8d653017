package com.cynetia.rtbcore.builder

/** OMID-1: the fullscreen player reports to Open Measurement. */
internal val FULLSCREEN_API_FRAMEWORKS = listOf(7)

/** Static, HTML and iframe companions for the end card. */
internal val FULLSCREEN_COMPANION_TYPES = listOf(1, 2, 3)

internal val DEFAULT_FULLSCREEN_VIDEO_MIMES = listOf("video/mp4")

/** VAST 2.0, 3.0 and 4.0, inline and wrapper. */
internal val DEFAULT_FULLSCREEN_VIDEO_PROTOCOLS = listOf(2, 3, 5, 6, 7, 8)
