package com.belretra.traffic;

import android.app.Activity;

import java.util.Stack;

/**
 * The stack of open screens: each BaseActivity adds itself when created and leaves when destroyed.
 */
public class AppManager {

    private static final AppManager instance = new AppManager();

    private final Stack<Activity> activities = new Stack<>();

    public static AppManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
