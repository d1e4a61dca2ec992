/*
 * Shows a file-type icon with a favorite badge pinned to its bottom-right corner, in a
 * RelativeLayout. setFileMetaData picks the icon through FileUtil and matches the badge to the
 * file's favorite flag.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.utils.FileUtil;

/**
 * Custom view to show file icon with (or without) favorite icon
 */
public class FileIconView extends RelativeLayout {

    private static final String TAG = FileIconView.class.getSimpleName();

    private ImageView mFileIcon;
    private ImageView mFavoritedIcon;
    private FileMetaData mFileMetaData;

    public FileIconView(Context context) {
        super(context);
        setup();
    }

    public FileIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FileIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Every constructor runs this, so both child views exist before any setter is called. The
     * badge starts INVISIBLE, not GONE, so it keeps its place in the layout.
     */
    private void setup() {
        mFileIcon = new ImageView(getContext());
        RelativeLayout.LayoutParams iconParam =
                new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        mFileIcon.setLayoutParams(iconParam);
        mFileIcon.setImageResource(R.drawable.ic_file_generic);
        this.addView(mFileIcon);

        mFavoritedIcon = new ImageView(getContext());
        RelativeLayout.LayoutParams favoritedParams =
                new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        favoritedParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        favoritedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mFavoritedIcon.setLayoutParams(favoritedParams);
        mFavoritedIcon.setImageResource(R.drawable.ic_favorite);
        mFavoritedIcon.setVisibility(View.INVISIBLE);
        this.addView(mFavoritedIcon);
    }

    /**
     * Must run before setFavorited or getFavorited, which read and write mFileMetaData; the new
     * metadata's flag drives the badge.
     */
    public void setFileMetaData(FileMetaData file) {
        mFileMetaData = file;
        FileUtil.setFileIcon(getContext(), mFileIcon, mFileMetaData);
        setFavorited(file.mIsFavorite);
        invalidate();
    }

    public void setFavorited(boolean favorited) {
        // The flag is written back into the held metadata object, so anything else holding that
        // object sees the change.
        mFileMetaData.mIsFavorite = favorited;
        if (favorited) {
            mFavoritedIcon.setVisibility(View.VISIBLE);
        } else {
            mFavoritedIcon.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    public boolean getFavorited() {
        return mFileMetaData.mIsFavorite;
    }

    public ImageView getFileIconView() {
        return mFileIcon;
    }

    public ImageView getFavoritedIconView() {
        return mFavoritedIcon;
    }

    /**
     * Replaces the icon chosen by setFileMetaData and leaves the metadata as it is.
     */
    public void setFileIcon(Bitmap bitmap) {
        mFileIcon.setImageBitmap(bitmap);
    }

}
