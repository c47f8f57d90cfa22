/*
 * Reports whether the device looks rooted by running RootBeer's checks, minus the BusyBox check,
 * on the current Unity activity.
 */
package com.alvolor.unityplugin.rootbeer;

import com.scottyab.rootbeer.RootBeer;
import com.unity3d.player.UnityPlayer;

public class RootbeerPlugin {
	private static final String TAG = "RootbeerPlugin";

	public static boolean isRooted() {
		RootBeer rootBeer = new RootBeer(UnityPlayer.currentActivity);
		return rootBeer.isRootedWithoutBusyBoxCheck();
	}
}
