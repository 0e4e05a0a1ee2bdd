/*
 * Deferred setup task: when the delayed-initialization manager runs it, it calls init on the
 * owning page, which ignores repeat calls.
 */
package com.opera.android;

class SpeedDialFarmPage$1 extends DelayedInitializationManager.Task {
	final SpeedDialFarmPage page;

	SpeedDialFarmPage$1(SpeedDialFarmPage page, DelayedInitializationManager.TaskType taskName) {
		super(taskName);
        this.page = page;
	}

	@Override
	public void run() {
		page.init();
	}
}
