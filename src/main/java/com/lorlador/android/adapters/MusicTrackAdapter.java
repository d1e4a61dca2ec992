/*
 * Turns each cursor row into a Track by fixed column positions, tags the row with it, and shows
 * its icon, name and artist. Checking the row's toggle button builds a new QuickAction for that
 * track, tied to the row view and the row's cursor position, and shows it from the button.
 * Dismissing the popup clears the toggle again, so the button and the popup stay in step.
 */
package com.lorlador.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennenia.android.QuickAction;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Track;
import com.lorlador.android.views.FileIconView;

/**
 * Track rows over a LorladorDatabase.getTracks or getAllTracks cursor. Each row is tagged with its
 * {@link Track} and has a quick-action button whose popup reports to the given listener.
 */
public class MusicTrackAdapter extends CursorAdapter {

    private static final String TAG = MusicTrackAdapter.class.getSimpleName();

    private LayoutInflater mInflater;

    /**
     * Shared by every popup the adapter opens; it receives the row position given to
     * setOnActionItemClickListener.
     */
    private QuickAction.OnActionItemClickListener mActionItemClickListener;

    public MusicTrackAdapter(Context context, Cursor c, int flags,
            QuickAction.OnActionItemClickListener actionItemClickListener) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActionItemClickListener = actionItemClickListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.list_track_item, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        FileIconView icon = (FileIconView) view.findViewById(R.id.list_track_item_icon);
        TextView name = (TextView) view.findViewById(R.id.list_track_item_title);
        TextView info = (TextView) view.findViewById(R.id.list_track_item_info);
        final ToggleButton quickaction = (ToggleButton) view.findViewById(R.id.list_track_item_quickaction);

        // Columns of getTracks and getAllTracks: 1 album, 2 name, 3 artist, 4 server id, 5 path,
        // 6 mime, 7 size, 8 favorite, 9 mirrored, 10 file type.
        final Track track = new Track();
        track.mAlbum = cursor.getString(1);
        track.mName = cursor.getString(2);
        track.mArtist = cursor.getString(3);
        track.mServerId = cursor.getString(4);
        track.mPath = cursor.getString(5);
        track.mMime = cursor.getString(6);
        track.mSize = cursor.getString(7);
        // Only a stored 1 counts as true for these two flags.
        track.mIsFavorite = cursor.getInt(8) == 1;
        track.mMirrored = cursor.getInt(9) == 1;
        track.mFileType = cursor.getInt(10);
        // Anything holding only the row view can read its track from this tag.
        view.setTag(track);

        icon.setFileMetaData(track);
        name.setText(track.mName);
        info.setText(track.mArtist);

        // Captured now, since the cursor moves on to other rows after binding.
        final int position = cursor.getPosition();
        // Replaces the listener of the row's previous item, since rows are recycled; without this,
        // a reused row would open the popup for an older track.
        quickaction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking opens nothing; the dismiss listener below is what unchecks.
                if (isChecked) {
                    QuickAction qa = new QuickAction(context);
                    QuickAction.setup(context, qa, track);
                    qa.setOnActionItemClickListener(mActionItemClickListener, position);
                    qa.setFile(track);
                    // The popup gets the whole row view as well as the anchor button passed to
                    // show.
                    qa.setItemView(view);
                    qa.show(quickaction);
                    qa.setOnDismissListener(new QuickAction.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Clearing the toggle lets the next tap check it and open a fresh
                            // popup. This change calls the listener above with false, which does
                            // nothing.
                            quickaction.setChecked(false);
                        }
                    });
                }
            }
        });
    }
}
