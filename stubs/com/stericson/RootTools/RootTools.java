/*
 * Stand-in for the RootTools library (not served by Maven Central): it stands for a device without
 * root access, so it grants no root and runs no command.
 */
package com.stericson.RootTools;

import android.content.Context;

public class RootTools {

	public static boolean debugMode = false;

	/**
	 * Always false; RootTools requests root through su.
	 */
	public static boolean isAccessGiven() {
		return false;
	}

	public static boolean isBusyboxAvailable() {
		return false;
	}

	public static void offerBusyBox(Context context) {
	}

	public static boolean remount(String file, String mountType) {
		return false;
	}

	public static void sendShell(String command, int timeout) {
	}

	public static void restartAndroid() {
	}
}
