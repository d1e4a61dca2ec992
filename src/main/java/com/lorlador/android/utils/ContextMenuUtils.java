/*
 * Turns a long-pressed row's FileMetaData, read from the row view's tag, into context menu items
 * and then into actions. menuCreator chooses which items to add from the fragment class passed in,
 * and gates each item on the file's path, database deletability, type, mime and favorite flag.
 * menuSelected later reads the same tag and runs the chosen action. Favorite changes go to
 * LorladorFavoriteService, share and delete open dialog fragments, and stream-with launches an
 * external viewer on a file URL built with the access token, or shows an error dialog.
 */
package com.lorlador.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorMenuItem;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.fragments.DocumentBrowserFragment;
import com.lorlador.android.fragments.FileStructureFragment;
import com.lorlador.android.fragments.MusicAlbumsFragment;
import com.lorlador.android.fragments.MusicTracksFragment;
import com.lorlador.android.fragments.PhotoAlbumFragment;
import com.lorlador.android.fragments.PhotoAlbumsBrowserFragment;
import com.lorlador.android.fragments.VideosBrowserFragment;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.services.LorladorFavoriteService;

/**
 * Builds and handles the long-press menus for file lists. The LorladorMenuItem ids added in
 * menuCreator must match the cases in menuSelected.
 */
public class ContextMenuUtils {

	private static final String TAG = ContextMenuUtils.class.getSimpleName();

	/**
	 * Every row view must carry its FileMetaData as its tag, and menuInfo must come from an
	 * AdapterView, or the casts below fail. A class that matches none of the three branches gets
	 * no items at all.
	 */
	@SuppressWarnings("rawtypes")
	public static void menuCreator(Class className, ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		Context context = v.getContext();
		LorladorDatabase db = LorladorDatabase.getInstance(context);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		FileMetaData file = (FileMetaData) info.targetView.getTag();
		int type = file.mType;
		String mime = file.mMime;
		boolean favorite = file.mIsFavorite;

		LogUtil.d(TAG, "Class name to crecate context menu for: " + className);
		LogUtil.d(TAG, "file path is: " + file.mPath);

		// In the file structure list, delete needs a non-null path that the database reports as
		// deletable, and share needs any non-null path. Only entries with type 0 can get
		// stream-with or a favorite item.
		if (className.equals(FileStructureFragment.class)) {
			if (file.mPath != null && db.deletablePathFromList(file.mPath)) {
				menu.add(0, LorladorMenuItem.CONTEXT_MENU_DELETE, 0,
						context.getString(R.string.context_menu_delete));
			}
			if (file.mPath != null) {
				menu.add(0, LorladorMenuItem.CONTEXT_MENU_SHARE, 0,
						context.getString(R.string.context_menu_share));
			}
			// For example, type 0 with mime "video/mp4" gets stream-with, while "text/plain" or a
			// null mime does not.
			if (type == 0
					&& (mime != null && (mime.startsWith("audio")
							|| mime.startsWith("video") || mime
								.startsWith("image")))) {
				menu.add(0, LorladorMenuItem.CONTEXT_MENU_OPEN_WITH, 0,
						context.getString(R.string.context_menu_stream_with));
			}
			// For type 0 exactly one of add-to-favorite or remove-from-favorite is added, chosen
			// by the favorite flag read above.
			if (type == 0 && !favorite) {
				menu.add(0, LorladorMenuItem.CONTEXT_MENU_ADD_TO_FAVORITE, 0,
						context.getString(R.string.context_menu_add_to_favorite));
			}
			if (type == 0 && favorite) {
				menu.add(
						0,
						LorladorMenuItem.CONTEXT_MENU_REMOVE_FROM_FAVORITE,
						0,
						context.getString(R.string.context_menu_remove_from_favorite));
			}
		} else if (className.equals(VideosBrowserFragment.class)
				|| className.equals(DocumentBrowserFragment.class)
				|| className.equals(PhotoAlbumFragment.class)
				|| className.equals(MusicTracksFragment.class)) {

			// Here share and one favorite toggle are always added, and delete is added only when
			// the database reports the path as deletable.
			if (db.deletablePathFromList(file.mPath)) {
				menu.add(0, LorladorMenuItem.CONTEXT_MENU_DELETE, 0,
						context.getString(R.string.context_menu_delete));
			}
			menu.add(0, LorladorMenuItem.CONTEXT_MENU_SHARE, 0, context.getString(R.string.context_menu_share));
			// Of the four list classes that reach this branch, only the document browser gets no
			// stream-with item.
			if(!className.equals(DocumentBrowserFragment.class) && !className.equals(PhotoAlbumsBrowserFragment.class)) {
				menu.add(0, LorladorMenuItem.CONTEXT_MENU_OPEN_WITH, 0,
						context.getString(R.string.context_menu_stream_with));
			}
			
			if (file.mIsFavorite) {
				menu.add(
						0,
						LorladorMenuItem.CONTEXT_MENU_REMOVE_FROM_FAVORITE,
						0,
						context.getString(R.string.context_menu_remove_from_favorite));
			} else {
				menu.add(0, LorladorMenuItem.CONTEXT_MENU_ADD_TO_FAVORITE, 0,
						context.getString(R.string.context_menu_add_to_favorite));
			}
		} else if (className.equals(PhotoAlbumsBrowserFragment.class)
				|| className.equals(MusicAlbumsFragment.class)) {
			// Album lists get only share and one favorite toggle, with no delete or stream-with.
			menu.add(0, LorladorMenuItem.CONTEXT_MENU_SHARE, 0, context.getString(R.string.context_menu_share));
			if (file.mIsFavorite) {
				menu.add(
						0,
						LorladorMenuItem.CONTEXT_MENU_REMOVE_FROM_FAVORITE,
						0,
						context.getString(R.string.context_menu_remove_from_favorite));
			} else {
				menu.add(0, LorladorMenuItem.CONTEXT_MENU_ADD_TO_FAVORITE, 0,
						context.getString(R.string.context_menu_add_to_favorite));
			}
		}
	}

