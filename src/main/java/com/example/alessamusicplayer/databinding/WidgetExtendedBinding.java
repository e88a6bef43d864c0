/*
 * Binds the widget_extended layout to typed final fields: a RelativeLayout root holding five
 * playback buttons, a background image, two LinearLayout groups, title and artist text, and a
 * list. inflate builds the tree without attaching it during inflation, attaches it afterwards when
 * asked, and passes it to bind. bind looks up each child by ID in a fixed order, stops at the
 * first one missing and throws with that ID's resource name. The root RelativeLayout is stored
 * twice, as rootView and as widgetExtendedRoot.
 */
package com.example.alessamusicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.alessamusicplayer.R;

// Clase de acceso a datos de la vista para widget_extended.xml
public final class WidgetExtendedBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind passes this same object again as widgetExtendedRoot.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageButton btnWidgetNext;
    @NonNull
    public final ImageButton btnWidgetPlay;
    @NonNull
    public final ImageButton btnWidgetPrev;
    @NonNull
    public final ImageButton btnWidgetRepeat;
    @NonNull
    public final ImageButton btnWidgetShuffle;
    @NonNull
    public final ImageView imgWidgetBackground;
    @NonNull
    public final LinearLayout layoutControls;
    @NonNull
    public final LinearLayout layoutInfo;
    @NonNull
    public final TextView tvWidgetArtist;
    @NonNull
    public final TextView tvWidgetTitle;
    /**
     * Not found by ID; bind casts the root itself into this field. If every lookup succeeds but
     * the root is not a RelativeLayout, bind fails with ClassCastException rather than the
     * missing-view exception.
     */
    @NonNull
    public final RelativeLayout widgetExtendedRoot;
    /**
     * Resolved last, after the root cast, so R.id.widgetListView is the final ID that can appear
     * in the missing-view message.
     */
    @NonNull
    public final ListView widgetListView;

    /**
     * Private; the only caller is bind, after its eleven ID lookups have all returned non-null
     * views.
     */
    private WidgetExtendedBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageButton btnWidgetNext,
            @NonNull ImageButton btnWidgetPlay,
            @NonNull ImageButton btnWidgetPrev,
            @NonNull ImageButton btnWidgetRepeat,
            @NonNull ImageButton btnWidgetShuffle,
            @NonNull ImageView imgWidgetBackground,
            @NonNull LinearLayout layoutControls,
            @NonNull LinearLayout layoutInfo,
            @NonNull TextView tvWidgetArtist,
            @NonNull TextView tvWidgetTitle,
            @NonNull RelativeLayout widgetExtendedRoot,
            @NonNull ListView widgetListView) {
        this.rootView = rootView;
        this.btnWidgetNext = btnWidgetNext;
        this.btnWidgetPlay = btnWidgetPlay;
        this.btnWidgetPrev = btnWidgetPrev;
        this.btnWidgetRepeat = btnWidgetRepeat;
        this.btnWidgetShuffle = btnWidgetShuffle;
        this.imgWidgetBackground = imgWidgetBackground;
        this.layoutControls = layoutControls;
        this.layoutInfo = layoutInfo;
        this.tvWidgetArtist = tvWidgetArtist;
        this.tvWidgetTitle = tvWidgetTitle;
        this.widgetExtendedRoot = widgetExtendedRoot;
        this.widgetListView = widgetListView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetExtendedBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form with no parent and attachToParent false, so the returned
        // root is left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetExtendedBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Infla el layout R.layout.widget_extended
        View root = inflater.inflate(R.layout.widget_extended, parent, false);
        // The inflater was told not to attach, so adding the view here is what joins it to the
        // parent. parent must be non-null whenever this flag is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetExtendedBinding bind(@NonNull View rootView) {
        // id always holds the ID of the most recent lookup, and that is the ID the final exception
        // reports.
        int id = R.id.btnWidgetNext; // Re-usaremos esta variable para cada ID
        ImageButton btnWidgetNext = ViewBindings.findChildViewById(rootView, id);
        // Each found view opens the next nested check. The first null skips every later lookup and
        // falls through all the closing braces straight to the throw.
        if (btnWidgetNext != null) {
            id = R.id.btnWidgetPlay;
            ImageButton btnWidgetPlay = ViewBindings.findChildViewById(rootView, id);
            if (btnWidgetPlay != null) {
                id = R.id.btnWidgetPrev;
                ImageButton btnWidgetPrev = ViewBindings.findChildViewById(rootView, id);
                if (btnWidgetPrev != null) {
                    id = R.id.btnWidgetRepeat;
                    ImageButton btnWidgetRepeat = ViewBindings.findChildViewById(rootView, id);
                    if (btnWidgetRepeat != null) {
                        id = R.id.btnWidgetShuffle;
                        ImageButton btnWidgetShuffle = ViewBindings.findChildViewById(rootView, id);
                        if (btnWidgetShuffle != null) {
                            id = R.id.imgWidgetBackground;
                            ImageView imgWidgetBackground = ViewBindings.findChildViewById(rootView, id);
                            if (imgWidgetBackground != null) {
                                id = R.id.layoutControls;
                                LinearLayout layoutControls = ViewBindings.findChildViewById(rootView, id);
                                if (layoutControls != null) {
                                    id = R.id.layoutInfo;
                                    LinearLayout layoutInfo = ViewBindings.findChildViewById(rootView, id);
                                    if (layoutInfo != null) {
                                        id = R.id.tvWidgetArtist;
                                        TextView tvWidgetArtist = ViewBindings.findChildViewById(rootView, id);
                                        if (tvWidgetArtist != null) {
                                            id = R.id.tvWidgetTitle;
                                            TextView tvWidgetTitle = ViewBindings.findChildViewById(rootView, id);
                                            if (tvWidgetTitle != null) {
                                                // El rootView será el RelativeLayout raíz de widget_extended.xml
                                                RelativeLayout widgetExtendedRoot = (RelativeLayout) rootView;

                                                // The root cast comes before this lookup, so a
                                                // missing widgetListView is still reported by its ID
                                                // rather than as a cast failure.
                                                id = R.id.widgetListView;
                                                ListView widgetListView = ViewBindings.findChildViewById(rootView, id);
                                                if (widgetListView != null) {
                                                    // rootView is cast again for the rootView field, so
                                                    // rootView and widgetExtendedRoot refer to the same
                                                    // RelativeLayout.
                                                    return new WidgetExtendedBinding((RelativeLayout) rootView, btnWidgetNext, btnWidgetPlay, btnWidgetPrev,
                                                            btnWidgetRepeat, btnWidgetShuffle, imgWidgetBackground, layoutControls, layoutInfo,
                                                            tvWidgetArtist, tvWidgetTitle, widgetExtendedRoot, widgetListView);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Example: if btnWidgetRepeat is absent, id was last set to R.id.btnWidgetRepeat, so the
        // message ends with that ID's full resource name, taken from the view's Resources.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
