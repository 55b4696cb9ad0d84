package com.mivorio.dev341420.app417183;

/**
 * How the audio pages play their tracks.
 */
public enum PlayerType {
    STREAM
}
