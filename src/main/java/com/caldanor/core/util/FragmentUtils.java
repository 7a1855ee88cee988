package com.caldanor.core.util;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts fragments into a container view and runs background tasks. A fragment is added under its
 * class name as tag unless a tag is given; addToBackStack lets back return to the one before.
 */
public class FragmentUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void addFragment(int containerId, FragmentManager manager, Fragment fragment, boolean addToBackStack) {
        addFragment(containerId, manager, fragment, fragment.getClass().getSimpleName(), addToBackStack);
    }

    public static void addFragment(int containerId, FragmentManager manager, Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = manager.beginTransaction().add(containerId, fragment, tag);
        commit(transaction, tag, addToBackStack);
    }

    public static void addFragmentWithoutTag(int containerId, FragmentManager manager, Fragment fragment, boolean addToBackStack) {
        commit(manager.beginTransaction().add(containerId, fragment), null, addToBackStack);
    }

    public static void replace(int containerId, FragmentManager manager, Fragment fragment, boolean addToBackStack) {
        String tag = fragment.getClass().getSimpleName();
        commit(manager.beginTransaction().replace(containerId, fragment, tag), tag, addToBackStack);
    }

    /**
     * Shows the fragment in the container in place of whatever was there.
     */
    public static void showFragment(int containerId, FragmentManager manager, Fragment fragment, boolean addToBackStack) {
        replace(containerId, manager, fragment, addToBackStack);
    }

    private static void commit(FragmentTransaction transaction, String tag, boolean addToBackStack) {
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    public static boolean canGoBack(FragmentManager manager) {
        return manager.getBackStackEntryCount() > 0;
    }

    public static boolean isLastFragment(FragmentManager manager) {
        return manager.getBackStackEntryCount() <= 1;
    }

    /**
     * Pops the top fragment; false when there was none to pop.
     */
    public static boolean popBackStack(FragmentManager manager) {
        if (!canGoBack(manager)) {
            return false;
        }
        manager.popBackStack();
        return true;
    }

    public static boolean popBack(FragmentManager manager) { return popBackStack(manager); }

    public static boolean handleBackPressed(FragmentManager manager) { return popBackStack(manager); }

    /**
     * Back inside the activity: pops a fragment, or closes the activity when none is left.
     */
    public static void goBack(Activity activity) {
        if (activity instanceof androidx.fragment.app.FragmentActivity
                && popBackStack(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager())) {
            return;
        }
        activity.finish();
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void runInBackground(Runnable task) { execute(task); }

    public static void runTask(Runnable task) { execute(task); }
}
