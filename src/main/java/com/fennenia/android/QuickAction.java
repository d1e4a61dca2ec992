package com.fennenia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorMenuItem;
import com.lorlador.android.R;
import com.lorlador.android.api.LorladorRESTApi;
import com.lorlador.android.api.datamodels.FileMetaData;
import com.lorlador.android.api.datamodels.FileStructure;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.services.LorladorFavoriteService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    private static final String TAG = QuickAction.class.getSimpleName();
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_AUTO = 4;
    public static final String TAG_QUICK_ACTION_ITEM_INFO = "quickaction_item_info";
    public static final String TAG_QUICK_ACTION_ITEM_NAME = "quickaction_item_name";

    private View mItemView;
    private FileMetaData mFile;
    private ViewGroup mTrack;
    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    private OnActionDeleteListener mActionDeleteListener;
    private int mPositionInList = -1;
    private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();

    private boolean mDidAction;

    private int mChildPos;
    private LayoutInflater inflater;
    private Animation mTrackAnim;
    private int mAnimStyle;
    private boolean mAnimateTrack;

    /**
     * Constructor.
     * 
     * @param context
     *            Context
     */
    public QuickAction(Context context) {
        super(context);

        // The inflater must exist before setRootViewId below, which uses it to build the root
        // view.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail);
        mTrackAnim.setInterpolator(new Interpolator() {
            // The curve is 1.2 - (1.55t - 1.1)^2. It gives -0.01 at t=0 and peaks at 1.2 near
            // t≈0.71. It ends at about 0.9975 at t=1, so the track overshoots by a fifth and
            // settles just short of its rest position.
            public float getInterpolation(float t) {
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                final float inner = (t * 1.55f) - 1.1f;

                return 1.2f - inner * inner;
            }
        });

        setRootViewId(R.layout.quickaction);

        mAnimStyle = ANIM_AUTO;
        mAnimateTrack = true;
        mChildPos = 0;
    }

    /**
     * Get action item at an index
     * 
     * @param index
     *            Index of item (position from callback)
     * 
     * @return Action Item at the position
     */
    public ActionItem getActionItem(int index) {
        // An index outside 0..getActionItemCount()-1 throws.
        return mActionItemList.get(index);
    }

    public int getActionItemCount() {
        return mActionItemList.size();
    }

    /**
     * Set root view.
     * 
     * @param id
     *            Layout resource id
     */
    public void setRootViewId(int id) {
        // With a null parent the inflated root keeps none of its layout params, so they are set
        // explicitly below.
        mRootView = inflater.inflate(id, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.quick_actions_tracks);

        // WRAP_CONTENT both ways lets show() measure the popup to its contents before placing it.
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(mRootView);
    }

    /**
     * Set if track should be animated.
     * 
     * @param animateTrack
     *            .
     */
    public void setAnimateTrack(boolean animateTrack) {
        this.mAnimateTrack = animateTrack;
    }

    /**
     * Set animation style
     * 
     * @param animStyle
     *            animation style, default is set to ANIM_AUTO
     */
    public void setAnimStyle(int animStyle) {
        this.mAnimStyle = animStyle;
    }

    /**
     * Add action item
     * 
     * @param action
     *            {@link ActionItem}
     */
    @SuppressLint("NewApi")
    public void addActionItem(ActionItem action) {
        mActionItemList.add(action);

        String title = action.getTitle();
        Drawable icon = action.getIcon();

        View container = inflater.inflate(R.layout.action_item, null);

        ToggleButton button = (ToggleButton) container
                .findViewById(R.id.iv_icon);
        TextView text = (TextView) container.findViewById(R.id.tv_title);

        if (icon != null) {
            // setBackground needs API 16; older platforms fall back to setBackgroundDrawable,
            // hence the NewApi suppression.
            if (LorladorUtil.getSDKVersion() >= 16) {
                button.setBackground(icon);
            } else {
                button.setBackgroundDrawable(icon);
            }
            // The checked state is only applied when there is an icon, because a button without
            // one is hidden.
            button.setChecked(action.isChecked());
        } else {
            button.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        // The list index and the track child index grow together, so pos is both the child's place
        // in the track and its ActionItem's index. getActionItem(pos) in the click handler depends
        // on that staying true.
        final int pos = mChildPos;
        final int actionId = action.getActionId();

        View.OnClickListener quickactionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos,
                            actionId);
                }

                // The stickiness check runs after the item listener, so a sticky item still
                // reports clicks but leaves the popup open.
                if (!getActionItem(pos).isSticky()) {
                    // Marking the action stops onDismiss from forwarding to mDismissListener,
                    // since this dismissal came from an item and not from the user closing the
                    // popup.
                    mDidAction = true;

                    // Posting the dismiss lets this click finish being handled before the window
                    // goes away.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }
        };
        button.setOnClickListener(quickactionClickListener);

        container.setFocusable(true);
        container.setClickable(true);

        mTrack.addView(container, mChildPos);

        mChildPos++;
    }

    /**
     * Set listener for action item clicked.
     * 
     * @param listener
     *            Listener
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener, int positionInList) {
        mItemClickListener = listener;
        mPositionInList = positionInList;
    }

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or
     * bottom of anchor view.
     * 
     */
    public void show(View anchor) {
        preShow();

        int xPos, yPos;

        // Reset on every show so that a later outside-click dismissal still reaches the dismiss
        // listener after an earlier item action.
        mDidAction = false;

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());

        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidth = mRootView.getMeasuredWidth();
        int rootHeight = mRootView.getMeasuredHeight();

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        // set our popup to the center of the screen in x
        xPos = (screenWidth - rootWidth) / 2;
        // Place the popup a third of the anchor's height above its top edge
        yPos = anchorRect.top - (rootHeight + ((anchor.getHeight() * 2) / 3));
        // With an anchor 90px tall whose top is at y=600 and a popup 200px tall, yPos is 600 -
        // (200 + 60) = 340. The popup's bottom edge then sits 60px, two thirds of the anchor
        // height, above the anchor.
        boolean onTop = true;

        // The popup stays above only while yPos is at least its own height. Otherwise it drops to
        // the anchor's bottom edge, with no check that it fits there.
        if (rootHeight > yPos) {
            yPos = anchorRect.bottom;
            onTop = false;
        }

        // The background drawable must match the side chosen above, so this has to follow the
        // onTop decision.
        if (onTop) {
            changeBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.quickactionsoverlay_up_opaque));
        } else {
            changeBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.quickactionsoverlay_opaque));
        }

        setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

        if (mAnimateTrack) {
            mTrack.startAnimation(mTrackAnim);
        }
    }

    /**
     * Set animation style
     * 
     * @param screenWidth
     *            screen width
     * @param requestedX
     *            distance from left edge
     * @param onTop
     *            flag to indicate where the popup should be displayed. 
     */
    private void setAnimationStyle(int screenWidth, int requestedX,
            boolean onTop) {
        
        int animStyle;

        switch (mAnimStyle) {
        case ANIM_GROW_FROM_LEFT:
            animStyle = (onTop) ? R.style.Animations_PopUpMenu_Left
                    : R.style.Animations_PopDownMenu_Left;
            break;

        case ANIM_GROW_FROM_RIGHT:
            animStyle = (onTop) ? R.style.Animations_PopUpMenu_Right
                    : R.style.Animations_PopDownMenu_Right;
            break;

        case ANIM_GROW_FROM_CENTER:
            animStyle = (onTop) ? R.style.Animations_PopUpMenu_Center
                    : R.style.Animations_PopDownMenu_Center;
            break;

        // ANIM_AUTO ignores onTop and always uses the pop-down right style.
        case ANIM_AUTO:
            animStyle = R.style.Animations_PopDownMenu_Right;
            break;

        default:
            // Unknown styles leave the window's animation untouched
            return;
        }

        mWindow.setAnimationStyle(animStyle);
    }

    /**
     * Set listener for window dismissed. This listener will only be fired if
     * the quicakction dialog is dismissed by clicking outside the dialog or
     * clicking on sticky item.
     */
    public void setOnDismissListener(OnDismissListener listener) {
        // Passing this registers the window's own dismissal callback, so onDismiss below is what
        // decides whether the given listener hears about it.
        setOnDismissListener(this);
        mDismissListener = listener;
    }

    @Override
    public void onDismiss() {
        // Fires only if no non-sticky item was clicked since the last show.
        if (!mDidAction && mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    /**
     * Listener for item click
     *
     */
    public interface OnActionItemClickListener {
        public abstract void onItemClick(QuickAction source, int pos,
                int actionId);
    }

    /**
     * Listener for window dismiss
     * 
     */
    public interface OnDismissListener {
        public abstract void onDismiss();
    }

    public void setFile(FileMetaData file) {
        mFile = file;
    }

    public FileMetaData getFile() {
        return mFile;
    }
    
    public void setItemView(View view) {
        LogUtil.d(TAG, "Setting the item view to: " + view);
        mItemView = view;
    }

    public View getItemView() {
        return mItemView;
    }

    /**
     * Setup method for all the file types. Sets up all the basic buttons and
     * then the specialized buttons for each of the different file types.
     * 
     * @param context
     *            The activity which this quickaction is associated with
     * @param quickaction
     *            The quickaction instance
     * @param file
     *            The file metadata about the file that was selected
     */
    public static void setup(Context context, QuickAction quickaction,
            FileMetaData file) {

        // The LorladorMenuItem action ids must match the switch in
        // LorladorQuickActionItemClickListener. Items are added in the order delete, share, stream
        // with, favorite, which fixes their positions in the track.
        String mime = file.mMime;

        // Delete - only have the option to delete if its not mirrored

        if (!file.mMirrored) {
            ActionItem delete = new ActionItem(LorladorMenuItem.CONTEXT_MENU_DELETE,
                    context.getString(R.string.context_menu_delete),
                    context.getResources().getDrawable(
                            R.drawable.quickaction_delete_background));
            quickaction.addActionItem(delete);
        }

        if (file.mPath != null) {
            ActionItem share = new ActionItem(LorladorMenuItem.CONTEXT_MENU_SHARE,
                    context.getString(R.string.context_menu_share), context
                            .getResources().getDrawable(
                                    R.drawable.quickaction_share_background));
            quickaction.addActionItem(share);

        }

        // Stream with:
        if (mime != null && file.mType == 0) {
            // Streaming is offered only for audio, video and image MIME types, the same three the
            // click handler maps to a wildcard type.
            if ((mime.startsWith("audio"))
                    || (mime.startsWith("video") || mime.startsWith("image"))) {
                ActionItem openwith = new ActionItem(
                        LorladorMenuItem.CONTEXT_MENU_OPEN_WITH, context
                                .getString(R.string.context_menu_stream_with),
                        context.getResources().getDrawable(
                                R.drawable.quickaction_openwith_background));
                quickaction.addActionItem(openwith);
            }
        }

        // Favorite: an already favorited file gets the unfavorite action
        if (file.mType == 0) {
            LogUtil.d(TAG, "File is favorited? " + file.mIsFavorite);
            ActionItem favoriteStar;

            // A favorited file gets CONTEXT_MENU_REMOVE_FROM_FAVORITE, which the click handler
            // treats as unfavorite. Otherwise it gets CONTEXT_MENU_ADD_TO_FAVORITE. Both use the
            // same title and icon and differ only in checked state.
            if (file.mIsFavorite) {
                favoriteStar = new ActionItem(LorladorMenuItem.CONTEXT_MENU_REMOVE_FROM_FAVORITE,
                        context.getString(R.string.context_menu_favorite),
                        context.getResources().getDrawable(
                                R.drawable.quickaction_favorite_background));
                favoriteStar.setChecked(true);
            } else {
                favoriteStar = new ActionItem(
                        LorladorMenuItem.CONTEXT_MENU_ADD_TO_FAVORITE,
                        context.getString(R.string.context_menu_favorite),
                        context.getResources().getDrawable(
                                R.drawable.quickaction_favorite_background));
                favoriteStar.setChecked(false);
            }
            quickaction.addActionItem(favoriteStar);
        }
    }

    /**
     * This checks if the FileStructure object is disabled, if so disables the
     * elements that can't be acted upon
     * 
     * @param button
     *            The quickaction button we want to check
     * @param file
     *            The {@link FileStructure} of the quickaction button associated
     *            with this button
     */
    public static void shouldDisable(ToggleButton button, FileStructure file) {
        // The ternary applies to the whole conjunction: enabled only when the path is non-null,
        // the sync type is not "fake", and the file is uploaded. A null mSyncType counts as not
        // "fake".
        boolean enableQuickAction = file.mPath != null
                && !"fake".equals(file.mSyncType)
                && file.mbUploaded ? true : false;
        if (enableQuickAction)
            button.setEnabled(true);
        else
            button.setEnabled(false);
    }

    public static class LorladorQuickActionItemClickListener implements
            OnActionItemClickListener {
        private Fragment mFragment;

        public LorladorQuickActionItemClickListener(Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // File and item view come from whatever setFile and setItemView last stored on the
            // popup. Either may be null if they were never set.
            FileMetaData file = source.getFile();
            View itemView = source.getItemView();
            LogUtil.d(TAG, "The actionId: " + actionId);

            switch (actionId) {
                // favorite
                case LorladorMenuItem.CONTEXT_MENU_ADD_TO_FAVORITE:
                    LorladorFavoriteService.favoriteService(
                            mFragment.getActivity(), file);
                    break;
                // unfavorite
                case LorladorMenuItem.CONTEXT_MENU_REMOVE_FROM_FAVORITE:
                    LorladorFavoriteService.unfavoriteService(
                            mFragment.getActivity(), file);
                    break;
                // stream with
                case LorladorMenuItem.CONTEXT_MENU_OPEN_WITH:
                    ApplicationPreferences prefs = new ApplicationPreferences(mFragment.getActivity());
                    String fileUrl = LorladorRESTApi.fileUrlBuilderUtil(file, prefs.getAccessToken());
                    boolean intentIsSafe = false;

                    // A null MIME type, a null URL or no activity able to handle the intent all
                    // end in the error dialog below.
                    if (file.mMime != null && fileUrl != null) {
                        Intent openFile = new Intent(Intent.ACTION_VIEW);
                        String fileMime = file.mMime;
                        String mime = null;

                        // Any other MIME type leaves mime null, so the intent carries no type.
                        if (fileMime.startsWith("audio"))
                            mime = "audio/*";
                        else if (fileMime.startsWith("video"))
                            mime = "video/*";
                        else if (fileMime.startsWith("image"))
                            mime = "image/*";

                        openFile.setDataAndType(Uri.parse(fileUrl), mime);

                        if (LorladorUtil.isIntentSafe(
                                mFragment.getActivity(), openFile)) {
                            intentIsSafe = true;
                            mFragment.startActivity(openFile);
                        }
                    }

                    // If there was no application available to launch the given
                    // file for streaming
                    if (!intentIsSafe) {
                        ErrorAlertDialogFragment fragment = ErrorAlertDialogFragment
                                .newInstance(
                                        null,
                                        mFragment
                                                .getString(R.string.no_available_application_for_stream),
                                        false);
                        // commitAllowingStateLoss lets the dialog be added even after the
                        // fragment's state was saved, at the cost that it may not come back after
                        // a restore.
                        mFragment
                                .getFragmentManager()
                                .beginTransaction()
                                .add(fragment, null)
                                .commitAllowingStateLoss();
                    }

                    break;
                // share
                case LorladorMenuItem.CONTEXT_MENU_SHARE:
                    LogUtil.d(TAG, "Fragment manager: " + mFragment.getFragmentManager());
                    GenerateShareLinkFragment shareLink = 
                        GenerateShareLinkFragment.newInstance(file);
                    mFragment
                            .getFragmentManager()
                            .beginTransaction()
                            .add(shareLink, null)
                            .commitAllowingStateLoss();
                    break;
                // delete
                case LorladorMenuItem.CONTEXT_MENU_DELETE:
                    DeleteConfirmationFragment deleteFragment = DeleteConfirmationFragment
                            .newInstance(file, itemView);
                    LogUtil.d(TAG, "Fragment manager: " + mFragment.getFragmentManager());
                    mFragment
                            .getFragmentManager()
                            .beginTransaction()
                            .add(deleteFragment, null)
                            .commitAllowingStateLoss();
                    break;
                default:
                    break;
            }
            // Every action id, including unknown ones, dismisses the popup here, whether or not
            // the item is sticky.
            source.dismiss();
        }
    }

    /**
     * Listeners for deleting files 
     */
    public static interface OnActionDeleteListener {
        public void deletingFile(FileMetaData fileMetaData);
    }

    /**
     * Listeners for favoriting files 
     */
    public static interface OnActionFavoriteListener {
        /**
         * Gives the favorite state of the file.
         * 
         *@param isFavorite If the file is favorited, this is true; otherwise false
         */
        public void fileFavorited(boolean isFavorite);
    }
}
