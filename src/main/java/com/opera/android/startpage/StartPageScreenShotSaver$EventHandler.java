/*
 * Turns app events into worker messages for the saver: orientation and bar placement changes send
 * what 1 and 2, while saved favorites and night mode toggles send 0 to invalidate every
 * screenshot. Events that arrive before the worker handler exists are dropped.
 */
package com.opera.android.startpage;

import com.opera.android.ScreenOrientationChangedEvent;
import com.opera.android.favorites.FavoriteManager$FavoritesSavedEvent;

import unnamed.NightModeEvent;
import unnamed.PlacementChangedEvent;

class StartPageScreenShotSaver$EventHandler {

	public void onScreenOrientationChanged(ScreenOrientationChangedEvent e) {
		if (saver.workerHandler != null) {
			saver.workerHandler.obtainMessage(1, 0, 0, null).sendToTarget();
		}
	}

	public void onActionBarPlacementUpdated(PlacementChangedEvent e) {
		if (saver.workerHandler != null) {
			saver.workerHandler.obtainMessage(2, 0, 0, null).sendToTarget();
		}
	}

	public void onFavoritesSaved(FavoriteManager$FavoritesSavedEvent e) {
		if (saver.workerHandler != null) {
			saver.workerHandler.obtainMessage(0, 0, 0, null).sendToTarget();
		}
	}

	public void onNightModeToggle(NightModeEvent e) {
		if (saver.workerHandler != null) {
			saver.workerHandler.obtainMessage(0, 0, 0, null).sendToTarget();
		}
	}

	public void onBackgroundChanged(BackgroundChangedEvent e) {
		// Unlike the other events, a hidden background invalidates directly on the posting thread
		// rather than through the worker.
		if (!e.visible) {
			saver.invalidateScreenShots();
		}
	}

	StartPageScreenShotSaver saver;
}
