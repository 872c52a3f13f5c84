/*
 * Timer task that reloads the current map layer's tile sources to refresh their timestamps. The
 * atomic flag makes a run that overlaps one still in progress return at once.
 */
package com.velnovel.nauticalnav;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class TimestampsUpdateTask extends TimerTask {
	
	AtomicInteger running = new AtomicInteger(0);
	
	@Override
	public void run() {
		if(!this.running.compareAndSet(0, 1)) return;
		try {
			// Update the current layer's time stamps.
			String layer = Prefs.layer;
			if(layer != null && !layer.isEmpty()) {
				MapController.loadTileSources(layer, false);
			}
		}finally {
			if(!this.running.compareAndSet(1, 0)) {
				AppLogger.logMessage("Logic error in sync block : TimestampsUpdateTimerTask!");
			}
		}
	}
}
