package org.fenvavia.imsdroid.Utils;

/**
 * Object exposed to the portal pages' JavaScript as "CanvrsJsHandler". The pages shown here call
 * no native method through it; links that start a native action use djanah:// URLs, handled by
 * ExternalActions.
 */
public class JSInterfaceIves {
    private static final String TAG = JSInterfaceIves.class.getCanonicalName();

    public JSInterfaceIves() {
    }
}
