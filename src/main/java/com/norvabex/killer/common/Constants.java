package com.norvabex.killer.common;

/**
 * Shared constants of the text-file helpers.
 */
public interface Constants {
}
