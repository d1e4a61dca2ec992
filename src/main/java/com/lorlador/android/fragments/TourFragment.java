/*
 * A three-page tour in a ViewPager with an underline indicator, moved by swiping or by the left
 * and right buttons. mCurrentPage is the shared state: button clicks change it and call
 * setCurrentItem, while the page-change listener writes it back from the pager and updates the
 * button text and the left button's state. On the first page, the left button can open the camera
 * setup screen when newInstance allowed it. On the last page, the right button ends the tour
 * through goHome. The host activity must be NewVersionTourActivity.
 */
package com.lorlador.android.fragments;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorlador.android.R;
import com.lorlador.android.activities.NewVersionTourActivity;
import com.viewpagerindicator.UnderlinePageIndicator;

public class TourFragment extends SherlockFragment implements View.OnClickListener {

	public static final String FRAGMENT_TAG = TourFragment.class.getSimpleName();

	public static TourFragment newInstance(boolean canGoToCameraSetting) {
		TourFragment f = new TourFragment();

		Bundle b = new Bundle();
		b.putBoolean("can_go_to_camera_setting", canGoToCameraSetting);
		f.setArguments(b);

		return f;
	}

	private Button mRightButton;
	private Button mLeftButton;

	private int mCurrentPage = 0;
	private boolean mCanGoToCameraSetting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments set by newInstance; without the key, the camera setup route stays
		// off.
		mCanGoToCameraSetting = getArguments().getBoolean("can_go_to_camera_setting", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tour, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mViewPager = (ViewPager) view.findViewById(R.id.tour_viewpager);

		TourPagerAdapter adapter = new TourPagerAdapter();
		mViewPager.setAdapter(adapter);
		mViewPager.setPageMargin(0);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		// A new fragment has mCurrentPage 0, so the tour opens on the first page.
		mViewPager.setCurrentItem(mCurrentPage);

		mPageIndicator = (UnderlinePageIndicator) view
				.findViewById(R.id.tour_page_indicator);
		// setViewPager makes the indicator the pager's page-change listener, so
		// mPageChangeListener is also registered on the indicator, which passes page changes on to
		// it.
		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.setOnPageChangeListener(mPageChangeListener);
		mPageIndicator.setFades(false);
		mPageIndicator.setSelectedColor(getResources().getColor(R.color.lorlador_green));
		mPageIndicator.setBackgroundColor(getResources().getColor(R.color.white));

		mLeftButton = (Button) view.findViewById(R.id.tour_left_button);

        // initial text color; updateLeftButton() sets the final state.
		mLeftButton.setTextColor(getResources().getColor(R.color.white));
		mLeftButton.setOnClickListener(this);

		mRightButton = (Button) view.findViewById(R.id.tour_right_button);
		mRightButton.setOnClickListener(this);

		// Sets the left button's starting state for page 0, since onPageSelected has not run yet.
		updateLeftButton();
	}

	/**
	 * Disables the left button on the first page unless the camera setup
	 * screen can be reached from there.
	 */
	private void updateLeftButton() {
		
		// For example, on page 0 without the camera flag the button is disabled with white text.
		// With the flag it is enabled with black text, and a tap opens camera setup.
		if (mCurrentPage == 0 && !mCanGoToCameraSetting) {
			mLeftButton.setEnabled(false);
			mLeftButton.setTextColor(getResources().getColor(R.color.white));
		} else {
			mLeftButton.setTextColor(getResources().getColor(R.color.black));
			mLeftButton.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tour_left_button) {
			// On the first page with the flag set, the left button leaves the pager for camera
			// setup and the page does not change.
			if (mCurrentPage == 0 && mCanGoToCameraSetting) {
				((NewVersionTourActivity) getSherlockActivity()).showCameraSetting();
				return;
			}
			mCurrentPage--;
			// Clamped to the 0..2 range of the three pages, so a left tap on page 0 stays on page
			// 0.
			if (mCurrentPage < 0) {
				mCurrentPage = 0;
			}
		} else if (id == R.id.tour_right_button) {
			// Page 2 is the last page, so the right button ends the tour there instead of
			// advancing.
			if (mCurrentPage == 2) {
				((NewVersionTourActivity) getSherlockActivity()).goHome();
			} else {
				mCurrentPage++;
				if (mCurrentPage > 2) {
					mCurrentPage = 2;
				}
			}
		}

		// If the page actually changes, the pager calls onPageSelected, which updates the button
		// labels and the left button state.
		mViewPager.setCurrentItem(mCurrentPage);
	}

	private ViewPager mViewPager;
	private UnderlinePageIndicator mPageIndicator;
	private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			// Keeps mCurrentPage in step with swipes, so the buttons always act on the page that
			// is showing.
			mCurrentPage = position;

			if (mCurrentPage == 2) {
				mRightButton.setText(R.string.tour_button_finish);
			} else {
				mRightButton.setText(R.string.sign_up_next);
			}
			
			updateLeftButton();
		}
	};


	/**
	 * An inner class, because it uses the fragment's resources and activity; it must be built
	 * after the fragment is attached.
	 */
	private class TourPagerAdapter extends PagerAdapter {

		private int[] mTourImages;
		private String[] mTourTitles;
		private String[] mTourDescriptions;
		private LayoutInflater mInflater;

		public TourPagerAdapter() {
			mTourImages = new int[] {
					R.drawable.tour_image1,
					R.drawable.tour_image2,
					R.drawable.tour_image3
			};
			// Each string array needs at least three entries to cover positions 0 to 2.
			mTourTitles = getResources().getStringArray(R.array.tour_title);
			mTourDescriptions = getResources().getStringArray(R.array.tour_description);
			mInflater = getSherlockActivity().getLayoutInflater();
		}

		@Override
		public int getCount() {
			// A fixed count of three, matching the three images and the page checks against 2 in
			// the fragment.
			return 3;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// Inflated without a parent, then attached to the pager with addView. The view itself
			// is returned as the page key, and isViewFromObject matches it by identity.
			View view = mInflater.inflate(R.layout.tour_page_layout, null);
			TextView title = (TextView) view.findViewById(R.id.tour_title);
			title.setText(mTourTitles[position]);

			TextView description = (TextView) view.findViewById(R.id.tour_description);
			description.setText(mTourDescriptions[position]);

			ImageView image = (ImageView) view.findViewById(R.id.tour_image);
			image.setImageResource(mTourImages[position]);

			((ViewPager) collection).addView(view);

			return view;
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

}
