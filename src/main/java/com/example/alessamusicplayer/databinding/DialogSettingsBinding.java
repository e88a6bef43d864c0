/*
 * Binds the dialog_settings layout, a LinearLayout root with five buttons, through the same
 * inflate-then-bind path: bind resolves btnAbout, btnCloseSettings, btnDonate, btnEqualizer and
 * btnStats in that order and throws naming the first missing one.
 */
package com.example.alessamusicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.alessamusicplayer.R;

public final class DialogSettingsBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnAbout;

    @NonNull
    public final Button btnCloseSettings;

    /**
     * Typed AppCompatButton, unlike the plain Button fields, so bind's cast fails with
     * ClassCastException if the layout declares a class that is not AppCompatButton or a subclass.
     */
    @NonNull
    public final AppCompatButton btnDonate;

    @NonNull
    public final Button btnEqualizer;

    @NonNull
    public final Button btnStats;

    /**
     * Private; bind calls it only once all five buttons were found.
     */
    private DialogSettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnAbout,
            @NonNull Button btnCloseSettings, @NonNull AppCompatButton btnDonate,
            @NonNull Button btnEqualizer, @NonNull Button btnStats) {
        this.rootView = rootView;
        this.btnAbout = btnAbout;
        this.btnCloseSettings = btnCloseSettings;
        this.btnDonate = btnDonate;
        this.btnEqualizer = btnEqualizer;
        this.btnStats = btnStats;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the returned view is the LinearLayout itself, with LayoutParams
        // derived from parent when one is given.
        View root = inflater.inflate(R.layout.dialog_settings, parent, false);
        // Requires a non-null parent when attachToParent is true; adding manually keeps the value
        // passed to bind the inflated root.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSettingsBinding bind(@NonNull View rootView) {
        int id;
        // Falling out of this block means a lookup returned null; because id is assigned before
        // each lookup it names that view.
        missingId: {
            id = R.id.btnAbout;
            Button btnAbout = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnAbout != null) {
                id = R.id.btnCloseSettings;
                Button btnCloseSettings = (Button) ViewBindings.findChildViewById(rootView, id);
                if (btnCloseSettings != null) {
                    id = R.id.btnDonate;
                    AppCompatButton btnDonate = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
                    if (btnDonate != null) {
                        id = R.id.btnEqualizer;
                        Button btnEqualizer = (Button) ViewBindings.findChildViewById(rootView, id);
                        if (btnEqualizer != null) {
                            id = R.id.btnStats;
                            Button btnStats = (Button) ViewBindings.findChildViewById(rootView, id);
                            if (btnStats != null) {
                                // The root cast to LinearLayout runs only after all five children
                                // resolve.
                                return new DialogSettingsBinding((LinearLayout) rootView, btnAbout, btnCloseSettings, btnDonate, btnEqualizer, btnStats);
                            }
                        }
                    }
                }
            }
        }
        // For example, a layout lacking btnDonate yields a message ending in "id/btnDonate", since
        // btnAbout and btnCloseSettings were checked first and found.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
