/*
 * Binds the widget_music layout, a LinearLayout root holding a title, an artist, an image and
 * previous, play and next buttons, to typed final fields. inflate creates the tree, attaches it to
 * a parent only when asked, and passes it to bind. bind resolves the six children by ID in a fixed
 * order and throws on the first one missing, then reuses the root itself as widgetSmallRoot. The
 * button IDs are shared with the extended widget binding, but each lookup searches only beneath
 * the root it is given.
 */
package com.example.alessamusicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.alessamusicplayer.R;

// Clase de acceso a datos de la vista para widget_music.xml
public final class WidgetMusicBinding implements ViewBinding {
    /**
     * Returned by getRoot; holds the same object as widgetSmallRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView appwidgetArtist;
    @NonNull
    public final ImageView appwidgetImage;
    @NonNull
    public final TextView appwidgetTitle;
    @NonNull
    public final ImageButton btnWidgetNext;
    @NonNull
    public final ImageButton btnWidgetPlay;
    @NonNull
    public final ImageButton btnWidgetPrev;
    /**
     * Filled by casting the root rather than by an ID lookup, so it can never be the view named in
     * the missing-view message.
     */
    @NonNull
    public final LinearLayout widgetSmallRoot;

    /**
     * Private; reached only from bind once all six lookups have returned views.
     */
    private WidgetMusicBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView appwidgetArtist,
            @NonNull ImageView appwidgetImage,
            @NonNull TextView appwidgetTitle,
            @NonNull ImageButton btnWidgetNext,
            @NonNull ImageButton btnWidgetPlay,
            @NonNull ImageButton btnWidgetPrev,
            @NonNull LinearLayout widgetSmallRoot) {
        this.rootView = rootView;
        this.appwidgetArtist = appwidgetArtist;
        this.appwidgetImage = appwidgetImage;
        this.appwidgetTitle = appwidgetTitle;
        this.btnWidgetNext = btnWidgetNext;
        this.btnWidgetPlay = btnWidgetPlay;
        this.btnWidgetPrev = btnWidgetPrev;
        this.widgetSmallRoot = widgetSmallRoot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetMusicBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach, so the returned root is detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetMusicBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Infla el layout R.layout.widget_music
        View root = inflater.inflate(R.layout.widget_music, parent, false);
        // Inflation never attaches, so this is the only place the root joins the parent. A true
        // flag requires a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetMusicBinding bind(@NonNull View rootView) {
        // Reassigned before each lookup so the exception can name the child that failed.
        int id; // Usaremos esta variable para referenciar cada ID
        id = R.id.appwidget_artist;
        TextView appwidgetArtist = ViewBindings.findChildViewById(rootView, id);
        if (appwidgetArtist != null) {
            id = R.id.appwidget_image;
            ImageView appwidgetImage = ViewBindings.findChildViewById(rootView, id);
            if (appwidgetImage != null) {
                id = R.id.appwidget_title;
                TextView appwidgetTitle = ViewBindings.findChildViewById(rootView, id);
                if (appwidgetTitle != null) {
                    id = R.id.btnWidgetNext;
                    ImageButton btnWidgetNext = ViewBindings.findChildViewById(rootView, id);
                    if (btnWidgetNext != null) {
                        id = R.id.btnWidgetPlay;
                        ImageButton btnWidgetPlay = ViewBindings.findChildViewById(rootView, id);
                        if (btnWidgetPlay != null) {
                            id = R.id.btnWidgetPrev;
                            ImageButton btnWidgetPrev = ViewBindings.findChildViewById(rootView, id);
                            // The root is cast only after all six children are found. If the root
                            // is not a LinearLayout, this fails with ClassCastException instead of
                            // the missing-view message.
                            if (btnWidgetPrev != null) {
                                // El 'rootView' es directamente el LinearLayout raíz de widget_music.xml
                                LinearLayout widgetSmallRoot = (LinearLayout) rootView;

                                return new WidgetMusicBinding((LinearLayout) rootView, appwidgetArtist, appwidgetImage,
                                        appwidgetTitle, btnWidgetNext, btnWidgetPlay, btnWidgetPrev, widgetSmallRoot);
                            }
                        }
                    }
                }
            }
        }

        // Example: with appwidget_artist found but appwidget_image absent, the title and buttons
        // are never looked up and id is R.id.appwidget_image here. getResourceName expands that ID
        // to its package:type/name form.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
