/*
 * Builds the navigation drawer list from a string array and maps each row index to an activity in
 * SECTIONS, so the array, SECTIONS and the index each subclass passes must agree. The click
 * listener keeps the index the subclass passed and checks that entry again after every click.
 * Opening another section reuses an instance already in the task. onOptionsItemSelected catches
 * home presses and toggles the drawer once createNavigationDrawer has run; otherwise it defers to
 * the superclass.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.R;

/**
 * Base of the section screens that carry the navigation drawer. After setContentView with a
 * layout holding a DrawerLayout (R.id.drawer_layout) and its ListView (R.id.left_drawer), a
 * subclass calls {@link #createNavigationDrawer(int)} with its own section. The action bar's home
 * button opens and closes the drawer.
 */
public class NDSherlockFragmentActivity extends CheckPasscodeLockFragmentActivity {

    private static final String TAG = NDSherlockFragmentActivity.class.getSimpleName();

    /**
     * The activity of each drawer entry, in the order of R.array.navigation_drawer_titles and of
     * the ApplicationPreferences drawer defaults: home, my drive, photos, music, videos,
     * documents, favorites and file activity.
     */
    private static final Class<?>[] SECTIONS = {
            HomeScreenActivity.class,
            FileStructureActivity.class,
            PhotoAlbumsBrowserActivity.class,
            MusicBrowserActivity.class,
            VideosBrowserActivity.class,
            DocumentBrowserActivity.class,
            FavoritesActivity.class,
            ManageUploadActivity.class
    };

    /**
     * Null until createNavigationDrawer runs; onOptionsItemSelected checks for that.
     */
    private DrawerLayout mDrawerLayout;

    private ListView mDrawerList;

    /**
     * The row tag of a drawer entry. titleTxt's own tag is the entry's position as an Integer,
     * which DragNDropListView reads.
     */
    public static class DrawerItemHolder {
        public TextView titleTxt;
    }

    /**
     * Fills the drawer of the current content view and marks the given entry as this screen's.
     * Choosing another entry opens its activity; choosing this screen's only closes the drawer.
     */
    public void createNavigationDrawer(final int position) {
        // Both lookups need the subclass's layout already set, so this runs after setContentView;
        // before that they return null and setAdapter below throws.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // A row index past the eight entries of SECTIONS would throw when chosen, so this array
        // must not be longer than SECTIONS.
        final String[] titles = getResources().getStringArray(R.array.navigation_drawer_titles);
        // The 0 resource is never inflated here, because getView builds every row itself.
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, 0, titles) {
            @Override
            public View getView(int row, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    // The platform row is wrapped, so the row and its title carry separate tags.
                    // The list activates the wrapper, which passes the state to the title.
                    FrameLayout wrapper = new FrameLayout(NDSherlockFragmentActivity.this);
                    DrawerItemHolder holder = new DrawerItemHolder();
                    holder.titleTxt = (TextView) getLayoutInflater().inflate(
                            android.R.layout.simple_list_item_activated_1, wrapper, false);
                    wrapper.addView(holder.titleTxt);
                    wrapper.setTag(holder);
                    view = wrapper;
                }
                DrawerItemHolder holder = (DrawerItemHolder) view.getTag();
                holder.titleTxt.setText(titles[row]);
                // Reset on every bind, because a recycled row may now show a different position.
                holder.titleTxt.setTag(Integer.valueOf(row));
                return view;
            }
        });
        // Single choice keeps one entry checked at a time. Without a choice mode, setItemChecked
        // has no effect.
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                mDrawerLayout.closeDrawer(mDrawerList);
                if (row == position) {
                    return;
                }
                // The click has checked the chosen row. Checking this screen's entry again keeps
                // it marked if the user comes back to this activity.
                setNavigationSelection(position);
                // An instance already in the task is brought back instead of stacking a new one.
                Intent intent = new Intent(NDSherlockFragmentActivity.this, SECTIONS[row]);
                // For example, going from favorites to home with home lower in the task: CLEAR_TOP
                // finishes the activities above home, and SINGLE_TOP hands home the intent through
                // onNewIntent instead of recreating it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // From Ice Cream Sandwich on, the home button only reports clicks once enabled.
        getSupportActionBar().setHomeButtonEnabled(true);
        setNavigationSelection(position);
    }

    /**
     * Marks the given entry as the selected one.
     */
    public void setNavigationSelection(int position) {
        mDrawerList.setItemChecked(position, true);
    }

    /**
     * Home toggles the drawer. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no drawer, as in a subclass that never called createNavigationDrawer, home goes to
        // the superclass.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
