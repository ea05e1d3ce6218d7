/*
 * Replaces Robolectric's dialog handling on every Activity with calls straight to the framework's
 * own methods. Each override forwards to the Dialogs reflector, whose @Direct methods run the real
 * Activity code instead of entering this shadow again.
 */
package com.galladex.umahkhoir;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's managed dialogs. Robolectric keeps an activity's dialogs in a map of its own, which
 * a recreated activity loses; this lets Activity's own showDialog, dismissDialog and removeDialog
 * run, so that a dialog is saved and restored with its activity as on a device.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);

        @Direct
        void dismissDialog(int id);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        // The one-argument form forwards with a null bundle, as the framework's showDialog(int)
        // does.
        reflector(Dialogs.class, activity).showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Dialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Dialogs.class, activity).removeDialog(id);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Dialogs.class, activity).dismissDialog(id);
    }
}
