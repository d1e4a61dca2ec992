/*
 * Binds one cell per cursor row. It reads the row into an Album or a FileMetaData by fixed column
 * positions chosen by mType. It builds a thumbnail URL from the server id and the access token
 * read once in the constructor, and hands the URL to AQuery. The model object becomes the cell's
 * tag, which lets bindView tell whether a recycled cell now shows a different item.
 */
package com.lorlador.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.FileMetaData;

/**
 * Thumbnail grid over a database cursor. The type picks the cursor's column layout: photo albums
 * (LorladorDatabase.getPhotoAlbums, cells tagged with an {@link Album}), or the photos of an album
 * and the videos (getPhotos and getVideos, cells tagged with a {@link FileMetaData}). Albums and
 * videos show their name under the thumbnail.
 */
public class GridViewPhotoAdapter extends CursorAdapter {

    private static final String TAG = GridViewPhotoAdapter.class.getSimpleName();

    /**
     * The type codes the fragments pass: PhotoAlbumsBrowserFragment 1, PhotoAlbumFragment 3 and
     * VideosBrowserFragment 4.
     */
    private static final int TYPE_PHOTO_ALBUMS = 1;

    private static final int TYPE_PHOTOS = 3;

    private static final int TYPE_VIDEOS = 4;

    /**
     * Album type LorladorFavoriteService expects for photo albums.
     */
    private static final int ALBUM_TYPE_PHOTO = 2000;

    private LayoutInflater mInflater;

    private int mType;

    /**
     * Read once, so a token stored after the adapter is built is not used until a new adapter is
     * made.
     */
    private String mAccessToken;

    /**
     * getDimension gives pixels for the screen density, truncated here to whole pixels; the same
     * width is the decode target passed to AQuery.
     */
    private int mThumbnailWidth;

    private int mThumbnailHeight;

    private boolean mAnimate = false;

    public GridViewPhotoAdapter(Context context, Cursor c, int flags, int type) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mType = type;
        mAccessToken = new ApplicationPreferences(context).getAccessToken();
        mThumbnailWidth = (int) context.getResources().getDimension(R.dimen.album_image_width);
        mThumbnailHeight = (int) context.getResources().getDimension(R.dimen.album_image_height);
    }

    /**
     * Swaps in the cursor, closing the old one. With animate true, cells whose item changed fade
     * in when they are bound; with false (cursors arriving while a refresh is still in progress)
     * the grid updates without fading.
     */
    public void changeCursorWithAnimation(Cursor cursor, boolean animate) {
        // Set before changeCursor, because the rebinds the swap triggers read this flag.
        mAnimate = animate;
        changeCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.grid_photo_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView image = (ImageView) view.findViewById(R.id.grid_photo_item_image);
        TextView title = (TextView) view.findViewById(R.id.grid_photo_item_title);

        FileMetaData item;
        String url;
        int placeholder;
        // Any type other than 1, including 3 and 4, reads the file column layout.
        if (mType == TYPE_PHOTO_ALBUMS) {
            // Columns of getPhotoAlbums: 1 name, 2 count, 3 artist, 4 mime, 5 size, 6 path,
            // 7 server id, 8 favorite, 9 mirrored.
            Album album = new Album();
            album.mName = cursor.getString(1);
            album.mCount = cursor.getInt(2);
            album.mArtist = cursor.getString(3);
            album.mMime = cursor.getString(4);
            album.mSize = cursor.getString(5);
            album.mPath = cursor.getString(6);
            album.mServerId = cursor.getString(7);
            // Only a stored 1 counts as favorite or mirrored here.
            album.mIsFavorite = cursor.getInt(8) == 1;
            album.mMirrored = cursor.getInt(9) == 1;
            album.mAlbumType = ALBUM_TYPE_PHOTO;
            item = album;
            // An album row with no server id gets a null URL and shows the placeholder below.
            url = LorladorRESTApi.getThumbnailUrl(album, mAccessToken, mThumbnailWidth, mThumbnailHeight);
            placeholder = R.drawable.shelf_no_thumb_photo;
        } else {
            // Columns of getPhotos and getVideos: 1 name, 2 artist, 3 server id, 4 path, 5 mime,
            // 6 size, 7 favorite, 8 mirrored, 9 file type.
            item = new FileMetaData();
            item.mName = cursor.getString(1);
            item.mArtist = cursor.getString(2);
            item.mServerId = cursor.getString(3);
            item.mPath = cursor.getString(4);
            item.mMime = cursor.getString(5);
            item.mSize = cursor.getString(6);
            item.mIsFavorite = cursor.getInt(7) != 0;
            item.mMirrored = cursor.getInt(8) == 1;
            item.mFileType = cursor.getInt(9);
            url = LorladorRESTApi.getThumbnailUrl(item, mAccessToken, mThumbnailWidth, mThumbnailHeight);
            // Type 3, and any other type that is not albums, gets the photo placeholder; only 4
            // gets the video one.
            placeholder = mType == TYPE_VIDEOS ? R.drawable.shelf_no_thumb_video
                    : R.drawable.shelf_no_thumb_photo;
        }

        // A freshly inflated cell has no tag yet, and a recycled one holds the item it showed
        // before. FileMetaData.equals decides whether that counts as the same item.
        if (mAnimate && !item.equals(view.getTag())) {
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
        // Tagged after the comparison, so the next bind of this cell compares against this item.
        view.setTag(item);

        // Visibility is set in both branches because cells are recycled between rows.
        if (mType == TYPE_PHOTOS) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(item.mName);
        }

        // AQuery ties the request to the view, so a recycled cell never shows a late thumbnail.
        AQuery aq = new AQuery(view);
        if (url != null) {
            // The two true flags keep the bitmap in AQuery's memory and file caches. The thumbnail
            // width is the decode target, and the placeholder is shown if loading fails.
            aq.id(image).image(url, true, true, mThumbnailWidth, placeholder);
        } else {
            aq.id(image).image(placeholder);
        }
    }
}
