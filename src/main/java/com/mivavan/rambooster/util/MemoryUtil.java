package com.mivavan.rambooster.util;

import android.app.ActivityManager;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

public class MemoryUtil {

	/**
	 * Clears the recent-task list. The removal call is a hidden ActivityManager method that only
	 * answers when the Xposed module grants it (callers check RamBoosterApplication.isXposedActive
	 * first); where it is absent nothing is removed.
	 */
	public static class TaskManager {

		private final ActivityManager mAm;

		public TaskManager(Context context) {
			mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		}

		public void clearRecentTasks() {
			try {
				// Integer.MAX_VALUE asks for every recent task. The flag leaves out tasks that can
				// no longer be launched.
				List<ActivityManager.RecentTaskInfo> tasks = mAm.getRecentTasks(
						Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
				// Looked up by reflection because removeTask is not in the public SDK. A failure
				// in the lookup or in any call ends the loop, so the remaining tasks stay.
				Method removeTask = ActivityManager.class.getMethod("removeTask", int.class);
				for (ActivityManager.RecentTaskInfo task : tasks) {
					removeTask.invoke(mAm, task.persistentId);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
