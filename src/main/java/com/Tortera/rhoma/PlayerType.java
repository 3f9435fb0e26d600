/*
 * An enum with the single constant STREAM.
 */
package com.Tortera.rhoma;

/** How the service plays a track: streamed from its uri as it plays. */
public enum PlayerType {
    STREAM
}
