/*
 * Routes a fragment's long-press menus through ContextMenuUtils. Building the menu passes the
 * concrete subclass's class along with the menu, the pressed view and its info. On selection, only
 * five shared item ids go to ContextMenuUtils, together with this fragment, and they count as
 * handled. Every other id is left to the superclass, so its result decides whether the selection
 * was consumed.
 */
package com.lorlador.android.fragments;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.LorladorMenuItem;
import com.lorlador.android.utils.ContextMenuUtils;

/**
 * Base of the fragments whose registered views get the long-press menu built by ContextMenuUtils.
 * The subclass registers its item views; each item view's tag must hold the item's FileMetaData,
 * which ContextMenuUtils reads.
 */
public abstract class BaseContextMenuFragment extends SherlockFragment {

    private static final String TAG = BaseContextMenuFragment.class.getSimpleName();

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // getClass() gives the runtime subclass, not this base class, so ContextMenuUtils receives
        // the actual fragment type.
        ContextMenuUtils.menuCreator(getClass(), menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case LorladorMenuItem.CONTEXT_MENU_ADD_TO_FAVORITE:
        case LorladorMenuItem.CONTEXT_MENU_REMOVE_FROM_FAVORITE:
        case LorladorMenuItem.CONTEXT_MENU_SHARE:
        case LorladorMenuItem.CONTEXT_MENU_DELETE:
        case LorladorMenuItem.CONTEXT_MENU_OPEN_WITH:
            // These five ids are always reported as handled, whatever ContextMenuUtils does with
            // them.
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
