/*
 * Wraps the activity_main layout so callers get typed, non-null references to its twenty-one named
 * views plus the FrameLayout root. Callers enter through inflate, which inflates
 * R.layout.activity_main and optionally attaches it, or through bind when they already hold an
 * inflated tree; both paths end in bind. bind looks up each id beneath the root in a fixed order.
 * It then either passes every view to the private constructor or throws a NullPointerException
 * naming the first id it could not find.
 */
package com.example.alessamusicplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.alessamusicplayer.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.startapp.sdk.ads.banner.Banner;

/**
 * Implements the androidx ViewBinding contract, whose only required method is getRoot; because the
 * constructor is private, the static inflate and bind methods are the only ways to obtain an
 * instance.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Kept private and exposed through getRoot, which narrows the return type to FrameLayout
     * because bind casts the root to that class.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FloatingActionButton btnBroadcast;

    /**
     * Declared as a TextView even though its name suggests a button, so callers get TextView
     * methods only, and bind casts the view found under R.id.btnLyrics to TextView.
     */
    @NonNull
    public final TextView btnLyrics;

    @NonNull
    public final MaterialButton btnNext;

    @NonNull
    public final MaterialButton btnPlayAll;

    @NonNull
    public final MaterialButton btnPlayPause;

    @NonNull
    public final MaterialButton btnPrev;

    @NonNull
    public final MaterialButton btnRepeat;

    /**
     * Unlike the other transport buttons, which are MaterialButton, this one is an ImageButton;
     * the cast in bind fails with ClassCastException if the layout uses an unrelated class for
     * this id.
     */
    @NonNull
    public final ImageButton btnSettings;

    @NonNull
    public final MaterialButton btnShowPlaylist;

    @NonNull
    public final MaterialButton btnShuffle;

    @NonNull
    public final FloatingActionButton btnTransferStatus;

    @NonNull
    public final ImageView ivUnifiedArtBg;

    @NonNull
    public final LinearLayout mainBackgroundLayout;

    @NonNull
    public final SeekBar seekBar;

    /**
     * Typed as the StartApp SDK Banner view, so the layout must declare that class (or a subclass)
     * under R.id.startAppBanner or bind throws a ClassCastException.
     */
    @NonNull
    public final Banner startAppBanner;

    @NonNull
    public final TextView tvCurrentArtist;

    @NonNull
    public final TextView tvCurrentTitle;

    @NonNull
    public final TextView tvNextSong;

    @NonNull
    public final TextView tvPreviousSong;

    @NonNull
    public final TextView tvTimeCurrent;

    @NonNull
    public final TextView tvTimeTotal;

    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FloatingActionButton btnBroadcast,
            @NonNull TextView btnLyrics, @NonNull MaterialButton btnNext, @NonNull MaterialButton btnPlayAll,
            @NonNull MaterialButton btnPlayPause, @NonNull MaterialButton btnPrev, @NonNull MaterialButton btnRepeat,
            @NonNull ImageButton btnSettings, @NonNull MaterialButton btnShowPlaylist,
            @NonNull MaterialButton btnShuffle, @NonNull FloatingActionButton btnTransferStatus,
            @NonNull ImageView ivUnifiedArtBg, @NonNull LinearLayout mainBackgroundLayout, @NonNull SeekBar seekBar,
            @NonNull Banner startAppBanner, @NonNull TextView tvCurrentArtist, @NonNull TextView tvCurrentTitle,
            @NonNull TextView tvNextSong, @NonNull TextView tvPreviousSong, @NonNull TextView tvTimeCurrent,
            @NonNull TextView tvTimeTotal) {
        // Each argument is stored unchanged into a final field, so a binding never points at a
        // different view later.
        this.rootView = rootView;
        this.btnBroadcast = btnBroadcast;
        this.btnLyrics = btnLyrics;
        this.btnNext = btnNext;
        this.btnPlayAll = btnPlayAll;
        this.btnPlayPause = btnPlayPause;
        this.btnPrev = btnPrev;
        this.btnRepeat = btnRepeat;
        this.btnSettings = btnSettings;
        this.btnShowPlaylist = btnShowPlaylist;
        this.btnShuffle = btnShuffle;
        this.btnTransferStatus = btnTransferStatus;
        this.ivUnifiedArtBg = ivUnifiedArtBg;
        this.mainBackgroundLayout = mainBackgroundLayout;
        this.seekBar = seekBar;
        this.startAppBanner = startAppBanner;
        this.tvCurrentArtist = tvCurrentArtist;
        this.tvCurrentTitle = tvCurrentTitle;
        this.tvNextSong = tvNextSong;
        this.tvPreviousSong = tvPreviousSong;
        this.tvTimeCurrent = tvTimeCurrent;
        this.tvTimeTotal = tvTimeTotal;
    }

    /**
     * Returns the same view that bind received, cast to FrameLayout, so it is the top of the
     * inflated tree.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attach, so the root gets no LayoutParams from a container and
     * the caller must install the view itself.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed with attachToRoot false so LayoutInflater can build LayoutParams
        // matching the parent's type while leaving attachment to the next step.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true the parent must be non-null, otherwise parent.addView throws
        // a NullPointerException; adding the view here, instead of inflating with attachToRoot
        // true, keeps root pointing at the inflated layout rather than at the parent, which is
        // what bind needs.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any already-inflated tree whose root is a FrameLayout; each id is searched for
     * below rootView through ViewBindings.findChildViewById.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block exists so that any null lookup falls out of the nesting to the single
        // throw after it, while full success returns from the innermost branch.
        missingId: {
            // id is set before each lookup, so when the block is left it still holds the id that
            // just came back null; the lookups run in alphabetical field order, which decides
            // which view gets reported when several are absent.
            id = R.id.btnBroadcast;
            // The cast throws ClassCastException, not the NullPointerException below, when a view
            // exists under this id but is of an incompatible class.
            FloatingActionButton btnBroadcast = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
            if (btnBroadcast != null) {
                id = R.id.btnLyrics;
                TextView btnLyrics = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (btnLyrics != null) {
                    id = R.id.btnNext;
                    MaterialButton btnNext = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                    if (btnNext != null) {
                        id = R.id.btnPlayAll;
                        MaterialButton btnPlayAll = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                        if (btnPlayAll != null) {
                            id = R.id.btnPlayPause;
                            MaterialButton btnPlayPause = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                            if (btnPlayPause != null) {
                                id = R.id.btnPrev;
                                MaterialButton btnPrev = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                if (btnPrev != null) {
                                    id = R.id.btnRepeat;
                                    MaterialButton btnRepeat = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                    if (btnRepeat != null) {
                                        id = R.id.btnSettings;
                                        ImageButton btnSettings = (ImageButton) ViewBindings.findChildViewById(rootView, id);
                                        if (btnSettings != null) {
                                            id = R.id.btnShowPlaylist;
                                            MaterialButton btnShowPlaylist = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                            if (btnShowPlaylist != null) {
                                                id = R.id.btnShuffle;
                                                MaterialButton btnShuffle = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                                if (btnShuffle != null) {
                                                    id = R.id.btnTransferStatus;
                                                    FloatingActionButton btnTransferStatus = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
                                                    if (btnTransferStatus != null) {
                                                        id = R.id.ivUnifiedArtBg;
                                                        ImageView ivUnifiedArtBg = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                        if (ivUnifiedArtBg != null) {
                                                            id = R.id.mainBackgroundLayout;
                                                            LinearLayout mainBackgroundLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                            if (mainBackgroundLayout != null) {
                                                                id = R.id.seekBar;
                                                                SeekBar seekBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
                                                                if (seekBar != null) {
                                                                    id = R.id.startAppBanner;
                                                                    Banner startAppBanner = (Banner) ViewBindings.findChildViewById(rootView, id);
                                                                    if (startAppBanner != null) {
                                                                        id = R.id.tvCurrentArtist;
                                                                        TextView tvCurrentArtist = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (tvCurrentArtist != null) {
                                                                            id = R.id.tvCurrentTitle;
                                                                            TextView tvCurrentTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                            if (tvCurrentTitle != null) {
                                                                                id = R.id.tvNextSong;
                                                                                TextView tvNextSong = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                if (tvNextSong != null) {
                                                                                    id = R.id.tvPreviousSong;
                                                                                    TextView tvPreviousSong = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (tvPreviousSong != null) {
                                                                                        id = R.id.tvTimeCurrent;
                                                                                        TextView tvTimeCurrent = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                        if (tvTimeCurrent != null) {
                                                                                            id = R.id.tvTimeTotal;
                                                                                            TextView tvTimeTotal = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                            if (tvTimeTotal != null) {
                                                                                                // The root is cast to FrameLayout only here, after
                                                                                                // every child was found, so a root of another type
                                                                                                // surfaces as ClassCastException only when all
                                                                                                // twenty-one views exist.
                                                                                                return new ActivityMainBinding((FrameLayout) rootView, btnBroadcast, btnLyrics,
                                                                                                        btnNext, btnPlayAll, btnPlayPause, btnPrev,
                                                                                                        btnRepeat, btnSettings, btnShowPlaylist, btnShuffle,
                                                                                                        btnTransferStatus, ivUnifiedArtBg, mainBackgroundLayout,
                                                                                                        seekBar, startAppBanner, tvCurrentArtist, tvCurrentTitle,
                                                                                                        tvNextSong, tvPreviousSong, tvTimeCurrent, tvTimeTotal);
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
        // Reached only when a lookup returned null; getResourceName turns the id into its full
        // resource name, so with btnBroadcast present but btnLyrics absent the message ends with
        // "id/btnLyrics".
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
