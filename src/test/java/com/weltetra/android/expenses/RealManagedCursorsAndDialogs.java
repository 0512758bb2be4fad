package com.weltetra.android.expenses;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own Activity shadow keeps managed cursors and dialogs in lists of its own: cursors
 * are never deactivated on stop nor requeried on restart, and a dialog is prepared only when it is
 * first created. This one hands both to Activity's real code, as the device runs it.
 */
@Implements(Activity.class)
public class RealManagedCursorsAndDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void startManagingCursor(Cursor cursor) {
        reflector(DirectActivity.class, activity).startManagingCursor(cursor);
    }

    @Implementation
    @Override
    protected void stopManagingCursor(Cursor cursor) {
        reflector(DirectActivity.class, activity).stopManagingCursor(cursor);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(DirectActivity.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(DirectActivity.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(DirectActivity.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        void startManagingCursor(Cursor cursor);

        @Direct
        void stopManagingCursor(Cursor cursor);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
