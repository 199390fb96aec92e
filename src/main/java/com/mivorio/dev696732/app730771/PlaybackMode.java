/*
 * Declares a single mode, so values() holds only STREAM.
 */
package com.mivorio.dev696732.app730771;

/**
 * How remote tracks are played: STREAM plays them straight from their URL.
 */
public enum PlaybackMode {
    STREAM
}
