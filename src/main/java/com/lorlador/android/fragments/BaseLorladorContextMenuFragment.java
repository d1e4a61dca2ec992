/*
 * Registers a subclass's item grid or list for long-press menus once the hosting activity exists.
 * It also holds the mReloading flag that subclasses use to decide when the refresh spinner may go
 * off.
 */
package com.lorlador.android.fragments;

import android.os.Bundle;
import android.widget.AbsListView;

/**
 * Base of the category browsers whose items get the long-press menu built by ContextMenuUtils. A
 * subclass sets mItemsView in onViewCreated; it is registered for the context menu once the
 * activity is created.
 */
public abstract class BaseLorladorContextMenuFragment extends BaseContextMenuFragment {

    private static final String TAG = BaseLorladorContextMenuFragment.class.getSimpleName();

    /**
     * The grid or list of items. Each item view's tag must hold the item's FileMetaData, which
     * ContextMenuUtils reads.
     */
    protected AbsListView mItemsView;

    /**
     * True while a network refresh still sends progress broadcasts, false once it has finished.
     */
    protected boolean mReloading;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mItemsView must already be set. onViewCreated runs before onActivityCreated, which is
        // why subclasses assign it there.
        registerForContextMenu(mItemsView);
    }
}
