/*
 * Binds the custom settings layout. The constructor looks up each view by id once, and the theme
 * drives the only bound value, the toolbar colour. setTheme marks the binding dirty and asks for a
 * rebind; the library then calls executeBindings, which clears the flag and applies the colour.
 * DataBinderMapperImpl creates this binding for that layout id.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Written by hand in place of the one the data binding compiler generates for
 * layout/fragment_custom_settings, whose one variable, theme, colours the toolbar.
 */
public class FragmentCustomSettingsBinding extends ViewDataBinding {
    public final MaterialToolbar toolbar;
    public final EditText adminCodeInput;
    public final SwitchMaterial configurationMode;
    public final Button pushIdentifierButton;
    public final TextInputLayout logLevel;
    public final Button clearFollowing;
    public final Button clearCache;
    public final Button forceBackgroundDownload;
    public final Button clearVoucherCodes;
    public final Button testNotification;
    public final Button forceCrash;
    public final Button adShowcaseButton;
    public final Button adDebugModeButton;
    public final Button consentShowcaseButton;
    public final Button consentResetButton;
    private BoltTheme theme;
    private boolean dirty;

    public FragmentCustomSettingsBinding(DataBindingComponent component, View root) {
        // There are zero local fields because nothing observable is watched, which is why
        // onFieldChange never reports a change.
        super(component, root, 0);
        // Each lookup gives null when the layout lacks that id, so the layout and these ids must
        // stay in step.
        toolbar = root.findViewById(R.id.toolbar);
        adminCodeInput = root.findViewById(R.id.admin_code_input);
        configurationMode = root.findViewById(R.id.configuration_mode);
        pushIdentifierButton = root.findViewById(R.id.push_identifier_button);
        logLevel = root.findViewById(R.id.log_level);
        clearFollowing = root.findViewById(R.id.clear_following);
        clearCache = root.findViewById(R.id.clear_cache);
        forceBackgroundDownload = root.findViewById(R.id.force_background_download);
        clearVoucherCodes = root.findViewById(R.id.clear_voucher_codes);
        testNotification = root.findViewById(R.id.test_notification);
        forceCrash = root.findViewById(R.id.force_crash);
        adShowcaseButton = root.findViewById(R.id.ad_showcase_button);
        adDebugModeButton = root.findViewById(R.id.ad_debug_mode_button);
        consentShowcaseButton = root.findViewById(R.id.consent_showcase_button);
        consentResetButton = root.findViewById(R.id.consent_reset_button);
        // Tags the root so the data binding library can find this binding from the view later.
        setRootTag(root);
    }

    public void setTheme(BoltTheme theme) {
        this.theme = theme;
        // Marking dirty and requesting a rebind defers the colour change until the library runs
        // executeBindings.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // The flag is cleared before the colour is applied, so hasPendingBindings turns false.
        // With no theme set, the toolbar keeps its layout colour.
        dirty = false;
        if (theme != null) {
            toolbar.setBackgroundColor(theme.getSettings_toolbar_backgroundColour());
        }
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Always false, because theme can only be set through setTheme, not by variable id.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }
}
