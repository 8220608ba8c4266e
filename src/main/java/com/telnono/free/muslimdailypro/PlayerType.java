package com.telnono.free.muslimdailypro;

/**
 * How the audio screens play remote tracks: STREAM plays them straight from their URL.
 */
enum PlayerType {
    STREAM
}
