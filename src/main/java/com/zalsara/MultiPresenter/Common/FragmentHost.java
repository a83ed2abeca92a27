/*
 * Two-way channel from fragments to their activity, keyed by string ids: onEvent is a one-way
 * notification, and query returns a value.
 */
package com.zalsara.MultiPresenter.Common;

/**
 * Implemented by the activity that hosts BaseFragment screens and BaseDialogFragment dialogs. They
 * send Commands ids with their arguments to onEvent and ask for values through query.
 */
public interface FragmentHost {
    void onEvent(String id, Object... args);

    Object query(String id, Object... args);
}
