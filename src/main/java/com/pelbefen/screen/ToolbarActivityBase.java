/*
 * AppCompat base activity that wraps each screen in a shared toolbar layout. It inflates a parent
 * layout, adopts that layout's toolbar as the action bar, inflates the subclass layout inside it
 * and styles the navigation icon. The styling is applied again on each setTitle. It also records
 * the pause time in DynamicPreference on pause and clears it on resume, and it routes the toolbar
 * home button to back navigation.
 */
package com.pelbefen.screen;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.pelbefen.R;
import com.pelbefen.interfaces.IToolbar;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.UIFunctionality;
import com.pelbefen.view.ToolbarLayout;

public abstract class ToolbarActivityBase extends AppCompatActivity implements IToolbar {
    private ToolbarLayout mToolbarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent layout is set first; the subclass layout is then inflated into it. If the
        // parent has no toolbar_layout view, there is no action bar and the child layout is not
        // inflated.
        setContentView(getParentLayoutId());

        mToolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);
        if (mToolbarLayout != null) {
            setSupportActionBar(mToolbarLayout.toolbar);
            mToolbarLayout.inflateChild(this, getLayoutId());

            UIFunctionality.setCustomToolbar(this, getNavigationState(), mToolbarLayout.toolbar, getNavigationIconListener());
        }
    }

    @Override
    protected void onPostResume() {
        // This pairs with onPause below: the time stored on pause is cleared once the screen is
        // visible again.
        super.onPostResume();

        // Resets the time when the application was paused.
        DynamicPreference.resetTimeWhenAppPaused(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves current time as time when the application is paused (either minimized or another app is displayed over)
        DynamicPreference.setTimeWhenAppPaused(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Super is consulted first. The home item then overrides the result to true, so the
        // toolbar arrow behaves like the back key.
        boolean result = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }

        return result;
    }

    /**
     * Returning null leaves the navigation icon click to the default setup; subclasses override
     * this to handle the click themselves.
     */
    protected View.OnClickListener getNavigationIconListener() {
        return null;
    }

    protected abstract int getLayoutId();

    /**
     * Any replacement parent layout must contain a toolbar_layout view for the toolbar features to
     * work.
     */
    protected int getParentLayoutId() {
        return R.layout.toolbar_layout;
    }

    protected UIFunctionality.NAVIGATION_STATE getNavigationState() {
        return UIFunctionality.NAVIGATION_STATE.BACK;
    }

    public abstract Class<?> getPassCodeLockInputActivity();

    public void showToolbar(boolean showToolbar) {
        if (mToolbarLayout != null) {
            if (mToolbarLayout.toolbar != null) {
                mToolbarLayout.toolbar.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
            }
        }
    }

    public Toolbar getToolbar() {
        return (mToolbarLayout != null) ? mToolbarLayout.toolbar : null;
    }

    public ToolbarLayout getToolbarLayout() {
        return mToolbarLayout;
    }

    public void hideNavigationIcon(boolean hide) {
        // Passing false does nothing; it does not restore an icon that was hidden earlier.
        if (hide) {
            mToolbarLayout.toolbar.setNavigationIcon(null);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Super runs first so that getTitle returns the new title. The toolbar styling is then
        // applied again with the current navigation state.
        super.setTitle(title);

        if (mToolbarLayout != null) {
            mToolbarLayout.setTitle(getTitle());
            if (mToolbarLayout.toolbar != null) {
                UIFunctionality.setCustomToolbar(this, getNavigationState(), mToolbarLayout.toolbar, getNavigationIconListener());
            }
        }
    }

    @Override
    public void setToolbarToSelectedMode(boolean selectedMode) {
        // Selected mode uses the grey colour; otherwise the bar uses dark grey.
        int colorId = (selectedMode) ? R.color.grey : R.color.darkGrey;
        mToolbarLayout.toolbar.setBackground(new ColorDrawable(UIFunctionality.getColor(ToolbarActivityBase.this, colorId)));
    }
}
