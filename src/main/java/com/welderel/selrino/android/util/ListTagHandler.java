package com.welderel.selrino.android.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Renders the list tags that {@link Html#fromHtml(String)} ignores: each item on a bullet line.
 */
public class ListTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Each opening li starts a new line with a bullet; a closing li adds nothing.
        if (tag.equalsIgnoreCase("li") && opening) {
            output.append("\n\u2022 ");
        } else if ((tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) && !opening) {
            // The newline after a closing list keeps the following text off the last item's line.
            output.append("\n");
        }
    }
}
