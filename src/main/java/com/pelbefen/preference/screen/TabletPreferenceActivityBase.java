package com.pelbefen.preference.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.pelbefen.R;

/**
 * Tablet settings host: the menu list stays on the left and the screen chosen in it is shown on
 * the right, where deeper screens (pass lock, pass code input, client certificate) replace it.
 */
public abstract class TabletPreferenceActivityBase extends GeneralPreferenceActivityBase {

    /**
     * Tag of the menu list; the title receiver of GeneralPreferenceActivityBase looks it up.
     */
    public static final String FRAGMENT_TABLET_MENU_PREFERENCE = "TabletMenuPreferenceFragment";

    /**
     * This makes sure the first row is opened only on the first onPostResume of this activity
     * instance.
     */
    private boolean mIsFirstScreenShown;

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_preference;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This goes through the overridden addFragment, which places the menu on the left side.
        addFragment(getMenuPreferenceFragment(), FRAGMENT_TABLET_MENU_PREFERENCE);
    }

    /**
     * Once the menu is shown, its highlighted row (the first) is opened on the right.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (!mIsFirstScreenShown) {
            mIsFirstScreenShown = true;

            TabletMenuPreferenceFragmentBase menu = (TabletMenuPreferenceFragmentBase)
                    getSupportFragmentManager().findFragmentByTag(FRAGMENT_TABLET_MENU_PREFERENCE);

            // Nothing is opened when the right side already holds a screen, so that screen is not
            // replaced. If the menu is not resumed yet, the first row is not opened later either,
            // because the flag is already set.
            if (menu != null && menu.isResumed()
                    && getSupportFragmentManager().findFragmentById(R.id.fragment_right_screen) == null) {
                ListView listView = menu.getListView();
                // This runs the list's click handling for row 0 as a tap would. No row view is
                // needed, so null is passed.
                listView.performItemClick(null, 0, listView.getItemIdAtPosition(0));
            }
        }
    }

    @Override
    public void addFragment(Fragment fragment, String fragmentTag) {
        // Only the menu goes to the left. Every other fragment, including the pass lock input, is
        // shown on the right.
        if (fragment instanceof TabletMenuPreferenceFragmentBase) {
            addFragmentInLeftSide(fragment, fragmentTag);
        } else {
            if (fragment instanceof PasslockInputFragmentBase)
                showMenu = "PassLockInputFragment";

            addFragmentInRightSide(fragment, fragmentTag);
        }
    }

    @Override
    public int getLevelOfFragmentShown(Fragment fragment) {
        // Depth for going back: the menu and the screens it opens 0, client certificate and
        // passlock 1, passlock input 2, and anything else decided by the parent class.
        int level;

        if (fragment instanceof TabletMenuPreferenceFragmentBase || isMenuScreen(fragment))
            level = 0;
        else if (fragment instanceof ClientCertificateFragment || fragment instanceof PasslockFragmentBase)
            level = 1;
        else if (fragment instanceof PasslockInputFragmentBase)
            level = 2;
        else
            level = super.getLevelOfFragmentShown(fragment);

        return level;
    }

    /**
     * The title path starts with the menu title ("Settings"); each screen on the right adds its
     * title one level below the screen it was opened from.
     */
    @Override
    public int getTitlePathLevel(Fragment fragment) {
        int level = super.getTitlePathLevel(fragment);

        if (isMenuScreen(fragment) || fragment instanceof ClientCertificateFragment
                || fragment instanceof PasslockFragmentBase || fragment instanceof PasslockInputFragmentBase) {
            // Example: if the parent returns a base level B, a menu screen gets B+1, the pass lock
            // gets B+2 and its input gets B+3.
            level += getLevelOfFragmentShown(fragment) + 1;
        }

        return level;
    }

    /**
     * The common screens opened from the menu list.
     */
    private boolean isMenuScreen(Fragment fragment) {
        return fragment instanceof SecurityPreferenceFragmentBase
                || fragment instanceof AboutPreferenceFragmentBase
                || fragment instanceof SessionPreferenceFragmentBase;
    }

    protected abstract TabletMenuPreferenceFragmentBase getMenuPreferenceFragment();
}
