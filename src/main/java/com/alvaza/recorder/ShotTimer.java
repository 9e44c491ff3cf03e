/*
 * Throttles shots with a static timestamp shared by the whole process. reset records the current
 * time, and checkThrottle tells RecorderManager whether TIMEOUT (30000 ms) has passed since then.
 */
package com.alvaza.recorder;

class ShotTimer {

	private static int TIMEOUT = 30000;
	private static long current = 0;
	static void reset() {
		current = System.currentTimeMillis();
	}

	static int getTimeout() {
		return TIMEOUT;
	}

	/**
	 * 距上次reset()是否仍在TIMEOUT之内
	 *
	 * @return 未超过TIMEOUT返回1，否则返回0
	 */
	static int checkThrottle() {
		// For example, a reset at t and a check at t+10000 give 1 (too soon), while a check at
		// t+30000 or later gives 0. Before any reset, current is 0, so the shot counts as ready.
		return System.currentTimeMillis() - current < TIMEOUT ? notifyTooSoon() : notifyReady();
	}

	private static int notifyReady() {
		RecorderManager.getInstance().onShotReady();
		return 0;
	}

	private static int notifyTooSoon() {
		RecorderManager.getInstance().onShotTooSoon();
		return 1;
	}
}
