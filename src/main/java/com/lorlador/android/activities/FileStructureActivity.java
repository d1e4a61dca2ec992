/*
 * Hosts the user's drive listing as a FileStructureFragment, starting at root "/", with a
 * navigation drawer and action bar. On each prepare pass the options menu is matched to the
 * fragment currently in the container: upload and create-folder appear only where canUploadHere is
 * true. Upload opens FileExplorerActivity for a result, passing the fragment's Lorlador and
 * absolute paths. When that activity reports that uploads were requested, the current fragment is
 * refreshed from the network. Create-folder shows a CreateFolderFragment dialog for the same two
 * paths.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorlador.android.LorladorRequestCode;
import com.lorlador.android.LorladorResultCode;
import com.lorlador.android.R;
import com.lorlador.android.fragments.FileStructureFragment;
import com.lorlador.android.fragments.dialogs.CreateFolderFragment;
import com.lorlador.android.utils.LogUtil;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Activity hosting the file structure fragment for the user's drive.
 */
public class FileStructureActivity extends NDSherlockFragmentActivity {

    private static final String TAG = FileStructureActivity.class.getSimpleName();

    // fragment used throughout the code
    private FragmentManager mFragmentManager;

    // To enable a action bar on this activity
    private ActionBar mActionBar;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout);

        // intializing the navigation drawer view
        createNavigationDrawer(1);

        mActionBar = getSupportActionBar();

        mFragmentManager = getSupportFragmentManager();
        LogUtil.d(TAG, "File Structure onCreate is called! and savedInstanceState: " + savedInstanceState);
        // On a fresh start the root fragment is added. On recreation the fragment manager restores
        // whatever fragment the container held.
        if (savedInstanceState == null) {
            // FileStructureFragment create a new file structure fragment for root
            FileStructureFragment files = FileStructureFragment.newInstance("/", "/", true, null);
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, files, TAG);
            fragmentTransaction.commit();
        }
        // Show the Up button in the action bar.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.action_bar_title_my_drive);
        mActionBar.setLogo(R.drawable.white_house);

        // The attacher is built on every onCreate, so getPullToRefreshAttacher returns non-null
        // once onCreate has run.
        mPullToRefreshAttacher = new PullToRefreshAttacher(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.file_structure_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu follows whichever fragment the container shows now. The cast requires that
        // fragment to be a FileStructureFragment.
        FileStructureFragment fragment = (FileStructureFragment) mFragmentManager
            .findFragmentById(R.id.general_fragment_container);
        boolean canUploadHere = fragment.canUploadHere();
        if (!canUploadHere) {
            menu.removeItem(R.id.menu_upload_here);
            menu.removeItem(R.id.menu_create_folder);
        } else {
            // The findItem checks stop repeated prepare passes from adding a second copy of an
            // item that is already present.
            if (menu.findItem(R.id.menu_upload_here) == null) {
                menu.add(Menu.NONE, R.id.menu_upload_here, Menu.NONE, R.string.menu_upload_here);
            }
            if (menu.findItem(R.id.menu_create_folder) == null) {
                menu.add(Menu.NONE, R.id.menu_create_folder, Menu.NONE, R.string.menu_create_folder);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = true;
        // This fragment supplies the paths for both actions below, so they act on the folder
        // currently shown.
        FileStructureFragment fragment = (FileStructureFragment) mFragmentManager
            .findFragmentById(R.id.general_fragment_container);

        switch (item.getItemId()) {
        case R.id.menu_upload_here:
            Intent fileExplorer = new Intent(this, FileExplorerActivity.class);
            // These extra keys, "upload_destination" and "absolute_parent_path", are the ones
            // FileExplorerActivity reads from its intent.
            fileExplorer.putExtra("upload_destination", fragment.getLorladorPath());
            fileExplorer.putExtra("absolute_parent_path", fragment
                .getAbsolutePath());
            // The request code lets onActivityResult pick out the reply from this launch.
            startActivityForResult(fileExplorer, LorladorRequestCode.UPLOAD_HERE_REQUEST);
            break;
        case R.id.menu_create_folder:
            CreateFolderFragment createFolder = CreateFolderFragment.newInstance(fragment.getAbsolutePath(),
                fragment.getLorladorPath());
            // The dialog fragment is added with no container and no tag. commitAllowingStateLoss
            // lets the commit go through even after state was saved, though the dialog is then not
            // part of the saved state.
            mFragmentManager.beginTransaction().add(createFolder, null).commitAllowingStateLoss();
            break;
        default:
            returnValue = super.onOptionsItemSelected(item);
            break;
        }
        return returnValue;
    }

    /**
     * Only an UPLOAD_HERE_REQUEST reply carrying RESULT_FILE_UPLOAD_REQUESTED triggers a refresh;
     * any other request or result code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refresh the listing once files were picked for upload
        if (requestCode == LorladorRequestCode.UPLOAD_HERE_REQUEST
                && resultCode == LorladorResultCode.RESULT_FILE_UPLOAD_REQUESTED) {
            FileStructureFragment fragment = (FileStructureFragment) mFragmentManager
                .findFragmentById(R.id.general_fragment_container);
            // The refresh goes to the fragment now in the container, which is the folder the
            // upload was started from unless navigation changed it meanwhile.
            fragment.networkRefresh(true);
        }
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }

}
