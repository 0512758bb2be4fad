package com.weltetra.android.expenses;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow switches children without their animations, so the
 * listeners that the app hangs on them never run. This one leaves ViewAnimator's real code in
 * place, as the device runs it.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
