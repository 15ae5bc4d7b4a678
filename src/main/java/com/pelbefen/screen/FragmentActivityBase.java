/*
 * Base activity that places fragments into one of three containers (full screen, left side, right
 * side), tracks how many detail levels deep the screen is, and builds the toolbar title,
 * optionally as a breadcrumb path. The addFragmentIn* helpers swap whatever fragment sits in the
 * matching container and push the change onto the back stack under that container's label. The
 * popBackStackImmediateIn* helpers unwind to that label. Subclasses supply the layout, the
 * per-fragment level and whether the full path is shown. levelOfFragmentShown is set on each add,
 * lowered by goLevelBack and read by subclasses.
 */
package com.pelbefen.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelbefen.R;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.util.CommonLog;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentActivityBase extends ToolbarActivityBase implements ITitle, ITransition {
    //--------------------------------------------------------------------------
    // Global Constants
    //--------------------------------------------------------------------------
    protected static final int EMPTY_FRAGMENT_SHOWN = -1;//nothing shown
    /**
     * Each level counts the detail layers beyond the master, so a deeper screen is one more than
     * the one before it.
     */
    protected static final int LEVEL_ZERO_FRAGMENTS_SHOWN = 0;//only master shown
    protected static final int LEVEL_ONE_FRAGMENTS_SHOWN = 1;//master-detail shown
    protected static final int LEVEL_TWO_FRAGMENTS_SHOWN = 2;//master-detail-detail shown
    protected static final int LEVEL_THREE_FRAGMENTS_SHOWN = 3;//master-detail-detail-detail shown
    protected static final int LEVEL_FOUR_FRAGMENTS_SHOWN = 4;//master-detail-detail-detail-detail shown
    protected static final int LEVEL_FIVE_FRAGMENTS_SHOWN = 5;//more than four layers of activity
    /**
     * Goes between breadcrumb parts, so "Home" then "Orders" reads "Home > Orders".
     */
    protected static final String TITLE_SEPARATOR = " > ";
    /**
     * These labels serve two purposes: they are the back stack entry names, and getLayoutId uses
     * them to pick the container view.
     */
    protected static final String LABEL_FULL_SCREEN = "FullScreen";
    protected static final String LABEL_LEFT_SIDE = "LeftSide";
    protected static final String LABEL_RIGHT_SIDE = "RightSide";
    //--------------------------------------------------------------------------
    // Global Variables
    //--------------------------------------------------------------------------
    protected int levelOfFragmentShown;//indicates what is shown on screen
    //--------------------------------------------------------------------------
    // Private Attributes
    //--------------------------------------------------------------------------
    private List<String> mTitlePathList;//holds title layers
    //--------------------------------------------------------------------------
    // Initial methods
    //--------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title path and the level start empty each time the activity is created.
        mTitlePathList = new ArrayList<>();
        levelOfFragmentShown = EMPTY_FRAGMENT_SHOWN;//starts on this level
    }
    //--------------------------------------------------------------------------
    // ITransition
    //--------------------------------------------------------------------------
    @Override
    protected abstract int getLayoutId();

    /**
     * When this is true, the title is the joined breadcrumb of every stored level. When it is
     * false, only the passed title is shown and the stored path is not touched.
     */
    protected abstract boolean includeFullPathInTitle();

    /**
     * This default maps every fragment to EMPTY_FRAGMENT_SHOWN. Subclasses override it so that the
     * private addFragment can store the real level of the fragment being added.
     */
    @Override
    public int getLevelOfFragmentShown(Fragment fragment) {
        return EMPTY_FRAGMENT_SHOWN;
    }

    @Override
    public abstract void addFragment(Fragment fragment, String title);

    @Override
    public void goLevelBack() {
        // The level floors at EMPTY_FRAGMENT_SHOWN, so extra back presses cannot drive it below
        // -1.
        if (levelOfFragmentShown > EMPTY_FRAGMENT_SHOWN) {
            levelOfFragmentShown--;
        }
    }
    //--------------------------------------------------------------------------
    // ITitle
    //--------------------------------------------------------------------------
    @Override
    public void setTitleFromFragment(String title, int pathLevel) {
        String titlePath = title;

        if (includeFullPathInTitle()) {
            // For example, with stored path ["Home", "Orders"], the call ("Item", 1) trims the
            // path to ["Home"] and appends the title, giving "Home > Item".
            updateTitlesPath(title, pathLevel);//calculates path level + 1 (calling fragment)
            // The text is rebuilt from scratch because the list already ends with the new title.
            titlePath = "";
            for (String titlePathLoop : mTitlePathList) {
                titlePath = includePartialTitle(titlePath, titlePathLoop);
            }
        }

        // ToolbarActivityBase overrides setTitle, so this call also updates the custom toolbar.
        setTitle(titlePath);
    }

    @Override
    public int getTitlePathLevel(Fragment fragment) {
        // A level of 0 makes the calling fragment's title replace the whole stored path.
        return 0;
    }

    /**
     * Parts that are null or empty are skipped, so no doubled or leading separators appear. For
     * example, "" plus "Home" gives "Home", and "Home" plus "" stays "Home".
     */
    private String includePartialTitle(String titlePath, String titlePartial) {
        if (titlePartial != null && !titlePartial.isEmpty()) {
            if (!titlePath.isEmpty()) {
                titlePath = titlePath.concat(TITLE_SEPARATOR);
            }

            titlePath = titlePath.concat(titlePartial);
        }

        return titlePath;
    }

    private void updateTitlesPath(String title, int pathLevel) {
        // This covers a call that arrives before onCreate has assigned the list, since
        // super.onCreate runs first.
        if (mTitlePathList == null) {
            mTitlePathList = new ArrayList<>();
        }

        // Entries are kept up to pathLevel. If pathLevel is at or beyond the current size, nothing
        // is removed and the title is simply appended. For example, with size 1 and pathLevel 3,
        // the title lands at index 1.
        int elementsToRemove = mTitlePathList.size() - pathLevel;//number of elements to delete
        for (int i = 0; i < elementsToRemove; i++) {
            //always remove last element
            mTitlePathList.remove(mTitlePathList.size() - 1);
        }

        mTitlePathList.add(title);
    }
    //--------------------------------------------------------------------------
    // Aux methods
    //--------------------------------------------------------------------------
    protected void popBackStackImmediateInFullScreen() {
        popBackStackImmediate(LABEL_FULL_SCREEN);
    }

    protected void popBackStackImmediateInLeftSide() {
        popBackStackImmediate(LABEL_LEFT_SIDE);
    }

    protected void popBackStackImmediateInRightSide() {
        popBackStackImmediate(LABEL_RIGHT_SIDE);
    }

    private void popBackStackImmediate(String name) {
        try {
            // The inclusive flag pops the most recent entry with this name and every entry above
            // it. If no entry carries the name, nothing is popped.
            getSupportFragmentManager().popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            // The manager throws this, for example, once the activity state has been saved. It is
            // logged and the back stack stays as it was.
            CommonLog.error(getClass().getName(), "Problem when popping back stack: " + e.getMessage());
        }
    }

    protected void addFragmentInFullScreen(Fragment fragment, String title) {
        addFragment(fragment, title, LABEL_FULL_SCREEN);
    }

    protected void addFragmentInLeftSide(Fragment fragment, String title) {
        addFragment(fragment, title, LABEL_LEFT_SIDE);
    }

    protected void addFragmentInRightSide(Fragment fragment, String title) {
        addFragment(fragment, title, LABEL_RIGHT_SIDE);
    }

    private void addFragment(Fragment fragment, String title, String name) {
        // The level is taken from the incoming fragment before the transaction is built.
        levelOfFragmentShown = getLevelOfFragmentShown(fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        //removes previous fragment if any
        int layout = getLayoutId(name);
        try {
            // Only the fragment already in this container is removed; the other two containers are
            // left alone.
            Fragment previousFragment = fragmentManager.findFragmentById(layout);
            if (previousFragment != null) {
                transaction.remove(previousFragment);
            }
        } catch (IllegalStateException e) {
            CommonLog.error(getClass().getName(), "Fragment wasn't added yet: " + e.toString());
        }

        //now show the desired fragment on the desired layout
        transaction.add(layout, fragment, title);
        transaction.show(fragment);
        // Recording the add under the container label lets back navigation or the pop helpers undo
        // it, which brings the removed previous fragment back.
        transaction.addToBackStack(name);

        // This commits even after the state has been saved, accepting that the change may be lost
        // if the activity is later restored.
        transaction.commitAllowingStateLoss();

        // The menu is rebuilt so it can reflect the newly shown fragment.
        invalidateOptionsMenu();
    }

    private int getLayoutId(String name) {
        // Any name other than the two side labels falls back to the full-screen container.
        int layoutId = R.id.fragment_full_screen;

        if (name.compareTo(LABEL_LEFT_SIDE) == 0) {
            layoutId = R.id.fragment_left_screen;
        } else if (name.compareTo(LABEL_RIGHT_SIDE) == 0) {
            layoutId = R.id.fragment_right_screen;
        }

        return layoutId;
    }
}
