package com.welderel.selrino.android.host;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;

import com.selrino.backend.Backend;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.util.io.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Base of the tests that run a job as its user would: a backend of their own on free ports, the
 * app started from its launcher by the host, the shop on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public abstract class AppTestCase {

    protected Backend backend;
    protected AppHost host;

    @Before
    public void startApp() throws Exception {
        // Ports 0 let the backend take free ports, so tests don't clash.
        backend = Backend.start(0, 0);
        // The host comes before prepare(), so a test can set up on it. Launch comes after, so the
        // app starts with that setup.
        host = new AppHost(backend);
        prepare();
        host.launch();
    }

    /** What a test sets up on the device before the app starts. */
    protected void prepare() throws Exception {
    }

    @After
    public void stopBackend() {
        // Only the backend needs stopping; the host holds nothing that outlives the test.
        backend.stop();
    }

    protected TitleActivity shop() {
        return host.top(TitleActivity.class);
    }

    /** Scrolls the shop's grid to its end, as the user does to load the next page of editions. */
    protected void scrollShopToEnd() {
        ((GridView) shop().findViewById(R.id.title_grid_view)).smoothScrollBy(400, 200);
        // The scroll takes 200 ms. The rest of the 3000 ms lets the next page load and show.
        host.run(3000);
    }

    /** Taps the edition's cover in the shop grid. */
    protected void tapEdition(long editionId) {
        GridView grid = (GridView) shop().findViewById(R.id.title_grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Every adapter item is cast to Edition, so the grid must hold only editions.
            if (((Edition) grid.getAdapter().getItem(i)).mId == editionId) {
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
                host.run(2500);
                return;
            }
        }
        throw new AssertionError("edition " + editionId + " not in the shop");
    }

    protected Dialog dialog() {
        // This may be a dismissed dialog; clickInDialog checks that the view is shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a view of the dialog on top, then runs the app. */
    protected void clickInDialog(int viewId, long millis) {
        View view = dialog().findViewById(viewId);
        if (view == null || !view.isShown()) {
            throw new AssertionError("no visible view " + viewId + " in the dialog");
        }
        view.performClick();
        host.run(millis);
    }

    /** Presses a button of the alert dialog on top, then runs the app. */
    protected void pressDialogButton(int which, long millis) {
        ((android.app.AlertDialog) dialog()).getButton(which).performClick();
        host.run(millis);
    }

    protected static File content(String path) {
        return new File(FileHelper.getFullPath("content/" + path));
    }
}
