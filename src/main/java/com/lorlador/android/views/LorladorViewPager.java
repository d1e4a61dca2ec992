/*
 * Adds only the two constructors to GalleryViewPager, so the pager can be created in code or
 * inflated from layout XML under this class name.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

/**
 * The photo viewer's pager: a GalleryViewPager, so the current page's zoomable image
 * takes sideways drags while it can still pan.
 */
public class LorladorViewPager extends GalleryViewPager {

    public LorladorViewPager(Context context) {
        super(context);
    }

    public LorladorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
