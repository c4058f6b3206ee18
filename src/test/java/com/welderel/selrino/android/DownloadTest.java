/*
 * Downloads free edition 103 from its details dialog and checks that its database and the widget
 * folder's marker file are installed and that the downloaded zip under downloads is deleted
 * afterwards.
 */
package com.welderel.selrino.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welderel.selrino.android.host.AppTestCase;

import org.junit.Test;

public class DownloadTest extends AppTestCase {

    @Test
    public void freeEditionDownloadsFromTheDetailsDialog() {
        tapEdition(103);
        host.screenshot();
        clickInDialog(R.id.edition_details_download_button, 15000);
        host.screenshot();
        assertTrue(content("103/emag.db").isFile());
        assertTrue(content("103/widgets/quiz/.decrypted").isFile());
        assertFalse(new java.io.File(com.welderel.selrino.android.util.io.FileHelper.getFullPath("downloads/103.zip")).exists());
    }
}
