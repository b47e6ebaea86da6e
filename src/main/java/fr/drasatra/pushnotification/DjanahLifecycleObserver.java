package fr.drasatra.pushnotification;

/**
 * Whether the application is in the foreground, as the push handling sees it; kept by the
 * application's lifecycle hooks.
 */
public class DjanahLifecycleObserver {
    public static boolean IS_APP_IN_FOREGROUND = false;
}
