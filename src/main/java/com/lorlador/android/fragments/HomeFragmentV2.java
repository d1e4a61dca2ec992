/*
 * Builds the home screen: a folders header row above a drag-reorderable list of five category rows
 * (photos 0, music 1, videos 2, documents 3, favorites 4), each holding a horizontal preview list
 * fed by a cursor loader whose id equals the category index. A row can be slid sideways to reveal
 * a switch that toggles it between recently added files and most recent previews. For categories 0
 * to 3, recently added mode first sends a server request. A broadcast then restarts that
 * category's loader, and a shared counter ends the pull-to-refresh indicator once every
 * outstanding request has reported. Capturing a photo or video, or picking existing files, leads
 * to a destination picker and then to an upload on a background thread. The adapters are created
 * in onViewCreated before onActivityCreated starts the loaders, and the refresh attacher taken
 * there must exist before onResume runs.
 */
package com.lorlador.android.fragments;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorApplication;
import com.lorlador.android.LorladorMenuItem;
import com.lorlador.android.LorladorRequestCode;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.R;
import com.lorlador.android.activities.DocumentBrowserActivity;
import com.lorlador.android.activities.FavoritesActivity;
import com.lorlador.android.activities.FileExplorerActivity;
import com.lorlador.android.activities.FileStructureActivity;
import com.lorlador.android.activities.FileUploadActivity;
import com.lorlador.android.activities.HomeScreenActivity;
import com.lorlador.android.activities.MusicBrowserActivity;
import com.lorlador.android.activities.NewVersionTourActivity;
import com.lorlador.android.activities.PhotoAlbumsBrowserActivity;
import com.lorlador.android.activities.VideosBrowserActivity;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.Highlight;
import com.lorlador.android.data.LorladorDatabase;
import com.lorlador.android.services.LorladorUploader;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.ImageUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.views.DragListener;
import com.lorlador.android.views.DragNDropListView;
import com.lorlador.android.views.DropListener;
import com.lorlador.android.views.HorizontalListView;
import com.lorlador.android.views.RemoveListener;
import com.lorlador.android.views.SecretSwitch;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Serves as the loader callbacks for all five categories, with each loader id doubling as the
 * index into mInnerListAdapters, and as the pull-to-refresh listener for the preview list.
 */
public class HomeFragmentV2 extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, PullToRefreshAttacher.OnRefreshListener {
	public static final String FRAGMENT_TAG = "HomeFragmentV2";
	private final static String TAG = HomeFragmentV2.class.getSimpleName();

	private ApplicationPreferences mPrefs;
	private LorladorDatabase mDatabase;
	/**
	 * Results of the last document checks, kept so the switch listener can compare old and new
	 * values and redraw the rows only when a value changes.
	 */
	private boolean mbFavoriteHasDoc = false, mbDocumentEmpty = true;
	private View mFolders;
	/**
	 * Number of category rows; every per-category list below is indexed 0 to 4 in the order
	 * photos, music, videos, documents, favorites.
	 */
	private static final int CATEGORY_COUNT = 5;
	/**
	 * Item count passed with each recently added request to the server.
	 */
	private static final int NUMBER_OF_RECENTLY_ADDED = 10;
	/**
	 * One cursor adapter per category index, filled in index order in onViewCreated;
	 * onLoadFinished and onLoaderReset reach the right one through the loader id.
	 */
	private ArrayList<CategoryInnerListAdapter> mInnerListAdapters = new ArrayList<CategoryInnerListAdapter>(
			CATEGORY_COUNT);
	/**
	 * Raw touch coordinates per row position, set on ACTION_DOWN and zeroed on ACTION_UP; the
	 * previews adapter constructor resets both lists to five zeros.
	 */
	private ArrayList<Float> mOffsetXList = new ArrayList<Float>(CATEGORY_COUNT);
	private ArrayList<Float> mOffsetYList = new ArrayList<Float>(CATEGORY_COUNT);
	/**
	 * True for a row position between its ACTION_DOWN and ACTION_UP.
	 */
	private ArrayList<Boolean> mDragModeList = new ArrayList<Boolean>(
			CATEGORY_COUNT);
	
	/**
	 * Per category, true means the row shows recently added files (ten favorites for category 4)
	 * and false means most recent previews; onCreate fills it with true before anything reads it.
	 */
	private ArrayList<Boolean> mbRecentlyAddedMode = new ArrayList<Boolean>(
			CATEGORY_COUNT);

	private DragNDropListView mPreviewsList;
	private PreviewsListAdapter mPreviewsListAdapter;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts for the
	 * fragment's whole lifetime, including while paused.
	 */
	private RecentlyAddedRefreshReceiver mRefreshReceiver = new RecentlyAddedRefreshReceiver();
	private IntentFilter mFilter = new IntentFilter(
			"com.lorlador.android.ACTION_REFRESH_RECENTLY_ADDED_FILES");
	/**
	 * Outstanding recently added requests: getRecentlyAdded increments it, each refresh broadcast
	 * decrements it, and the refresh indicator completes when it reaches zero.
	 */
	private AtomicInteger mRefreshRequestCount = new AtomicInteger(0);

	/**
	 * Moves a dragged row one step at a time, swapping neighbours, so the rows between shift by
	 * one. For example, from 2 to 4 swaps (2,3) and then (3,4): the dragged entry ends at 4 and
	 * the entries at 3 and 4 move up to 2 and 3.
	 */
	private DropListener mDropListener = new DropListener() {
		@Override
		public void onDrop(int from, int to) {
			// The list's adapter is wrapped in a HeaderViewListAdapter because of the folders
			// header, so the previews adapter is unwrapped before each call.
			ListAdapter adapter = mPreviewsList.getAdapter();
			if (from < to) {
				int cfrom = from;

				for (int i = from + 1; i <= to; i++) {
					((PreviewsListAdapter) ((HeaderViewListAdapter) adapter)
							.getWrappedAdapter()).onDrop(cfrom, i);
					// Redraws after each single swap so the visible rows follow every intermediate
					// step.
					mPreviewsList.invalidateViews();
					cfrom++;
				}
			} else {
				int cfrom = from;
				// Moving upward walks down from the source; when from equals to, neither loop runs
				// and nothing changes.
				for (int i = from - 1; i >= to; i--) {
					((PreviewsListAdapter) ((HeaderViewListAdapter) adapter)
							.getWrappedAdapter()).onDrop(cfrom, i);
					mPreviewsList.invalidateViews();
					cfrom--;
				}
			}
		}
	};

	/**
	 * Removes the entry at the reported position from the previews adapter and redraws.
	 */
	private RemoveListener mRemoveListener = new RemoveListener() {
		public void onRemove(int which) {
			ListAdapter adapter = mPreviewsList.getAdapter();
			((PreviewsListAdapter) ((HeaderViewListAdapter) adapter)
					.getWrappedAdapter()).onRemove(which);
			mPreviewsList.invalidateViews();
		}
	};

