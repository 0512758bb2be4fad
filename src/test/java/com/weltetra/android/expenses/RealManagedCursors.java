package com.weltetra.android.expenses;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.database.Cursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own Activity shadow keeps managed cursors in a list of its own, so that they are
 * never deactivated on stop nor requeried on restart. This one hands them to Activity's real code,
 * as the device runs it.
 */
@Implements(Activity.class)
public class RealManagedCursors extends ShadowActivity {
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

    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        void startManagingCursor(Cursor cursor);

        @Direct
        void stopManagingCursor(Cursor cursor);
    }
}
