package com.unity3d.player;

import android.app.Activity;

/**
 * Plain stand-in for Unity's player, the host app that is not rebuilt here. It holds only what the
 * push service reads: the current activity, which stays null outside a running game.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
