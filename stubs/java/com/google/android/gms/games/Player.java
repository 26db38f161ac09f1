/*
 * Stand-in for Play Games' Player (a sign-in service's part, not served).
 */
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();
}
