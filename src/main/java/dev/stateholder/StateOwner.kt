package dev.stateholder

import kotlinx.coroutines.flow.StateFlow

/** Owns a [state] that callers observe. */
public interface StateOwner<T> {
    public val state: StateFlow<T>
}
