/*
 * Starts the app with no active network and checks that the shop shows its offline retry, and that
 * after the network returns a retry loads the editions and the subscription button while the
 * category layout stays hidden.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;

import com.welderel.selrino.android.host.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J22: started without a network, the shop offers a retry that loads it once the network is back. */
public class OfflineTest extends AppTestCase {

    /**
     * The network that was active before prepare cleared it; the test puts it back to simulate the
     * connection returning.
     */
    private NetworkInfo mNetwork;

    @Override
    protected void prepare() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before it is cleared, since afterwards the manager reports no network.
        mNetwork = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void j22_retryLoadsTheShopWhenTheNetworkIsBack() {
        assertEquals(View.VISIBLE, shop().findViewById(R.id.connection_not_available_container).getVisibility());
        // The network must be back before the click, or the retry would find no connection and
        // leave the offline container shown.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(mNetwork);
        host.click(R.id.connection_not_available_button_retry, 4000);
        assertEquals(View.GONE, shop().findViewById(R.id.connection_not_available_container).getVisibility());
        assertTrue(((GridView) shop().findViewById(R.id.title_grid_view)).getAdapter().getCount() > 0);
        assertTrue(shop().findViewById(R.id.title_subscription_button).isShown());
        assertFalse(shop().findViewById(R.id.category_inner_layout).isShown());
    }
}
