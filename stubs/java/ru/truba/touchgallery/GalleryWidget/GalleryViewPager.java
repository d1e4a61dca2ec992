/*
 * Stand-in for ru.truba.touchgallery.GalleryWidget.GalleryViewPager (the TouchGallery photo pager),
 * which no registry serves. A ViewPager that keeps the current page's zoomable image in
 * mCurrentView; the pager's adapter sets it from setPrimaryItem. While that image is zoomed in and
 * can still be panned sideways, it reports so through canScrollHorizontally, and the ViewPager then
 * leaves the drag to the image instead of turning the page.
 */
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import ru.truba.touchgallery.TouchView.TouchImageView;

/**
 * Photo pager whose current page holds a zoomable image.
 */
public class GalleryViewPager extends ViewPager {

    /** The image of the page that is currently shown, set by the adapter. */
    public TouchImageView mCurrentView;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
