/*
 * Builds a home-screen tile in code from two styleable attributes, a default icon and a title. A
 * tile whose id is R.id.home_folders gets a fixed drive icon near the top, a large black title at
 * the bottom and a caret on the right. Every other tile puts a full-size cropped image over a
 * centred default icon, with a translucent title strip along the bottom. setHighlight later builds
 * a thumbnail URL sized to the tile and loads it into that image view with AQuery.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.Highlight;
import com.lorlador.android.utils.ImageUtil;
import com.lorlador.android.utils.LogUtil;

public class HighlightTile extends RelativeLayout {

    private static final String TAG = HighlightTile.class.getSimpleName();

    /**
     * Id given to the title view so layout rules can refer to it.
     */
    private static final int ID_TITLE_VIEW = 1000;
    private static final int ID_OVERLAY_ARROW = 1001;
    private static final int ID_OVERLAY_TEXT = 1002;
    private static final int ID_OVERLAY_LOGO = 1003;

    /**
     * Drawable from the defaultIcon attribute; 0 when unset, -1 if the attribute holds no
     * resource. It is used only when positive.
     */
    private int mDefaultIcon;
    private String mTitle;

    private ImageView mIconView;
    private ImageView mImageView;
    private ImageView mArrow;
    private TextView mTitleView;
    private TextView mWelcomeText;
    private ImageView mLorladorLogo;
    private RelativeLayout mBackground;

    private AutoResizeTextView mOverlayText;
    private Highlight mHighlight;

    public HighlightTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttribute(context, attrs);
        populateView();
    }

    public HighlightTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttribute(context, attrs);
        populateView();
    }

    private void parseAttribute(Context context, AttributeSet attrs) {
        // Looping by index visits only attributes that are actually set; recycle must come last
        // because it hands the array back.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PreviewTile);
        final int N = typedArray.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.PreviewTile_defaultIcon:
                    // default icon
                    mDefaultIcon = typedArray.getResourceId(attr, -1);
                    break;
                case R.styleable.PreviewTile_tileTitle:
                    // tile title
                    mTitle = typedArray.getString(attr);
                    break;
            }
        }
        typedArray.recycle();
    }

    private void populateView() {
        // The id comes from the layout attributes, which the superclass constructor has already
        // applied, so the branch below depends on the XML id.
        int viewId = this.getId();
        mIconView = new ImageView(getContext());
        mImageView = new ImageView(getContext());
        mTitleView = new TextView(getContext());

        mTitleView.setId(ID_TITLE_VIEW);

        // Shared background for both layouts.
        setBackgroundResource(R.drawable.home_drive_background);

        // special handle for Lorlador Drive
        if (viewId == R.id.home_folders) {

            RelativeLayout.LayoutParams titleLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            titleLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // A 10dp bottom margin lifts the title off the edge.
            titleLayout.setMargins(0, 0, 0, (int) ImageUtil.dipToPixel(getResources(), 10));

            mTitleView.setTextColor(Color.BLACK);
            mTitleView.setText(mTitle);
            mTitleView.setTextSize(26f);
            mTitleView.setMaxLines(1);
            this.addView(mTitleView, titleLayout);

            RelativeLayout.LayoutParams iconLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            iconLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // A 20dp top margin pushes the drive icon down from the top edge.
            iconLayout.setMargins(0, (int) ImageUtil.dipToPixel(getResources(), 20), 0, 0);

            mIconView.setImageResource(R.drawable.home_drive_icon);
            mIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            this.addView(mIconView, iconLayout);

            ImageView chevron = new ImageView(getContext());
            chevron.setImageResource(R.drawable.home_drive_btn_caret);

            RelativeLayout.LayoutParams chevronLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // The caret sits on the right, vertically centred, 5dp in from the edge.
            chevronLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            chevronLayout.addRule(RelativeLayout.CENTER_VERTICAL);

            chevronLayout.setMargins(0, 0, (int) ImageUtil.dipToPixel(getResources(), 5), 0);

            this.addView(chevron, chevronLayout);        
        } else {
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RelativeLayout.LayoutParams imageLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            RelativeLayout.LayoutParams iconLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            iconLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

            // The icon is added before the image view, so a loaded image draws over it; until then
            // the empty image view lets the default icon show.
            this.addView(mIconView, iconLayout);
            this.addView(mImageView, imageLayout);

            if (mDefaultIcon > 0) {
                mIconView.setImageResource(mDefaultIcon);
            }

            // Alpha 100 of 255 makes a translucent black strip so white text stays readable over
            // any image.
            mTitleView.setBackgroundColor(Color.argb(100, 0, 0, 0));
            mTitleView.setTextColor(Color.WHITE);
            mTitleView.setText(mTitle);
            mTitleView.setTextSize(18f);
            mTitleView.setMaxLines(1);
            float padding = ImageUtil.dipToPixel(getResources(), 2);
            mTitleView.setPadding((int) padding, (int) padding, (int) padding, (int) padding);

            RelativeLayout.LayoutParams titleLayout = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            titleLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Added last so the title draws over the image.
            this.addView(mTitleView, titleLayout);
        }

    }

    private void setBackground(int background_) {
    }

    public void setImage(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Replaces the title taken from the attributes.
     */
    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    /**
     * Returns 0 until the tile has been laid out.
     */
    public int getTitleViewHeight() {
        return mTitleView.getHeight();
    }

    public void printIconSize() {
        LogUtil.d(TAG, "Icon width: " + this.getWidth() + ". height: " + this.getHeight());
    }

    /**
     * The thumbnail size comes from getWidth and getHeight, which are 0 before layout, so call
     * this after the tile is measured. The access token is read from preferences on each call.
     */
    public void setHighlight(Highlight highlight, LorladorRESTApi api) {
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        AQuery aq = new AQuery(this);
        ApplicationPreferences prefs = new ApplicationPreferences(getContext());
        String token = prefs.getAccessToken();

        mHighlight = highlight;
        String url;
        if (mHighlight.mCategory == Highlight.Category.recent) {
            // Only recent highlights are stored as the view's tag.
            setTag(highlight);
            // For file type 1000 that has album detail, the thumbnail comes from the album detail
            // instead of the highlight.
            if (highlight.mFileType == 1000 && highlight.mAlbumDetail != null) {
                url = LorladorRESTApi.getThumbnailUrl(highlight.mAlbumDetail, token, getWidth(),
                        getHeight());
            } else {
                url = LorladorRESTApi.getThumbnailUrl(highlight, token, getWidth(), getHeight());
            }
        } else {
            url = LorladorRESTApi.getThumbnailUrl(highlight, token, getWidth(), getHeight());
        }
        // A null URL leaves the current image in place; otherwise AQuery loads it with memory and
        // file caching on.
        if (url != null) {
            aq.id(mImageView).image(url, true, true);
        }
    }
}
