package com.evvarex.sdk.media;

/**
 * Selects which stored media a cleanup pass removes.
 */
public enum CleanCondition {
    OLD, // Eliminaremos los medios antiguos
    ALL // eliminaremos todos, independientemente de su estado
}