	/**
	 * Reads the same row tag as menuCreator and dispatches on the item id. An id with no case does
	 * nothing.
	 */
	public static void menuSelected(Fragment fragment, MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int id = item.getItemId();
		FileMetaData file = (FileMetaData) info.targetView.getTag();

		switch (id) {
		case LorladorMenuItem.CONTEXT_MENU_ADD_TO_FAVORITE:
			LorladorFavoriteService.favoriteService(fragment.getActivity(),
					file);
			break;
		case LorladorMenuItem.CONTEXT_MENU_REMOVE_FROM_FAVORITE:
			LorladorFavoriteService.unfavoriteService(fragment.getActivity(),
					file);
			break;
		case LorladorMenuItem.CONTEXT_MENU_SHARE:
			GenerateShareLinkFragment shareLinkDialog = GenerateShareLinkFragment
					.newInstance(file);
			// commitAllowingStateLoss lets the dialog be added even after the activity has saved
			// its state, where a plain commit would throw.
			fragment.getFragmentManager().beginTransaction()
					.add(shareLinkDialog, null).commitAllowingStateLoss();
			break;
		case LorladorMenuItem.CONTEXT_MENU_DELETE:
			// The delete dialog also receives the pressed row view along with the file.
			DeleteConfirmationFragment deleteFragment = DeleteConfirmationFragment
					.newInstance(file, info.targetView);
			fragment.getFragmentManager().beginTransaction()
					.add(deleteFragment, null).commitAllowingStateLoss();
			break;
		case LorladorMenuItem.CONTEXT_MENU_OPEN_WITH: // stream with
			ApplicationPreferences preferences = new ApplicationPreferences(
					fragment.getActivity());
			String fileUrl = LorladorRESTApi.fileUrlBuilderUtil(file,
					preferences.getAccessToken());
			String mime = null;
			boolean intentIsSafe = false;

			if (file.mMime != null && fileUrl != null) {
				Intent stream = new Intent(Intent.ACTION_VIEW);
				if (file.mMime.startsWith("audio")) {
					mime = "audio/*";
				} else if (file.mMime.startsWith("video")) {
					mime = "video/*";
				} else if (file.mMime.startsWith("image")) {
					mime = "image/*";
				}
				stream.setDataAndType(Uri.parse(fileUrl), mime);

				// The viewer starts only if at least one activity resolves the Intent. A null
				// mime, a null URL or no matching app leaves intentIsSafe false.
				if (LorladorUtil.isIntentSafe(fragment.getActivity(), stream)) {
					intentIsSafe = true;
					fragment.getActivity().startActivity(stream);
				}
			}
			
			// This error dialog covers every case where no viewer was started.
			if(!intentIsSafe) {
			    ErrorAlertDialogFragment dialog = ErrorAlertDialogFragment
                        .newInstance(
                                null,
                                fragment.getString(R.string.no_available_application_for_stream),
                                false);
                fragment.getFragmentManager().beginTransaction()
                        .add(dialog, null).commitAllowingStateLoss();
			}

			break;
		}
	}
}
