/*
 * Debug screen that edits the application's properties: each checkbox mirrors one boolean property
 * key and each text field one string property. initViews binds the views and registers this
 * activity as the listener for every checkbox, then initSettings reads the properties into the
 * views. Checkbox changes are written to mProperties at once as "true" or "false", while the three
 * text fields are written only in onPause, and the two color fields only when they pass
 * matchColor. All writes go to the Properties object obtained from
 * SelriNoApplication.getProperties().
 */
package com.welderel.selrino.android.shop.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;

import java.util.Properties;

public class DebugSettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    /**
     * One checkbox per boolean property key; onCheckedChanged matches each to its key by view id.
     */
    private CheckBox mCheckSettings, mCheckVoucher, mCheckSearch, mCheckGallery;
    private CheckBox mCheckHelpReader, mCheckHelpShop, mCheckEditButton, mCheckBookmarks;
    private CheckBox mCheckShopFilter, mCheckSharing, mCheckTextMode, mCheckInternalBrowser;
    private CheckBox mCheckSharingAll, mCheckSharingMail, mCheckSharingFacebook, mCheckSelectableText;
    private CheckBox mCheckHotzoneButton, mCheckSeachHighlighting, mCheckInAppPurchase;
    private CheckBox mCheckImageGallerySwipable, mCheckUserRegisterRequired,mCheckRegisterForm;

    /**
     * Text fields for the hotzone duration and two colors, filled in initSettings and written back
     * in onPause.
     */
    private EditText mHotzoneDuration, mHotzoneHighlightColor;
    private EditText mReaderBackgroundColor;

    /**
     * Set at the start of initSettings and written by onCheckedChanged and onPause; it is null
     * until initSettings runs.
     */
    private Properties mProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_settings_activity);

        // initViews must run first, because initSettings calls setChecked on the bound checkboxes.
        initViews();

        initSettings();
    }

    private void initSettings() {

        // mProperties is assigned before any setChecked call, so a listener fired during the
        // initial setup already has the object to write to.
        mProperties = SelriNoApplication.getProperties();

        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing key or
        // text such as "yes" leaves the box unchecked. Since listeners are already registered, a
        // box that turns checked here fires onCheckedChanged, so "TRUE" is written back as "true",
        // while a box left unchecked fires nothing.
        mCheckSettings.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_settings")));
        mCheckVoucher.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_voucher")));
        mCheckSearch.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_search")));
        mCheckGallery.setChecked(Boolean.parseBoolean(mProperties.getProperty("hide_image_gallery")));
        mCheckHelpShop.setChecked(Boolean.parseBoolean(mProperties.getProperty("hide_shop_help_button")));
        mCheckHelpReader.setChecked(Boolean.parseBoolean(mProperties.getProperty("hide_reader_help_button")));
        mCheckEditButton.setChecked(Boolean.parseBoolean(mProperties.getProperty("hide_edit_button")));
        mCheckBookmarks.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_bookmarks")));
        mCheckSharing.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_sharing")));
        mCheckShopFilter.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_shop_filter")));
        mCheckTextMode.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_reader_text_mode")));
        mCheckInternalBrowser.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_internal_browser")));
        mCheckSharingAll.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_sharing_all")));
        mCheckSharingMail.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_sharing_email")));
        mCheckSharingFacebook.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_sharing_facebook")));
        mCheckHotzoneButton.setChecked(Boolean.parseBoolean(mProperties.getProperty("hide_hotzones_button")));
        // The key "disable_search_hightlighting" must be spelled the same here and in
        // onCheckedChanged, or the checkbox and the stored value would refer to different keys.
        mCheckSeachHighlighting.setChecked(Boolean.parseBoolean(mProperties
                .getProperty("disable_search_hightlighting")));
        mCheckInAppPurchase.setChecked(Boolean.parseBoolean(mProperties.getProperty("disable_in_app_purchases")));
        mCheckImageGallerySwipable.setChecked(Boolean.parseBoolean(mProperties
                .getProperty("enable_swipeable_image_gallery")));
        mCheckSelectableText.setChecked(Boolean.parseBoolean(mProperties.getProperty("enable_selectable_text_mode")));
        mCheckUserRegisterRequired.setChecked(Boolean.parseBoolean(mProperties.getProperty("user_registration_required")));
        mCheckRegisterForm.setChecked(Boolean.parseBoolean(mProperties.getProperty("show_registration_form")));

        // A missing key gives null, which leaves the field empty.
        mHotzoneDuration.setText(mProperties.getProperty("hotzone_show_duration"));
        mHotzoneHighlightColor.setText(mProperties.getProperty("color_hotzone_highlighting"));
        mReaderBackgroundColor.setText(mProperties.getProperty("color_reader_background"));
    }

    @Override
    protected void onPause() {

        // Color fields are saved only when matchColor accepts them; otherwise the property keeps
        // its previous value.
        if (matchColor(mHotzoneHighlightColor.getText().toString())) {
            mProperties.put("color_hotzone_highlighting", mHotzoneHighlightColor.getText().toString());
        }
        if (matchColor(mReaderBackgroundColor.getText().toString())) {
            mProperties.put("color_reader_background", mReaderBackgroundColor.getText().toString());
        }
        // The duration text is stored as entered, with no number check, so an empty field stores
        // an empty string.
        if (mHotzoneDuration.getText().toString() != null) {
            mProperties.put("hotzone_show_duration", mHotzoneDuration.getText().toString());
        }

        // The properties are updated before super.onPause runs.
        super.onPause();
    }

    /**
     * Only the "#" prefix and a length of at least 7 are checked, not the characters after it:
     * "#FF0000" passes, "#F00" fails with length 4, and "#GGGGGG" passes.
     */
    private boolean matchColor(String color) {
        return color != null && !color.isEmpty() && color.startsWith("#") && color.length() >= 7;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each known view id maps to exactly one property key; an id not listed here changes
        // nothing.
        int id = buttonView.getId();
        if (id == R.id.debug_settings) {
            mProperties.put("disable_settings", String.valueOf(String.valueOf(isChecked)));
        } else if (id == R.id.debug_voucher) {
            mProperties.put("disable_voucher", String.valueOf(isChecked));
        } else if (id == R.id.debug_search) {
            mProperties.put("disable_search", String.valueOf(isChecked));
        } else if (id == R.id.debug_gallery) {
            mProperties.put("hide_image_gallery", String.valueOf(isChecked));
        } else if (id == R.id.debug_help_shop) {
            mProperties.put("hide_shop_help_button", String.valueOf(isChecked));
        } else if (id == R.id.debug_help_reader) {
            mProperties.put("hide_reader_help_button", String.valueOf(isChecked));
        } else if (id == R.id.debug_edit_button) {
            mProperties.put("hide_edit_button", String.valueOf(isChecked));
        } else if (id == R.id.debug_bookmarks) {
            mProperties.put("disable_bookmarks", String.valueOf(isChecked));
        } else if (id == R.id.debug_sharing) {
            mProperties.put("disable_sharing", String.valueOf(isChecked));
        } else if (id == R.id.debug_shop_filter) {
            mProperties.put("disable_shop_filter", String.valueOf(isChecked));
        } else if (id == R.id.debug_text_mode) {
            mProperties.put("disable_reader_text_mode", String.valueOf(isChecked));
        } else if (id == R.id.debug_internal_browser) {
            mProperties.put("disable_internal_browser", String.valueOf(isChecked));
        } else if (id == R.id.debug_sharing_all) {
            mProperties.put("disable_sharing_all", String.valueOf(isChecked));
        } else if (id == R.id.debug_sharing_email) {
            mProperties.put("disable_sharing_email", String.valueOf(isChecked));
        } else if (id == R.id.debug_register_form) {
            mProperties.put("show_registration_form", String.valueOf(isChecked));
        } else if (id == R.id.debug_sharing_facebook) {
            mProperties.put("disable_sharing_facebook", String.valueOf(isChecked));
        } else if (id == R.id.debug_hotzones_button) {
            mProperties.put("hide_hotzones_button", String.valueOf(isChecked));
        } else if (id == R.id.debug_search_highlighting) {
            mProperties.put("disable_search_hightlighting", String.valueOf(isChecked));
        } else if (id == R.id.debug_settings_in_app_purchase) {
            mProperties.put("disable_in_app_purchases", String.valueOf(isChecked));
        } else if (id == R.id.debug_settings_imagegallery_swipeable) {
            mProperties.put("enable_swipeable_image_gallery", String.valueOf(isChecked));
        } else if (id == R.id.debug_settings_selectable_text_mode) {
            mProperties.put("enable_selectable_text_mode", String.valueOf(isChecked));
        } else if (id == R.id.debug_register) {
            mProperties.put("user_registration_required", String.valueOf(isChecked));
        }

    }

    /**
     * Binds 22 checkboxes and registers this activity as the change listener on each one; the
     * three text fields get no listener because onPause reads them directly.
     */
    private void initViews() {
        mCheckSettings = (CheckBox) findViewById(R.id.debug_settings);
        mCheckVoucher = (CheckBox) findViewById(R.id.debug_voucher);
        mCheckSearch = (CheckBox) findViewById(R.id.debug_search);
        mCheckGallery = (CheckBox) findViewById(R.id.debug_gallery);
        mCheckHelpShop = (CheckBox) findViewById(R.id.debug_help_shop);
        mCheckHelpReader = (CheckBox) findViewById(R.id.debug_help_reader);
        mCheckEditButton = (CheckBox) findViewById(R.id.debug_edit_button);
        mCheckBookmarks = (CheckBox) findViewById(R.id.debug_bookmarks);
        mCheckSharing = (CheckBox) findViewById(R.id.debug_sharing);
        mCheckShopFilter = (CheckBox) findViewById(R.id.debug_shop_filter);
        mCheckTextMode = (CheckBox) findViewById(R.id.debug_text_mode);
        mCheckInternalBrowser = (CheckBox) findViewById(R.id.debug_internal_browser);
        mCheckSharingAll = (CheckBox) findViewById(R.id.debug_sharing_all);
        mCheckSharingMail = (CheckBox) findViewById(R.id.debug_sharing_email);
        mCheckSharingFacebook = (CheckBox) findViewById(R.id.debug_sharing_facebook);
        mCheckHotzoneButton = (CheckBox) findViewById(R.id.debug_hotzones_button);
        mCheckSeachHighlighting = (CheckBox) findViewById(R.id.debug_search_highlighting);
        mCheckInAppPurchase = (CheckBox) findViewById(R.id.debug_settings_in_app_purchase);
        mCheckImageGallerySwipable = (CheckBox) findViewById(R.id.debug_settings_imagegallery_swipeable);
        mCheckSelectableText = (CheckBox) findViewById(R.id.debug_settings_selectable_text_mode);
        mCheckUserRegisterRequired = (CheckBox) findViewById(R.id.debug_register);
        mCheckRegisterForm = (CheckBox) findViewById(R.id.debug_register_form);

        mCheckSettings.setOnCheckedChangeListener(this);
        mCheckVoucher.setOnCheckedChangeListener(this);
        mCheckSearch.setOnCheckedChangeListener(this);
        mCheckGallery.setOnCheckedChangeListener(this);
        mCheckHelpShop.setOnCheckedChangeListener(this);
        mCheckHelpReader.setOnCheckedChangeListener(this);
        mCheckEditButton.setOnCheckedChangeListener(this);
        mCheckBookmarks.setOnCheckedChangeListener(this);
        mCheckSharing.setOnCheckedChangeListener(this);
        mCheckShopFilter.setOnCheckedChangeListener(this);
        mCheckTextMode.setOnCheckedChangeListener(this);
        mCheckInternalBrowser.setOnCheckedChangeListener(this);
        mCheckSharingAll.setOnCheckedChangeListener(this);
        mCheckSharingMail.setOnCheckedChangeListener(this);
        mCheckSharingFacebook.setOnCheckedChangeListener(this);
        mCheckHotzoneButton.setOnCheckedChangeListener(this);
        mCheckSeachHighlighting.setOnCheckedChangeListener(this);
        mCheckInAppPurchase.setOnCheckedChangeListener(this);
        mCheckImageGallerySwipable.setOnCheckedChangeListener(this);
        mCheckSelectableText.setOnCheckedChangeListener(this);
        mCheckUserRegisterRequired.setOnCheckedChangeListener(this);
        mCheckRegisterForm.setOnCheckedChangeListener(this);

        mHotzoneDuration = (EditText) findViewById(R.id.debug_hotzone_duration);
        mHotzoneHighlightColor = (EditText) findViewById(R.id.debug_hotzone_highlight);
        mReaderBackgroundColor = (EditText) findViewById(R.id.debug_reader_background_color);
    }
}
