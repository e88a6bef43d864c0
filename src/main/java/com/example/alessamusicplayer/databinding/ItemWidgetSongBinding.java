/*
 * Wraps an inflated item_widget_song layout so callers reach its image and two text views through
 * typed final fields instead of repeated lookups. Either inflate overload builds the tree with the
 * parent used only as a layout reference, optionally adds it to that parent, then hands it to
 * bind. bind resolves each child by ID and throws as soon as one is absent. The root LinearLayout
 * is also stored as itemWidgetContainer, so that field and getRoot return the same object.
 */
package com.example.alessamusicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.alessamusicplayer.R;

// Clase generada automáticamente para acceder a vistas de item_widget_song.xml
public final class ItemWidgetSongBinding implements ViewBinding {
    /**
     * Root of the bound tree and the value of getRoot; bind passes the same view object here and
     * as itemWidgetContainer.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView imgWidgetItemArt;
    @NonNull
    public final LinearLayout itemWidgetContainer;
    @NonNull
    public final TextView tvWidgetSongArtist;
    @NonNull
    public final TextView tvWidgetSongTitle;

    /**
     * Private, so instances come only from bind, and only after bind has confirmed that every
     * child view it looked up exists.
     */
    private ItemWidgetSongBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageView imgWidgetItemArt,
            @NonNull LinearLayout itemWidgetContainer,
            @NonNull TextView tvWidgetSongArtist,
            @NonNull TextView tvWidgetSongTitle) {
        this.rootView = rootView;
        this.imgWidgetItemArt = imgWidgetItemArt;
        this.itemWidgetContainer = itemWidgetContainer;
        this.tvWidgetSongArtist = tvWidgetSongArtist;
        this.tvWidgetSongTitle = tvWidgetSongTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWidgetSongBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, so the returned root is detached and the
        // inflater has no container to build its layout params against.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWidgetSongBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Infla el layout R.layout.item_widget_song
        View root = inflater.inflate(R.layout.item_widget_song, parent, false);
        // The inflater was always told not to attach, so it returns the layout's own root; adding
        // it here joins it to the parent. Callers passing true must also pass a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWidgetSongBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so that, when one fails, the throw at the end names
        // the ID that was being sought.
        int id; // Usaremos esta variable para referenciar cada ID
        id = R.id.imgWidgetItemArt;
        ImageView imgWidgetItemArt = ViewBindings.findChildViewById(rootView, id);
        // Lookups are nested in a fixed order and stop at the first missing child. For example, if
        // the image is found but tvWidgetSongArtist is not, the title is never looked up and id
        // still holds R.id.tvWidgetSongArtist when the exception is built.
        if (imgWidgetItemArt != null) {
            // El rootView es directamente el LinearLayout raíz de item_widget_song.xml
            LinearLayout itemWidgetContainer = (LinearLayout) rootView;

            id = R.id.tvWidgetSongArtist;
            TextView tvWidgetSongArtist = ViewBindings.findChildViewById(rootView, id);
            if (tvWidgetSongArtist != null) {
                id = R.id.tvWidgetSongTitle;
                TextView tvWidgetSongTitle = ViewBindings.findChildViewById(rootView, id);
                if (tvWidgetSongTitle != null) {
                    return new ItemWidgetSongBinding((LinearLayout) rootView, imgWidgetItemArt, itemWidgetContainer, tvWidgetSongArtist, tvWidgetSongTitle);
                }
            }
        }

        // Reached only when a lookup returned null; getResourceName turns the remembered int ID
        // into its full resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
