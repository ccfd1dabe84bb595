/*
 * Backs a settings screen for three feature switches and a desired policy version, all held in a
 * RuntimeConfigDataStore. onCreate closes the screen at once unless the runtime-config check
 * passes; otherwise it binds the widgets and makes every edit of the version field write straight
 * to the store. Each onStart calls applyIntent with the launching intent: stored values are read
 * first, any extras override them and are saved back, and the widgets then show the result. The
 * checkbox handlers and reset also write through the store, and reset then refreshes the widgets.
 */
package com.peltara.appssecurity.runtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.peltara.appssecurity.R;
import com.peltara.commonplatform.Components;
import com.peltara.commonsecurity.CommonSecurityComponent;
import com.peltara.commonsecurity.runtime.RuntimeConfigDataStore;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

public class RuntimeConfigActivity extends Activity {

    public static final Logger logger =
            LoggerFactory.getLogger(RuntimeConfigActivity.class);

    public EditText policyVersionInput;
    public CheckBox   otaEnabledBox;
    public CheckBox   cloudScanEnabledBox;
    public CheckBox   whiteListEnabledBox;

    /**
     * Created in onCreate; every handler and applyIntent reads or writes through it, so none may
     * run before onCreate has set it.
     */
    public RuntimeConfigDataStore dataStore;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this check is false the activity finishes before any layout or store is set up.
        if (!Components.from(CommonSecurityComponent.class).runtimeConfig().isRuntimeConfigEnabled()) {
            finish();
            return;
        }

        setContentView(R.layout.debug_activity_runtime_config);
        dataStore = new RuntimeConfigDataStore(getApplicationContext());
        otaEnabledBox = (CheckBox) findViewById(R.id.ota_enabled);
        cloudScanEnabledBox = (CheckBox) findViewById(R.id.cloud_scan_enabled);
        whiteListEnabledBox = (CheckBox) findViewById(R.id.whitelist_enabled);
        policyVersionInput = (EditText) findViewById(R.id.policy_version_input);
        policyVersionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the widget's current text rather than the callback argument; empty or
                // non-numeric text such as "12a" leaves the value at 0, so clearing the field
                // stores 0.
                String text = policyVersionInput.getText().toString();
                long desiredVersion = 0;
                try {
                    desiredVersion = Long.parseLong(text);
                } catch (NumberFormatException ignored) {}
                dataStore.setDesiredPolicyVersion(desiredVersion);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Block text selection and the copy/paste action mode on the input
        policyVersionInput.setLongClickable(false);
        policyVersionInput.setTextIsSelectable(false);
        policyVersionInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false stops the action mode from being created, so no copy/paste menu
                // appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    public final void applyIntent(Intent intent) {
        // An intent without an extras bundle, or null as passed by onReset, leaves the store
        // untouched and only refreshes the widgets.
        boolean intentHasData = (intent != null && intent.getExtras() != null);
        boolean otaEnabled = dataStore.isFeatureEnabled(RuntimeConfigDataStore.FEATURE_TYPE.OTA);
        boolean cloudScanEnabled = dataStore.isFeatureEnabled(RuntimeConfigDataStore.FEATURE_TYPE.CLOUD_SCAN);
        boolean whiteListEnabled = dataStore.isFeatureEnabled(RuntimeConfigDataStore.FEATURE_TYPE.WHITE_LIST);
        long policyVersion = dataStore.getDesiredPolicyVersion();
        if (intentHasData) {
            // Each extra is keyed by the feature enum's name and defaults to the stored value, so
            // a missing key keeps the current setting; all four values are still written back.
            otaEnabled = intent.getBooleanExtra(RuntimeConfigDataStore.FEATURE_TYPE.OTA.name(), otaEnabled);
            cloudScanEnabled = intent.getBooleanExtra(RuntimeConfigDataStore.FEATURE_TYPE.CLOUD_SCAN.name(), cloudScanEnabled);
            whiteListEnabled = intent.getBooleanExtra(RuntimeConfigDataStore.FEATURE_TYPE.WHITE_LIST.name(), whiteListEnabled);
            // The extra must be a long; for a missing key, or a value stored under another type,
            // the Bundle returns the stored version.
            policyVersion = intent.getLongExtra("desired_policy_version", policyVersion);

            setFeature(RuntimeConfigDataStore.FEATURE_TYPE.OTA, otaEnabled);
            setFeature(RuntimeConfigDataStore.FEATURE_TYPE.CLOUD_SCAN, cloudScanEnabled);
            setFeature(RuntimeConfigDataStore.FEATURE_TYPE.WHITE_LIST, whiteListEnabled);
            dataStore.setDesiredPolicyVersion(policyVersion);
        }
        otaEnabledBox.setChecked(otaEnabled);
        cloudScanEnabledBox.setChecked(cloudScanEnabled);
        whiteListEnabledBox.setChecked(whiteListEnabled);
        // A version of 0 is shown as an empty field; setText fires the text watcher, which parses
        // "" as 0 and stores 0 again, so the value round-trips.
        String policyVersionDisplay = (policyVersion == 0) ? "" : String.valueOf(policyVersion);
        policyVersionInput.setText(policyVersionDisplay);
    }

    /**
     * Maps the boolean onto the store's separate enable and disable calls.
     */
    public final void setFeature(RuntimeConfigDataStore.FEATURE_TYPE type, boolean enabled) {
        if (enabled) {
            dataStore.enableFeature(type);
        } else {
            dataStore.disableFeature(type);
        }
    }

    /**
     * Persists the box's checked state as it stands when the handler runs.
     */
    public void onOtaEnabledChecked(View view) {
        setFeature(RuntimeConfigDataStore.FEATURE_TYPE.OTA, otaEnabledBox.isChecked());
    }

    public void onCloudScanEnabledChecked(View view) {
        setFeature(RuntimeConfigDataStore.FEATURE_TYPE.CLOUD_SCAN, cloudScanEnabledBox.isChecked());
    }

    public void onWhiteListEnabledChecked(View view) {
        setFeature(RuntimeConfigDataStore.FEATURE_TYPE.WHITE_LIST, whiteListEnabledBox.isChecked());
    }

    public void onReset(View view) {
        dataStore.reset();
        // Passing null makes applyIntent only re-read the store after reset, so launch extras are
        // not applied again.
        applyIntent(null);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so extras in the launching intent are
        // re-applied and overwrite changes made on the screen since.
        applyIntent(getIntent());
    }
}