	/**
	 * Hides the dragged row and its grip while the floating copy is shown, and restores both on
	 * drop.
	 */
	private DragListener mDragListener = new DragListener() {

		// Captured in onStartDrag and written back in onStopDrag, so each stop must follow the
		// start for the same view.
		int defaultBackgroundColor;

		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		@Override
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			ImageView iv = (ImageView) itemView
					.findViewById(R.id.category_drag_icon);
			if (iv != null) {
				iv.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView) itemView
					.findViewById(R.id.category_drag_icon);
			if (iv != null) {
				iv.setVisibility(View.VISIBLE);
			}
		}

	};

	/**
	 * Binds one category's cursor rows into Highlight objects, then sets each item's placeholder,
	 * thumbnail request and layout according to the category and the MIME type.
	 */
	private class CategoryInnerListAdapter extends CursorAdapter {
		private LayoutInflater mInflater;
		/**
		 * Category index 0 to 4, which selects the switch branch in bindView.
		 */
		private int mCategoryType = 0;
		/**
		 * Chooses between the two favorites column layouts; it only matters when mCategoryType is
		 * 4.
		 */
		private boolean mbRecentlyAdded;

		public CategoryInnerListAdapter(Context context, Cursor c, int flags,
				int category, boolean bRecentlyAdded) {
			super(context, c, flags);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mCategoryType = category;
			mbRecentlyAdded = bRecentlyAdded;
		}
		
		/**
		 * Changes only how later binds read columns; the caller must also restart the loader so
		 * the cursor layout matches.
		 */
		public void setRecentlyAddedView(boolean bRecentlyAddedView)
		{
			mbRecentlyAdded = bRecentlyAddedView;
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			ImageView img = (ImageView) view.findViewById(R.id.item_img_main);
			TextView filetext = (TextView) view.findViewById(R.id.item_name);
			ImageView staImg = (ImageView) view
					.findViewById(R.id.item_static_img);

			// A fresh Highlight per bind; it ends up as the tag the item click listener reads.
			Highlight file = new Highlight();

			// The favorites cursor and the recently added cursor have different column layouts
			if (mCategoryType == 4
					&& mbRecentlyAdded) {
				// Ten-favorites layout: column 8 is the favorite flag, and rows whose flag is not
				// 1 fill no fields. Here the path is column 6 and the server id column 5, the
				// reverse of the other layout.
				int isFavorite = c
						.getInt(8);
				if (isFavorite == 1) {
					file.mAlbum = c
							.getString(1);
					file.mArtist = c
							.getString(2);
					file.mName = c
							.getString(3);
					file.mMime = c
							.getString(4);
					file.mPath = c
							.getString(6);
					file.mServerId = c
							.getString(5);
					file.mSize = c
							.getString(7);
					file.mIsFavorite = (c
							.getInt(8) == 1) ? true
							: false;
					file.mFileType = c
							.getInt(10);
				}
			} else {
				// Preview and recently added layout: columns 1 to 9 hold album, artist, name,
				// MIME, path, type, server id, size and file type.
				file.mAlbum = c
						.getString(1);
				file.mArtist = c
						.getString(2);
				file.mName = c
						.getString(3);
				file.mMime = c
						.getString(4);
				file.mPath = c
						.getString(5);
				file.mType = c
						.getInt(6);
				file.mServerId = c
						.getString(7);
				file.mSize = c
						.getString(8);
				file.mFileType = c
						.getInt(9);
				// Only the favorites preview cursor has the extra columns 10 (last known position)
				// and 11 (category name).
				if (mCategoryType == 4) {
					file.mLastKnownPosition = c
							.getLong(10);
					String strCat = c
							.getString(11);
					if (strCat.equals("favorites")) {
						file.mIsFavorite = true;
					}
				}
			}

			// Rows without a MIME type end the bind here, so the view's content and tags are left
			// unchanged.
			if (file.mMime == null) {
				return;
			}

			// Audio items load their album so that the album's thumbnail can be used in place of
			// the file's own.
			if (file.mMime.contains("audio")) {
				Album album = mDatabase.getAlbum(file.mAlbum);
				file.mAlbumDetail = album;
			}
			filetext.setTextSize(10);

			LayoutParams imglp = (RelativeLayout.LayoutParams) img
					.getLayoutParams();
			// Items are 85dp squares with a 3dp margin; the name text is given the same width.
			int picDim = (int) ImageUtil.dipToPixel(getResources(), 85);
			int spacebtpic = (int) ImageUtil.dipToPixel(getResources(), 3);
			imglp.setMargins(spacebtpic, spacebtpic, spacebtpic, spacebtpic);
			imglp.width = picDim;
			imglp.height = picDim;

			LayoutParams textlp = (RelativeLayout.LayoutParams) filetext
					.getLayoutParams();
			textlp.width = picDim;
			textlp.height = LayoutParams.WRAP_CONTENT;

			// Each bind makes its own AQuery on the context to load the thumbnail asynchronously.
			AQuery aq = new AQuery(context);
			String token = mPrefs.getAccessToken();
			String url;
			String mime = file.mMime;

			// A placeholder chosen by MIME prefix is set first and stays unless the thumbnail load
			// replaces it.
			if (mime.startsWith("audio")) {
				img.setImageResource(R.drawable.shelf_no_thumb_music);
			} else if (mime.startsWith("image")) {
				img.setImageResource(R.drawable.shelf_no_thumb_photo);
			} else if (mime.startsWith("video")) {
				img.setImageResource(R.drawable.shelf_no_thumb_video);
			} else {
				img.setImageResource(R.drawable.shelf_no_thumb_document);
			}

			switch (mCategoryType) {
			// Photos show only the cropped thumbnail, with no name and no overlay image.
			case 0:
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				filetext.setVisibility(View.GONE);
				staImg.setVisibility(View.GONE);

				url = LorladorRESTApi.getThumbnailUrl(file, token, picDim,
						picDim);
				if (url != null) {
					// AQuery's image call with memory and file caching, a target width of picDim
					// and a fallback drawable used when the load fails.
					aq.id(img)
							.image(url, true, true, picDim,
									R.drawable.shelf_no_thumb_photo).visible();
				}

				break;
			// Music shows the file name and uses album art when an album was found.
			case 1:
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				filetext.setText(file.mName);
				staImg.setVisibility(View.GONE);
				filetext.setVisibility(View.VISIBLE);
				if (file.mAlbumDetail != null) {
					url = LorladorRESTApi.getThumbnailUrl(file.mAlbumDetail,
							token, picDim, picDim);
				} else {
					url = LorladorRESTApi.getThumbnailUrl(file, token, picDim,
							picDim);
				}
				if (url != null) {
					aq.id(img)
							.image(url, true, true, picDim,
									R.drawable.shelf_no_thumb_music).visible();
				}
				break;
			// Videos show the thumbnail with the static overlay image made visible.
			case 2:
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				filetext.setVisibility(View.GONE);
				staImg.setVisibility(View.VISIBLE);
				url = LorladorRESTApi.getThumbnailUrl(file, token, picDim,
						picDim);
				if (url != null) {
					aq.id(img)
							.image(url, true, true, picDim,
									R.drawable.shelf_no_thumb_video).visible();
				}
				break;
			// Documents get fresh text layout params that place the name below the image, centred,
			// with 3dp side padding and 5dp bottom padding.
			case 3:
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imglp.width = picDim;
				imglp.height = picDim;
				imglp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				imglp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				filetext.setText(file.mName);
				filetext.setVisibility(View.VISIBLE);
				staImg.setVisibility(View.GONE);
				RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
						textlp.width, textlp.height);
				newParams.addRule(RelativeLayout.BELOW, img.getId());
				filetext.setLayoutParams(newParams);
				filetext.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				filetext.setPadding(
						(int) ImageUtil.dipToPixel(getResources(), 3),
						0,
						(int) ImageUtil.dipToPixel(getResources(), 3),
						(int) ImageUtil.dipToPixel(getResources(), 5));
				break;
			// Favorites mix types: the overlay shows only for video, and the name shows only for
			// files that are neither image nor video.
			case 4:
				if (mime.startsWith("video")) {
					staImg.setVisibility(View.VISIBLE);
				} else {

					staImg.setVisibility(View.GONE);
				}
				if (mime.startsWith("image") || mime.startsWith("video")) {
					filetext.setVisibility(View.GONE);
				} else {
					filetext.setVisibility(View.VISIBLE);
					filetext.setText(file.mName);
				}
	
				// Audio, image and video favorites load a thumbnail and leave the switch here;
				// other types fall through to the document-style layout below.
				if (mime.startsWith("audio") || mime.startsWith("image")
						|| mime.startsWith("video")) {
					img.setScaleType(ImageView.ScaleType.CENTER_CROP);
					if (file.mMime.contains("audio") && file.mAlbumDetail != null) {
						url = LorladorRESTApi.getThumbnailUrl(file.mAlbumDetail,
								token, picDim, picDim);
					} else {
						url = LorladorRESTApi.getThumbnailUrl(file, token,
								picDim, picDim);
					}
					if (url != null) {
						if (file.mMime.contains("audio"))
							aq.id(img)
									.image(url, true, true, picDim,
											R.drawable.shelf_no_thumb_music)
									.visible();
						else if (file.mMime.contains("video"))
							aq.id(img)
									.image(url, true, true, picDim,
											R.drawable.shelf_no_thumb_video)
									.visible();
						else if (file.mMime.contains("image"))
							aq.id(img)
									.image(url, true, true, picDim,
											R.drawable.shelf_no_thumb_photo)
									.visible();
						else
							aq.id(img).image(url, true, true).visible();
					}
					break;
				}

				// Documents show their name below the icon
				filetext.setVisibility(View.VISIBLE);
				// Reuses the existing text params, adding a rule that places the name below the
				// image.
				textlp.addRule(RelativeLayout.BELOW, img.getId());
				filetext.setLayoutParams(textlp);
				filetext.setGravity(Gravity.TOP);

				imglp.width = picDim;
				imglp.height = picDim;
				img.setPadding(0, 0, 0, 0);
				filetext.setPadding(
						(int) ImageUtil.dipToPixel(getResources(), 3), 0,
						(int) ImageUtil.dipToPixel(getResources(), 3),
						(int) ImageUtil.dipToPixel(getResources(), 5));
				filetext.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				break;
			}
			// Both the image and the item view carry the Highlight; the item click listener reads
			// it from the item view.
			img.setTag(file);
			view.setTag(file);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent; bindView then sets the sizes through the children's
			// layout params.
			View view = mInflater.inflate(R.layout.list_category_item, null);
			return view;
		}

	}

	/**
	 * Runs the category's database query off the UI thread, choosing the query by the category and
	 * by the recently added flag passed at creation.
	 */
	private static class CategoryLoader extends AsyncLoader<Cursor> {
		private int mCategory;
		private LorladorDatabase mDb;
		private boolean mbRecentlyAddedFiles;

		public CategoryLoader(Context context, int category, boolean bRecentlyAddedFiles) {
			super(context);
			mDb = LorladorDatabase.getInstance(context);
			mCategory = category;
			mbRecentlyAddedFiles = bRecentlyAddedFiles;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor c = null;
			if (mbRecentlyAddedFiles)
			{
				// Favorites in recently added mode read the ten-favorites query; other categories
				// read their locally stored recently added files.
				if (mCategory == 4) {
					c = mDb.getTenFavorites();
				}
				else
				{
					c = mDb.getRecentlyaddedFiles(mCategory);
				}
			}
			else
			{
				// Most recent previews mode uses the same query for every category.
				c = mDb.getMostRecentPreviews(mCategory);
			}
			if (c != null) {
				LogUtil.v(TAG, "Category loader current category: " + mCategory
						+ "cursor count: " + c.getCount());
			}
			// May return null, in which case onLoadFinished swaps in null and the row shows its
			// empty message.
			return c;
		}

	}

	/**
	 * Supplies the five category rows in their stored order; each entry's catIndex, not its
	 * position, picks the inner adapter, the texts and the View All target.
	 */
	private class PreviewsListAdapter extends BaseAdapter {
		public class PreviewCategory {
			String name;
			int catIndex;
		}

		ArrayList<PreviewCategory> mList = new ArrayList<PreviewCategory>(
				CATEGORY_COUNT);
		/**
		 * The holder last bound for each category index; the switch listener uses it to slide that
		 * row closed.
		 */
		Hashtable<Integer, PreviewsViewHolder> mPreviewsCategoryTable = new Hashtable<Integer, PreviewsViewHolder>();

		/**
		 * Resets the shared per-position lists and places each category at the position saved in
		 * preferences. The saved positions must each lie in 0 to 4, since ArrayList.set throws
		 * outside the list's size.
		 */
		public PreviewsListAdapter() {
			super();

			mList.clear();
			mOffsetXList.clear();
			mOffsetYList.clear();
			mDragModeList.clear();
			// Fills the list with five null slots so that set can place each category at any
			// index.
			for (int i = 0; i < CATEGORY_COUNT; i++) {
				mList.add(i, null);
				mDragModeList.add(i, false);
				mOffsetXList.add(i, 0.0f);
				mOffsetYList.add(i, 0.0f);
			}

			PreviewCategory pcPhotos = new PreviewCategory();
			pcPhotos.name = getResources().getString(
					R.string.category_title_photos);
			int index = mPrefs.getHomePreviewPhotos();
			pcPhotos.catIndex = 0;
			mList.set(index, pcPhotos);

			PreviewCategory pcMusic = new PreviewCategory();
			pcMusic.name = getResources()
					.getString(R.string.category_title_music);
			index = mPrefs.getHomePreviewMusic();
			pcMusic.catIndex = 1;
			mList.set(index, pcMusic);

			PreviewCategory pcVideos = new PreviewCategory();
			pcVideos.name = getResources()
					.getString(R.string.category_title_videos);
			index = mPrefs.getHomePreviewVideos();
			pcVideos.catIndex = 2;
			mList.set(index, pcVideos);

			PreviewCategory pcDocuments = new PreviewCategory();
			pcDocuments.name = getResources().getString(
					R.string.category_title_documents);
			index = mPrefs.getHomePreviewDocumetns();
			pcDocuments.catIndex = 3;
			mList.set(index, pcDocuments);

			PreviewCategory pcFavorites = new PreviewCategory();
			pcFavorites.name = getResources().getString(
					R.string.category_title_favorites);
			index = mPrefs.getHomePreviewFavorites();
			pcFavorites.catIndex = 4;
			mList.set(index, pcFavorites);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Kept in a field and set when the first row is inflated.
		 */
		LayoutInflater inflater;

		/**
		 * Inflates or reuses a row, positions the drag grip and the View All text against the
		 * screen width, attaches the category's inner adapter and empty message, and wires the
		 * touch, click and switch listeners.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogUtil.v(TAG, "----Current category group: "
					+ position
					+ " and category is "
					+ mList.get(position).name);
			View itemView = convertView;
			PreviewsViewHolder pvholder;
			if (itemView == null) {
				inflater = (LayoutInflater) getSherlockActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.list_preview_item, parent,
						false);

				pvholder = new PreviewsViewHolder();
				pvholder.secret = (SecretSwitch) itemView
						.findViewById(R.id.secret_switch);
				pvholder.secretll = (RelativeLayout) itemView
						.findViewById(R.id.secret_switch_ll_layout);
				pvholder.ll = (LinearLayout) itemView
						.findViewById(R.id.preview_ll_layout);
				pvholder.rl = (RelativeLayout) itemView
						.findViewById(R.id.preview_item_layout);
				pvholder.title = (TextView) itemView
						.findViewById(R.id.category_title);
				pvholder.tv = (TextView) itemView
						.findViewById(R.id.category_viewall);
				pvholder.draggrip = (ImageView) itemView
						.findViewById(R.id.category_drag_icon);
				pvholder.lv = (HorizontalListView) itemView
						.findViewById(R.id.category_preview_list);
				pvholder.emptytext = (TextView) itemView
						.findViewById(R.id.emptymessage);

				itemView.setTag(pvholder);
			} else {
				pvholder = (PreviewsViewHolder) convertView.getTag();
			}

			// API 13 and above read the size through getSize; older versions use the deprecated
			// getWidth.
			Display display = ((WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			int width = 0;
			if (LorladorUtil.getSDKVersion() >= 13) {
				display.getSize(size);
				width = size.x;
			} else {
				width = display.getWidth();
			}

			// The grip is 42px plus 20dp wide and centred. For example, at a width of 1080 and
			// density 3, grip_width = 42 + 60 = 102 and grip_x = 540 - 51 = 489.
			int grip_width = 42;
			grip_width += (int) (ImageUtil.dipToPixel(getResources(), 20));
			int grip_x = width / 2 - grip_width / 2;

			// The measured width of the text "View All" puts it 45dp from the right edge. For
			// example, 150px of text on a 1080px screen at density 3 gives 1080 - 150 - 135 = 795.
			Rect bounds = new Rect();
			Paint textPaint = pvholder.tv.getPaint();
			String text = "View All";
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			int viewallwidth = bounds.width();

	        int viewall_x = width - viewallwidth - (int) ImageUtil.dipToPixel(getResources(), 45);
			
			RelativeLayout.LayoutParams grip_p = (RelativeLayout.LayoutParams) pvholder.draggrip
					.getLayoutParams();
			grip_p.leftMargin = grip_x;

			pvholder.draggrip.setLayoutParams(grip_p);
			RelativeLayout.LayoutParams viewall_p = (RelativeLayout.LayoutParams) pvholder.tv
					.getLayoutParams();
			viewall_p.leftMargin = viewall_x;

			pvholder.tv.setLayoutParams(viewall_p);

			// The inner adapter is selected by catIndex so that a reordered row keeps its own
			// category's data.
			pvholder.lv.setAdapter(mInnerListAdapters.get(mList.get(position).catIndex));

			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) pvholder.lv
					.getLayoutParams();
			RelativeLayout.LayoutParams lsecretp = (RelativeLayout.LayoutParams) pvholder.secretll
					.getLayoutParams();
			LinearLayout.LayoutParams lemptyTextp = (LinearLayout.LayoutParams) pvholder.emptytext
					.getLayoutParams();
			
			llp.width = LayoutParams.MATCH_PARENT;
			lsecretp.width = (int) ImageUtil.dipToPixel(getResources(), 150);
			lsecretp.height = (int) ImageUtil.dipToPixel(getResources(), 142);
			lemptyTextp.width = LayoutParams.MATCH_PARENT;
			lemptyTextp.height = LayoutParams.MATCH_PARENT;
			// Documents and favorites rows are taller (a 120dp list and a 172dp switch area)
			// because their items can show a name under the icon; the other rows use 90dp and
			// 142dp.
			if (mList.get(position).catIndex == 3
					|| mList.get(position).catIndex == 4) {
				llp.height = (int) ImageUtil.dipToPixel(getResources(), 120);
				lsecretp.height = (int) ImageUtil
						.dipToPixel(getResources(), 172);
			} else {
				llp.height = (int) ImageUtil.dipToPixel(getResources(), 90);
				lsecretp.height = (int) ImageUtil.dipToPixel(getResources(), 142);
			}

			pvholder.lv.setLayoutParams(llp);
			pvholder.secretll.setLayoutParams(lsecretp);
			pvholder.emptytext.setLayoutParams(lemptyTextp);

			// The row, the empty message and the horizontal list all share one touch listener,
			// which finds the row through the holder tag.
			pvholder.rl.setOnTouchListener(mPreviewTouchListener);

			// The grip's tag is the row position.
			pvholder.draggrip.setTag(Integer.valueOf(position));

			pvholder.emptytext.setTextColor(getResources().getColor(R.color.dark_gray));	
			pvholder.emptytext.setTextSize(18);
			pvholder.emptytext.setShadowLayer(2, 0, 0.5f,
					getResources().getColor(R.color.silver));
			pvholder.emptytext.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams emptyTxp = (LinearLayout.LayoutParams) pvholder.emptytext
					.getLayoutParams();
			if (mList.get(position).catIndex == 3
					|| mList.get(position).catIndex == 4) {
				emptyTxp.height = (int) ImageUtil.dipToPixel(getResources(),
						120);
			} else {
				emptyTxp.height = (int) ImageUtil.dipToPixel(getResources(), 90);
			}
			emptyTxp.width = LayoutParams.MATCH_PARENT;
			pvholder.emptytext.setLayoutParams(emptyTxp);
			switch (mList.get(position).catIndex) {
			case 0: {
				pvholder.emptytext.setText(R.string.category_empty_photos_message);
				break;
			}
			case 1: {
				pvholder.emptytext.setText(R.string.category_empty_music_message);
				break;
			}
			case 2: {
				pvholder.emptytext.setText(R.string.category_empty_videos_message);
				break;
			}
			case 3: {
				pvholder.emptytext.setText(R.string.category_empty_documents_message);
				break;
			}
			case 4: {
				pvholder.emptytext.setText(R.string.category_empty_favorites_message);
				break;
			}
			}

			// The empty click handler makes the message clickable, so it consumes ACTION_DOWN and
			// keeps receiving the rest of the gesture, which the touch listener needs to see
			// ACTION_UP.
			pvholder.emptytext.setOnTouchListener(mPreviewTouchListener);
			pvholder.emptytext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// The horizontal list shows this message whenever its adapter has no items.
			pvholder.lv.setEmptyView(pvholder.emptytext);
			pvholder.lv.setOnTouchListener(mPreviewTouchListener);
			// Opens the tapped item with the intent chosen by getMostRecentAction; nothing starts
			// when no intent is found.
			pvholder.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					Highlight file = (Highlight) (v.getTag());
					Intent i = getMostRecentAction(file);

					if (i != null)
						getActivity().startActivity(i);
				}
			});
			switch (mList.get(position).catIndex) {
			case 0: {
				pvholder.title.setText(R.string.category_title_photos);
				break;
			}
			case 1: {
				pvholder.title.setText(R.string.category_title_music);
				break;
			}
			case 2: {
				pvholder.title.setText(R.string.category_title_videos);
				break;
			}
			case 3: {
				pvholder.title.setText(R.string.category_title_documents);
				break;
			}
			case 4: {
				pvholder.title.setText(R.string.category_title_favorites);
				break;
			}
			}

			// The View All text carries the category index and opens that category's browser,
			// logging an analytics event.
			pvholder.tv.setTag(Integer.valueOf(mList.get(position).catIndex));
			pvholder.tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = ((Integer) (v.getTag())).intValue();
					Intent action = null;
					switch (p) {
					case 0: {
						action = new Intent(getSherlockActivity(),
								PhotoAlbumsBrowserActivity.class);
						FlurryAgent.logEvent("home_viewPhotos");
						break;
					}
					case 1: {
						action = new Intent(getSherlockActivity(),
								MusicBrowserActivity.class);
						FlurryAgent.logEvent("home_viewMusic");
						break;
					}
					case 2: {
						action = new Intent(getSherlockActivity(),
								VideosBrowserActivity.class);
						FlurryAgent.logEvent("home_viewVideos");
						break;
					}
					case 3: {
						action = new Intent(getSherlockActivity(),
								DocumentBrowserActivity.class);
						FlurryAgent.logEvent("home_viewDocuments");
						break;
					}
					case 4: {
						action = new Intent(getSherlockActivity(),
								FavoritesActivity.class);
						FlurryAgent.logEvent("home_viewFavorites");
						break;
					}
					}

					if (action != null)
						getActivity().startActivity(action);
				}
			});
			// The switch and the View All text carry the category index, the title carries the row
			// position, and the message, list and slider carry the holder; the touch listener,
			// context menu and switch listener rely on these tags.
			pvholder.secret.setOnSwitchListener(mSwitchListener);
			pvholder.secret.setTag(Integer.valueOf(mList.get(position).catIndex));
			pvholder.title.setTag(Integer.valueOf(position));
			pvholder.emptytext.setTag(pvholder);
			pvholder.lv.setTag(pvholder);
			pvholder.ll.setTag(pvholder);
			// Overwrites any earlier holder for the same category, so the table always points to
			// the most recently bound row.
			mPreviewsCategoryTable.put(mList.get(position).catIndex, pvholder);
			return itemView;
		}

		/**
		 * Removes the entry at the given index without the header offset that onDrop applies.
		 */
		public void onRemove(int which) {
			if (which < 0 || which > mList.size())
				return;
			mList.remove(which);
		}

		/**
		 * Positions count the header row as 0, so entry indexes are position minus one. For
		 * example, a drop from 1 to 2 swaps entries 0 and 1. Afterwards each category's new index
		 * is saved by matching entry names against the localized titles.
		 */
		public void onDrop(int from, int to) {
			if (to < 1 || to > getCount())
				return;
			PreviewCategory temp = mList.get(from - 1);
			PreviewCategory tempto = mList.get(to - 1);

			mList.set(to - 1, temp);
			mList.set(from - 1, tempto);

			for (int i = 0; i < mList.size(); i++) {
				if (mList
						.get(i)
						.name
						.equals(getResources().getString(
								R.string.category_title_photos))) {
					mPrefs.setHomePreviewPhotos(i);
				} else if (mList
						.get(i)
						.name
						.equals(getResources().getString(
								R.string.category_title_music))) {
					mPrefs.setHomePreviewMusic(i);
				} else if (mList
						.get(i)
						.name
						.equals(getResources().getString(
								R.string.category_title_videos))) {
					mPrefs.setHomePreviewVideos(i);
				} else if (mList
						.get(i)
						.name
						.equals(getResources().getString(
								R.string.category_title_documents))) {
					mPrefs.setHomePreviewDocuments(i);
				} else if (mList
						.get(i)
						.name
						.equals(getResources().getString(
								R.string.category_title_favorites))) {
					mPrefs.setHomePreviewFavorites(i);
				}
			}

			return;
		}

	}

	/**
	 * Caches one category row's views, plus whether the row was left slid open.
	 */
	public class PreviewsViewHolder {
		public TextView title;
		TextView tv;
		TextView emptytext;
		HorizontalListView lv;
		SecretSwitch secret;
		RelativeLayout secretll;
		RelativeLayout rl;
		LinearLayout ll;
		ImageView draggrip;
		/**
		 * Set when a row is released slid out to the full switch width; the touch listener closes
		 * an open row when another row is touched.
		 */
		boolean mOpen = false;

		/**
		 * On API 11 and above, animates the slider's x back to 0 over 500ms; older versions reset
		 * its left margin at once with new params.
		 */
		public void closePreview() {

			if (LorladorUtil.getSDKVersion() >= 11) {
				ObjectAnimator translate = ObjectAnimator.ofFloat(ll, "x",
						ll.getX(), 0);
				translate.setDuration(500);
				translate.start();
			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.leftMargin = 0;
				ll.setLayoutParams(params);
			}
		}
	}

	/**
	 * Per-move deltas used to slide a row, updated on each ACTION_MOVE.
	 */
	private float diffX;
	private float diffY;
	/**
	 * Maximum slide distance, 150dp, set in onViewCreated; a row counts as open only when released
	 * at this position.
	 */
	private int mCategorySwitchWidth;
	private int sliderLeftPosition;
	/**
	 * The raw x of the last ACTION_DOWN; moving more than mContextMenuDistanceThreshold (8dp) from
	 * it turns a tap into a drag.
	 */
	private float contextMenuOriginX;
	private float mContextMenuDistanceThreshold;

	/**
	 * Sets up preferences, the database and the per-category modes, launches a tour if the account
	 * has not yet seen one, and registers the refresh receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPrefs = new ApplicationPreferences(getActivity());
		mDatabase = LorladorDatabase
				.getInstance(getActivity());
		
		for(int i = 0; i < CATEGORY_COUNT; i++)
		{
			mbRecentlyAddedMode.add(i, true);
		}
		
		String email = mPrefs.getEmail();
		boolean onboardShown = mDatabase.hasOnboardShownFor(email);
		boolean v2TourShown = mDatabase.hasV2TourShownFor(email);

		Intent tour = null;
		// Without onboarding the tour starts with camera setup; with onboarding done but no second
		// tour, it skips camera setup; otherwise no tour starts.
		if (!onboardShown) {
			tour = new Intent(getSherlockActivity(),
					NewVersionTourActivity.class);
			tour.setAction("show_camera_setup");
		} else if (!v2TourShown) {
			tour = new Intent(getSherlockActivity(),
					NewVersionTourActivity.class);
			tour.setAction("skip_camera_setup");
		}

		if (tour != null) {
			getSherlockActivity().startActivity(tour);
		}
		
		getActivity().registerReceiver(mRefreshReceiver, mFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_v2, container,
				false);
		return view;
	}

	/**
	 * Creates the previews adapter, adds the header before setting the adapter, installs the drag
	 * listeners and creates the five inner adapters that getView later attaches by category index.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mPreviewsList = (DragNDropListView) view
				.findViewById(R.id.list_previews);
		
		mPreviewsListAdapter = new PreviewsListAdapter();

		mFolders = View.inflate(getActivity(),
				R.layout.home_infinite_drive_layout, null);

		mFolders.setOnClickListener(mOnClickListener);
		mPreviewsList.addHeaderView(mFolders);

		mPreviewsList.setAdapter(mPreviewsListAdapter);

		if (mPreviewsList instanceof DragNDropListView) {
			mPreviewsList.setDropListener(mDropListener);
			mPreviewsList.setRemoveListener(mRemoveListener);
			mPreviewsList.setDragListener(mDragListener);
			mPreviewsList.setAcceptLongPress(true);
		}

		// Inner adapters start with no cursor and in recently added mode, matching
		// mbRecentlyAddedMode's initial values.
		mInnerListAdapters.add(0, new CategoryInnerListAdapter(getActivity(), null, 0,
				0, true));

		mInnerListAdapters.add(1, new CategoryInnerListAdapter(getActivity(), null, 0,
				1, true));

		mInnerListAdapters.add(2, new CategoryInnerListAdapter(getActivity(), null, 0,
				2, true));

		mInnerListAdapters.add(3, new CategoryInnerListAdapter(getActivity(), null, 0,
				3, true));

		mInnerListAdapters.add(4, new CategoryInnerListAdapter(getActivity(), null, 0,
				4, true));

		// Both distances are converted from dp once, here, for use by the touch listener.
		mCategorySwitchWidth = (int) ImageUtil.dipToPixel(getResources(), 150);
		mContextMenuDistanceThreshold = ImageUtil.dipToPixel(getResources(), 8);
	}

	/**
	 * Starts one loader per category; without a bundle onCreateLoader uses recently added mode.
	 * The cast requires that the host activity be HomeScreenActivity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null,
				this);
		getLoaderManager().initLoader(3, null, this);
		getLoaderManager().initLoader(4, null, this);
		getLoaderManager().initLoader(1, null, this);
		getLoaderManager().initLoader(2, null, this);

		mPullToRefreshAttacher = ((HomeScreenActivity) getActivity())
				.getPullToRefreshAttacher();
		mPullToRefreshAttacher.setRefreshableView(mPreviewsList, this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Reloads every row from cache on each resume. If no refresh is running, the counter is set
	 * back to zero so the next refresh counts from zero.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		reloadAllPreviews(false);

		LogUtil.d("PullToRefresh",
				"Am i still refreshing: "
						+ mPullToRefreshAttacher.isRefreshing());
		
		if(!mPullToRefreshAttacher.isRefreshing())
		{
			mPullToRefreshAttacher.setRefreshing(false);
			mRefreshRequestCount.set(0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy while getActivity is still available.
		getActivity().unregisterReceiver(mRefreshReceiver);
		super.onDestroy();
	}

	/**
	 * Reloads all five categories; forceRefresh is passed on as ignoreCache for server requests.
	 */
	private void reloadAllPreviews(boolean forceRefresh)
	{
		reloadPreviewForCategory(0, forceRefresh);
		reloadPreviewForCategory(1, forceRefresh);
		reloadPreviewForCategory(2, forceRefresh);
		reloadPreviewForCategory(3, forceRefresh);
		reloadPreviewForCategory(4, forceRefresh);
	}

	/**
	 * Favorites always restart their loader with the current mode. Other categories either send a
	 * server request, with the loader restarted later by the broadcast, or restart the preview
	 * loader directly.
	 */
	private void reloadPreviewForCategory(int category, boolean forceRefresh)
	{
		Bundle b = new Bundle();
		
		if(category == 4)
		{
			b.putBoolean("is_recently_added_file", mbRecentlyAddedMode.get(4));
			getLoaderManager().restartLoader(4, b, this);
		}
		else
		{
			if (mbRecentlyAddedMode.get(category) == true) {
				getRecentlyAdded(category,
						NUMBER_OF_RECENTLY_ADDED, forceRefresh);
			} else {
				b.putBoolean("is_recently_added_file", false);
				getLoaderManager().restartLoader(category, b, HomeFragmentV2.this);
			}
		}
	}
	
	/**
	 * Builds the menu for an empty row's message: photos and videos get capture and
	 * choose-existing items, while other categories add none.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The view's tag is the row holder, and its View All text carries the category index.
		PreviewsViewHolder holder = (PreviewsViewHolder) v.getTag();
		int catIndex = ((Integer) holder.tv.getTag()).intValue();
		switch (catIndex) {
		case 0: {
			menu.add(0, LorladorMenuItem.CONTEXT_MENU_ADD_PHOTO, 0,
					getResources().getString(R.string.context_menu_take_photo));
			menu.add(0, LorladorMenuItem.CONTEXT_MENU_CHOOSE_EXISTING, 0, getResources()
					.getString(R.string.context_menu_choose_existing));
			break;
		}
		case 2: {
			menu.add(0, LorladorMenuItem.CONTEXT_MENU_ADD_VIDEO, 0,
					getResources().getString(R.string.context_menu_take_video));
			menu.add(0, LorladorMenuItem.CONTEXT_MENU_CHOOSE_EXISTING, 0, getResources()
					.getString(R.string.context_menu_choose_existing));
			break;
		}
		}
	}

	private float rawX;
	private float rawY;
	/**
	 * Whether the current touch may still count as a tap on an empty row, and when that touch
	 * began.
	 */
	private boolean shouldOpenContextMenu;
	private long contextMenuTimestamp;
	/**
	 * The row last left open, closed when a different row is touched.
	 */
	private PreviewsViewHolder previousPreviews;

	private float previousX = 0;
	private float previousY = 0;
	private boolean shouldNotOpenFile = false;
	/**
	 * A tap must end within 500ms of ACTION_DOWN to open the context menu or the file picker.
	 */
	private long contextMenuTimeThreshold = 500; //0.5 sec
	
	// Horizontal drags slide a category row open to reveal its switch; a quick tap on an empty row offers an upload
	private View.OnTouchListener mPreviewTouchListener = new View.OnTouchListener() {
		// Only views tagged with a holder are handled; p is the row position taken from the
		// title's tag.
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			rawX = event.getRawX();
			rawY = event.getRawY();

			if (v.getTag() instanceof PreviewsViewHolder) {
				PreviewsViewHolder pvh = (PreviewsViewHolder) (v.getTag());
				int p = ((Integer) (pvh.title.getTag())).intValue();

				switch (event.getAction()) {
				// Records the tap's start time and origin, marks the row as dragging and closes
				// another open row. It returns false so the touched view still receives the
				// gesture.
				case MotionEvent.ACTION_DOWN: {

					contextMenuTimestamp = System.currentTimeMillis();
					shouldOpenContextMenu = true;
					contextMenuOriginX = rawX;

					previousX = rawX;
					previousY = rawY;
					shouldNotOpenFile = false;
					mDragModeList.set(p, true);
					mOffsetXList.set(p, rawX);
					mOffsetYList.set(p, rawY);
					if (previousPreviews != null
							&& !previousPreviews.equals(pvh)) {
						if (previousPreviews.mOpen == true)
							previousPreviews.closePreview();
					}
					return false;
				}

				// Keeps the row open only when released at the full switch width. For example,
				// with a width of 450px (150dp at density 3), a release at 449px slides the row
				// closed.
				case MotionEvent.ACTION_UP: {
					if (LorladorUtil.getSDKVersion() >= 11) {
						sliderLeftPosition = (int) pvh.ll.getX();
					} else {
						sliderLeftPosition = pvh.ll.getLeft();
					}
					if(sliderLeftPosition < mCategorySwitchWidth)
					{
						pvh.closePreview();
					}
					else
					{
						previousPreviews = pvh;
						pvh.mOpen = true;
					}
					mPreviewsList.setPauseScrollingListView(false);
					mOffsetXList.set(p, 0.0f);
					mOffsetYList.set(p, 0.0f);
					mDragModeList.set(p, false);
					// A quick, still tap on the empty message of an empty row opens the capture
					// menu for photos and videos, or the file picker for music and documents;
					// favorites do nothing.
					if (v instanceof TextView) {
						if (pvh.lv.getCount() == 0) {
							int category = ((Integer) (pvh.secret.getTag())).intValue();
							long timeDifference = System.currentTimeMillis() - contextMenuTimestamp;
							if (shouldOpenContextMenu 
									&& timeDifference < contextMenuTimeThreshold) {
								switch (category) {
								case 0:
								case 2: {
									openContextMenuForView(pvh.emptytext);
									break;
								}
								case 3:
								case 1: {
									chooseFromExisting();
									break;
								}
								}
							}
						}
					}

					if (shouldNotOpenFile) {
						return true;
					}
					break;
				}

				// Deltas are measured from the previous event rather than from the origin, so each
				// move slides the row by the finger's latest step.
				case MotionEvent.ACTION_MOVE: {					
					diffX = rawX - previousX;
					previousX = rawX;
					diffY = rawY - previousY;
					previousY = rawY;

					float currentX = 0.0f;
					if (LorladorUtil.getSDKVersion() >= 11) {
						currentX = pvh.ll.getX();
					} else {
						currentX = pvh.ll.getLeft(); 
					}
					// The slide position is clamped to [0, mCategorySwitchWidth] (150dp), so the
					// row opens no wider than the switch behind it.
					float moveToX = currentX + diffX;
					if (moveToX < 0)
					{
						moveToX = 0;
					}
					else if(moveToX > mCategorySwitchWidth)
					{
						moveToX = mCategorySwitchWidth;
					}

					// Moving more than 8dp horizontally from the origin cancels the pending tap.
					if (shouldOpenContextMenu && Math.abs(rawX - contextMenuOriginX) > mContextMenuDistanceThreshold) {
						shouldOpenContextMenu = false;
					}

					// Only mostly horizontal moves slide the row; vertical moves fall through and
					// return false so the list can scroll.
					if (Math.abs(diffX) > Math.abs(diffY)) {

						if (v instanceof HorizontalListView) {
							// When the row is closed and the inner list has not reached its start,
							// a rightward move is consumed without sliding the row.
							if (currentX == 0 && !pvh.lv.hasReachedStart()
									&& diffX > 0) {
								return true;
							}
						}
						if (currentX >= 0 && currentX <= mCategorySwitchWidth) {
							if ((currentX >= 0 && diffX > 0)
									|| (currentX <= mCategorySwitchWidth && diffX < 0)) {
								// API 11 and above slide with setTranslationX; older versions move
								// the slider through its left margin.
								if (LorladorUtil.getSDKVersion() >= 11) {
									pvh.ll.setTranslationX(moveToX);
								} else {
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT);
									params.leftMargin = (int) moveToX;
									pvh.ll.setLayoutParams(params);
								}
								pvh.ll.invalidate();
								return true;
							}
						}
					}
					break;
				}

				// A cancelled gesture closes any partly open row and consumes the event.
				case MotionEvent.ACTION_CANCEL:
					if (LorladorUtil.getSDKVersion() >= 11) {
						sliderLeftPosition = (int) pvh.ll.getX();
					} else {
						sliderLeftPosition = pvh.ll.getLeft();
					}
					if(sliderLeftPosition < mCategorySwitchWidth)
					{
						pvh.closePreview();
						return true;
					}
					
					break;
				}
			}

			return false;
		}
	};

	/**
	 * Output path for the capture in progress; onActivityResult reads it and then clears it.
	 */
	private String imagelocalpath;
	
	/**
	 * Names captures with the UTC time in yyyyMMddHHmmss form, giving 14 digits followed by .jpg
	 * or .3gp, inside AQuery's temp directory, and passes the file as the camera's output target.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		String dateformat = "yyyyMMddHHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String filename = sdf.format(new Date());

		boolean ret = false;
		switch (id) {
		case LorladorMenuItem.CONTEXT_MENU_ADD_PHOTO: {
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			filename += ".jpg";
			File image = new File(AQUtility.getTempDir(), filename);
			imagelocalpath = image.getPath();
			Uri uriSavedImage = Uri.fromFile(image);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
			startActivityForResult(takePictureIntent,
					LorladorRequestCode.TAKE_A_PHOTO);
			ret = true;
			break;
		}
		case LorladorMenuItem.CONTEXT_MENU_ADD_VIDEO: {
			Intent takeVideoIntent = new Intent(
					MediaStore.ACTION_VIDEO_CAPTURE);
			filename += ".3gp";
			File video = new File(AQUtility.getTempDir(), filename);
			imagelocalpath = video.getPath();
			Uri uriSavedVideo = Uri.fromFile(video);
			takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedVideo);
			startActivityForResult(takeVideoIntent,
					LorladorRequestCode.TAKE_A_VIDEO);
			ret = true;
			break;
		}
		case LorladorMenuItem.CONTEXT_MENU_CHOOSE_EXISTING: {
			chooseFromExisting();
			ret = true;
			break;
		}
		default:
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	private String mUploadPath;
	private String mUploadParentPath;
	private ArrayList<String> mFilesToUpload = null;

	/**
	 * Clears the previous destination and opens the destination picker; its result arrives under
	 * UPLOAD_DESTINATION_REQUEST.
	 */
	private void chooseUploadDestination() {
		mUploadPath = null;
		mUploadParentPath = null;
		Intent fileDestination = new Intent(getActivity(), FileUploadActivity.class);
		fileDestination.setAction(Intent.ACTION_CHOOSER);
		startActivityForResult(fileDestination, LorladorRequestCode.UPLOAD_DESTINATION_REQUEST);
	}

	/**
	 * Drives the upload flow: a capture or a picked file list leads to the destination picker, and
	 * the destination result starts upload with mFilesToUpload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case LorladorRequestCode.TAKE_A_PHOTO:
		case LorladorRequestCode.TAKE_A_VIDEO: {
			// The capture result code is not checked; the flow continues only when the output file
			// exists.
			if (imagelocalpath != null && imagelocalpath.length() > 0) {
				File f = new File(imagelocalpath);
				if (f != null && f.exists()) {
					LogUtil.d(TAG, imagelocalpath);

					if (mFilesToUpload == null)
						mFilesToUpload = new ArrayList<String>();

					mFilesToUpload.clear();
					mFilesToUpload.add(imagelocalpath);
					chooseUploadDestination();
					// Cleared in both branches so that a later result cannot reuse this path.
					imagelocalpath = null;
				} else {
					imagelocalpath = null;
				}
			}
			break;
		}
		case LorladorRequestCode.UPLOAD_DESTINATION_REQUEST: {
			// Both extras are read only after the picker reports a chosen destination; upload also
			// needs mFilesToUpload, which upload itself clears.
			if (resultCode == LorladorResultCode.RESULT_UPLOAD_DESTINATION) {
				mUploadPath = intent.getExtras().getString("destination_path")
						.toString();
				mUploadParentPath = intent.getExtras()
						.getString("destination_parentpath").toString();
				LogUtil.d(TAG, "upload destination path: " + mUploadPath
						+ " parent: " + mUploadParentPath);
				if (mUploadPath != null && mUploadParentPath != null
						&& mFilesToUpload != null) {
					upload();
				}
			}
			break;
		}
		case LorladorRequestCode.CHOOSE_FILES_UPLOAD_REQUEST: {
			if (resultCode == LorladorResultCode.RESULT_FILE_UPLOAD_REQUESTED) {
				if (mFilesToUpload != null)
					mFilesToUpload.clear();
				// Replaces the list with the picker's result; the destination step follows only
				// when at least one file was chosen.
				mFilesToUpload = intent.getExtras().getStringArrayList(
						"files_to_be_uploaded");
				if (mFilesToUpload != null && mFilesToUpload.size() > 0) {
					chooseUploadDestination();
				}
			}
			break;
		}
		}

	}

	/**
	 * Registers only for this one opening, so a later long press on the view does not bring up the
	 * menu.
	 */
	private void openContextMenuForView(View view) {
		registerForContextMenu(view);
		getSherlockActivity().openContextMenu(view);
		unregisterForContextMenu(view);
	}

	/**
	 * Opens the file picker; its result arrives under CHOOSE_FILES_UPLOAD_REQUEST.
	 */
	private void chooseFromExisting() {
		Intent fileExplorer = new Intent(getActivity(),
				FileExplorerActivity.class);
		fileExplorer.setAction(Intent.ACTION_CHOOSER);
		startActivityForResult(fileExplorer,
				LorladorRequestCode.CHOOSE_FILES_UPLOAD_REQUEST);
	}

	/**
	 * Without a bundle the loader uses recently added mode; ids outside 0 to 4 get no loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Loader<Cursor> loader = null;
		boolean bRecentlyAddedfile = true;
		if(bundle != null)
		{
			bRecentlyAddedfile = bundle.getBoolean("is_recently_added_file");
		}
		if (id >= 0
				&& id <= 4) {
			loader = new CategoryLoader(getActivity(), id, bRecentlyAddedfile);
		}

		return loader;
	}

	/**
	 * Hands the new cursor to the adapter at the loader's id; swapCursor does not close the old
	 * cursor, which stays the loader's to manage.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mInnerListAdapters != null
				&& mInnerListAdapters.get(loader.getId()) != null) {
			mInnerListAdapters.get(loader.getId()).swapCursor(cursor);
		}
	}

	/**
	 * Drops the adapter's cursor so it no longer refers to data the loader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mInnerListAdapters != null
				&& mInnerListAdapters.get(loader.getId()) != null) {
			mInnerListAdapters.get(loader.getId()).swapCursor(null);
		}
	}

	/**
	 * Handles the folders header: on API 16 and above it opens the folder structure with a
	 * scale-up animation from the tapped view, and below that without one.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View view) {
			Intent action = null;
			int viewId = view.getId();
			switch (viewId) {
			case R.id.home_folders: {
				action = new Intent(getActivity(), FileStructureActivity.class);
				FlurryAgent.logEvent("home_viewFolders");
				break;
			}
			}
			if (action != null) {
				if (LorladorUtil.getSDKVersion() >= 16) {
					Bundle transitionAnimation = ActivityOptions
							.makeScaleUpAnimation(view, 0, 0, view.getWidth(),
									view.getHeight()).toBundle();
					getActivity().startActivity(action, transitionAnimation);
				} else {
					getActivity().startActivity(action);
				}
			}
		}

	};

	/**
	 * Stores the row's new mode, switches the inner adapter's column layout and reloads the
	 * category, then slides the row closed.
	 */
	private SecretSwitch.OnSwitchListener mSwitchListener = new SecretSwitch.OnSwitchListener() {

		@Override
		public void onSwitchChanged(View v) {
			int catIndex = ((Integer) v.getTag()).intValue();
			boolean bRecentlyAddedView = ((SecretSwitch)v).getCurrentSwitchSelection();
			mbRecentlyAddedMode.set(catIndex, bRecentlyAddedView);
			LogUtil.v(TAG, "Switch listener, current catIndex: " + catIndex + " bRecentlyAddedView" + ((bRecentlyAddedView)? "1":"0"));
			
			mInnerListAdapters.get(catIndex).setRecentlyAddedView(bRecentlyAddedView);	

			Bundle bundle = new Bundle();
			bundle.putBoolean("is_recently_added_file", bRecentlyAddedView);
			
			// Categories 0 to 3 in recently added mode send a forced server request; otherwise,
			// and always for favorites, the loader restarts with the new mode.
			switch (catIndex) {
			case 0: {
				if(mbRecentlyAddedMode.get(0))
				{
					getRecentlyAdded(0,
							NUMBER_OF_RECENTLY_ADDED, true);
				}
				else
				{
					getLoaderManager().restartLoader(0, bundle,
							HomeFragmentV2.this);
				}
				break;
			}
			case 1: {
				if(mbRecentlyAddedMode.get(1))
				{
					getRecentlyAdded(1,
							NUMBER_OF_RECENTLY_ADDED, true);
				}
				else
				{
					getLoaderManager().restartLoader(1, bundle,
							HomeFragmentV2.this);
				}
				break;
			}
			case 2: {
				if(mbRecentlyAddedMode.get(2))
				{
					getRecentlyAdded(2,
							NUMBER_OF_RECENTLY_ADDED, true);
				}
				else
				{
					getLoaderManager().restartLoader(2,
							bundle, HomeFragmentV2.this);
				}
				break;
			}
			case 3: {
				if(mbRecentlyAddedMode.get(3))
				{
					getRecentlyAdded(3,
							NUMBER_OF_RECENTLY_ADDED, true);
				}
				else
				{
					getLoaderManager().restartLoader(3, bundle,
							HomeFragmentV2.this);
				}
				// Recomputes whether the documents source is empty and redraws the rows only when
				// that result differs from the stored one.
				boolean bIsDocumentEmptyBeforeSwitchChange = mbDocumentEmpty;
				boolean bIsDocumentEmptyAfterSwitchChange = getIsDocumentEmpty(bRecentlyAddedView);
				
				if(bIsDocumentEmptyBeforeSwitchChange != bIsDocumentEmptyAfterSwitchChange)
				{
					mPreviewsList.invalidateViews();
				}
				break;
			}
			case 4: {
				getLoaderManager().restartLoader(4,
						bundle, HomeFragmentV2.this);
				// Likewise recomputes whether the favorites source holds a document, redrawing
				// only when that result changes.
				boolean bfavoriteHasDocBeforeSwitchChange = mbFavoriteHasDoc;
				boolean bfavoriteHasDocAfterSwitchChange = getIsDocumentInLatestFavorite(bRecentlyAddedView);
				
				if(bfavoriteHasDocBeforeSwitchChange != bfavoriteHasDocAfterSwitchChange)
				{
					mPreviewsList.invalidateViews();
				}
				break;
			}
			}
			
			// The row is found through the table that getView fills; if the category has not been
			// bound yet, nothing closes.
			PreviewsViewHolder holder = mPreviewsListAdapter.mPreviewsCategoryTable.get(catIndex);
			if(holder != null)
			{
				holder.closePreview();
			}
		}

	};

	/**
	 * Prefers the file-specific intent; when there is none, or it is a plain ACTION_VIEW, the
	 * MIME-based intent is used instead.
	 */
	private Intent getMostRecentAction(Highlight highlight) {
		Intent action = null;

		if (highlight != null) {
			action = LorladorUtil
					.getIntentForFile(getActivity(), highlight, null);

			if (action == null || (action.getAction() != null
					&& action.getAction().equals(Intent.ACTION_VIEW))) {
				action = LorladorUtil.getIntentForMime(getActivity(), highlight,
						null);
			}
		}

		return action;
	}

	/**
	 * Runs the favorites query for the given mode on the calling thread and stores whether any
	 * column 4 MIME type contains "application". For example, "application/pdf" sets the flag and
	 * "image/jpeg" does not.
	 */
	private boolean getIsDocumentInLatestFavorite(boolean bRecentlyAdded) {
		Cursor c = null;
		if (bRecentlyAdded) {
			c = mDatabase.getTenFavorites();
		} else {
			c = mDatabase
					.getMostRecentPreviews(4);
		}

		if (c != null) {
			mbFavoriteHasDoc = false;
			while (c.moveToNext()) {
				String mime = c
						.getString(4);
				if (mime.contains("application")) {
					mbFavoriteHasDoc = true;
					break;
				}
			}
			c.close();
		} else {
			mbFavoriteHasDoc = false;
		}

		return mbFavoriteHasDoc;
	}
	
	/**
	 * Runs the documents query for the given mode and stores true when the cursor is null or has
	 * no rows; the cursor is closed after counting.
	 */
	private boolean getIsDocumentEmpty(boolean bRecentlyAdded) {
		Cursor c = null;
		if (bRecentlyAdded) {
			c = mDatabase
					.getRecentlyaddedFiles(3);
		} else {
			c = mDatabase
					.getMostRecentPreviews(3);
		}
		
		if (c == null) {
			mbDocumentEmpty = true;
		} else {
			if (c.getCount() > 0) {
				mbDocumentEmpty = false;
			} else {
				mbDocumentEmpty = true;
			}
			c.close();
		}
		
		return mbDocumentEmpty;
	}

	/**
	 * Runs off the UI thread with the list and destination taken here, and the list is dropped
	 * from the field, so a new pick on the UI thread fills a new list. It returns early when
	 * either destination path is null or empty.
	 */
	public void upload() {
		final ArrayList<String> filesToUpload = mFilesToUpload;
		final String uploadPath = mUploadPath;
		final String uploadParentPath = mUploadParentPath;
		mFilesToUpload = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Preferences are built inside the thread from getActivity, which needs the
				// fragment to be still attached when it runs.
				ApplicationPreferences pref = new ApplicationPreferences(
						getActivity());

				if (uploadPath == null || uploadParentPath == null
						|| uploadPath.length() <= 0
						|| uploadParentPath.length() <= 0) {
					return;
				}
				LogUtil.d(TAG, "destinationPath: " + uploadPath + " parentpath: "
						+ uploadParentPath);
				Iterator<String> itr = filesToUpload.iterator();
				while (itr.hasNext()) {
					String filePath = itr.next();
					// The upload name is the last path segment; for example, "dir/sub/a.jpg"
					// uploads as "a.jpg".
					String[] segments = filePath.split("/");
					String fileName = segments[segments.length - 1];
					if (filePath != null && filePath.length() > 0) {
						LorladorUploader
								.getInstance(getActivity().getApplication())
								.uploadFile(fileName, filePath, uploadPath,
										pref.getEmail(), false, uploadParentPath);
					}
				}
			}
		}).start();
	}

	/**
	 * Counts down one outstanding request per broadcast, ending the refresh at zero, then restarts
	 * the named category's loader with its current mode.
	 */
	private class RecentlyAddedRefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mPullToRefreshAttacher != null) {
				int refreshRequestCount = mRefreshRequestCount.decrementAndGet();
				if (refreshRequestCount == 0)
				{
					mPullToRefreshAttacher.setRefreshComplete();
				}
			}

			int catIndex = -1;
			if (intent != null) {
				catIndex = intent.getIntExtra(
						"home_screen_category_index", -1);
			}

			// Broadcasts without a valid category index only affect the counter.
			if (catIndex != -1) {
				if(catIndex >= 0 && catIndex <= 4)
				{
					Bundle bundle = new Bundle();
					boolean bShowRecentlyAdded = mbRecentlyAddedMode.get(catIndex);
					bundle.putBoolean("is_recently_added_file", bShowRecentlyAdded);
					getLoaderManager().restartLoader(catIndex, bundle, HomeFragmentV2.this);
				}
			}
		}
	}

	/**
	 * Starts the refresh indicator and counts one more outstanding request before asking the
	 * server; ignoreCache is true for pull-to-refresh and switch changes.
	 */
	private void getRecentlyAdded(int category, int count, boolean ignoreCache) {
		mPullToRefreshAttacher.setRefreshing(true);
		mRefreshRequestCount.incrementAndGet(); //number of pull-to-refresh request for recently added files
		ContentRequestUtil request = ContentRequestUtil.getInstance(
				getSherlockActivity(),
				((LorladorApplication) getSherlockActivity().getApplication())
						.getLorladorAPI());
		request.getRecentlyAddedFiles(category, count, ignoreCache);
	}

	@Override
	public void onRefreshStarted(View view) {
		// A forced reload sends new server requests for every category that is in recently added
		// mode.
		reloadAllPreviews(true);
		// With no category in recently-added mode no request is counted and no broadcast ends the
		// refresh, so it is ended here once the attacher has started it.
		if (mRefreshRequestCount.get() == 0) {
			view.post(new Runnable() {
				@Override
				public void run() {
					mPullToRefreshAttacher.setRefreshComplete();
				}
			});
		}
	}

}
