/*
 * Binds the dialog_library layout: a LinearLayout root holding a sort Button, four tab TextViews,
 * a search EditText, a RecyclerView and the tabs container. inflate inflates
 * R.layout.dialog_library and hands the root to bind, which resolves all eight ids in alphabetical
 * order and either builds the binding or throws naming the first missing id.
 */
package com.example.alessamusicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.alessamusicplayer.R;

/**
 * Instances come only from inflate or bind, since the constructor is private.
 */
public final class DialogLibraryBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnSort;

    /**
     * The four tabs are TextViews rather than buttons, so the cast in bind requires a TextView or
     * subclass under each tab id.
     */
    @NonNull
    public final TextView btnTabArtists;

    @NonNull
    public final TextView btnTabFolders;

    @NonNull
    public final TextView btnTabPlaylists;

    @NonNull
    public final TextView btnTabSongs;

    @NonNull
    public final EditText etSearch;

    @NonNull
    public final RecyclerView rvLibrary;

    @NonNull
    public final LinearLayout tabsContainer;

    /**
     * Reached only after all eight lookups succeed, so no field is ever null.
     */
    private DialogLibraryBinding(@NonNull LinearLayout rootView, @NonNull Button btnSort,
            @NonNull TextView btnTabArtists, @NonNull TextView btnTabFolders,
            @NonNull TextView btnTabPlaylists, @NonNull TextView btnTabSongs,
            @NonNull EditText etSearch, @NonNull RecyclerView rvLibrary,
            @NonNull LinearLayout tabsContainer) {
        this.rootView = rootView;
        this.btnSort = btnSort;
        this.btnTabArtists = btnTabArtists;
        this.btnTabFolders = btnTabFolders;
        this.btnTabPlaylists = btnTabPlaylists;
        this.btnTabSongs = btnTabSongs;
        this.etSearch = etSearch;
        this.rvLibrary = rvLibrary;
        this.tabsContainer = tabsContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogLibraryBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no LayoutParams from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogLibraryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout's own root instead of the parent,
        // which is what bind needs to cast to LinearLayout.
        View root = inflater.inflate(R.layout.dialog_library, parent, false);
        // attachToParent true with a null parent throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogLibraryBinding bind(@NonNull View rootView) {
        int id;
        // Any null lookup skips the return and drops to the throw, and because each id is assigned
        // before its lookup, id then holds the one that failed.
        missingId: {
            id = R.id.btnSort;
            Button btnSort = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnSort != null) {
                id = R.id.btnTabArtists;
                TextView btnTabArtists = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (btnTabArtists != null) {
                    id = R.id.btnTabFolders;
                    TextView btnTabFolders = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (btnTabFolders != null) {
                        id = R.id.btnTabPlaylists;
                        TextView btnTabPlaylists = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (btnTabPlaylists != null) {
                            id = R.id.btnTabSongs;
                            TextView btnTabSongs = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (btnTabSongs != null) {
                                id = R.id.etSearch;
                                EditText etSearch = (EditText) ViewBindings.findChildViewById(rootView, id);
                                if (etSearch != null) {
                                    id = R.id.rvLibrary;
                                    RecyclerView rvLibrary = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                                    if (rvLibrary != null) {
                                        id = R.id.tabsContainer;
                                        LinearLayout tabsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (tabsContainer != null) {
                                            // Casting rootView to LinearLayout happens last, so a
                                            // wrong root type only shows once every child is
                                            // found.
                                            return new DialogLibraryBinding((LinearLayout) rootView, btnSort, btnTabArtists, btnTabFolders, btnTabPlaylists, btnTabSongs, etSearch, rvLibrary, tabsContainer);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if btnSort and btnTabArtists resolve but btnTabFolders does not, id is
        // R.id.btnTabFolders and the message ends with "id/btnTabFolders".
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
