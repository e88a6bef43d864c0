package com.example.alessamusicplayer

// Clase de datos limpia para fácil acceso
data class MusicFile(
    val id: String,
    val path: String,
    val title: String,
    val artist: String,
    val album: String,
    val duration: String,
    val albumId: Long
)
