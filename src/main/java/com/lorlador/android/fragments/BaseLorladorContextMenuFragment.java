package com.lorlador.android.fragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.utils.ContextMenuUtils;

/**
 * Base of the category browsers whose items get the long-press menu built by ContextMenuUtils. A
 * subclass sets mItemsView in onViewCreated; it is registered for the context menu once the
 * activity is created.
 */
public abstract class BaseLorladorContextMenuFragment extends SherlockFragment {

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

        registerForContextMenu(mItemsView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ContextMenuUtils.menuCreator(getClass(), menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // Ids 1000 to 1004 are the items ContextMenuUtils adds.
        switch (item.getItemId()) {
        case 1000:
        case 1001:
        case 1002:
        case 1003:
        case 1004:
            ContextMenuUtils.menuSelected(this, item);
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }
}
