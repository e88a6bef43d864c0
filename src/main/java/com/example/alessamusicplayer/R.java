package com.example.alessamusicplayer;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034219;
        public static int mi_boton_blanco = 2131034816;
        public static int mi_boton_semitransparente = 2131034817;
        public static int mi_fondo_morado = 2131034818;
        public static int mi_texto_claro = 2131034819;
        public static int purple_200 = 2131034886;
        public static int purple_500 = 2131034887;
        public static int purple_700 = 2131034888;
        public static int teal_200 = 2131034901;
        public static int teal_700 = 2131034902;
        public static int white = 2131034907;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int fondo_app = 2131165338;
        public static int fondo_popup = 2131165339;
        public static int fondo_widget = 2131165340;
        public static int ic_heart = 2131165352;
        public static int ic_heart_broken = 2131165353;
        public static int ic_launcher_background = 2131165355;
        public static int ic_launcher_foreground = 2131165356;
        public static int ic_settings = 2131165365;
        public static int ic_shuffle = 2131165366;
        public static int rounded_widget_bg = 2131165439;
    }

    public static final class id {
        private id() {
        }

        public static int appwidget_artist = 2131230798;
        public static int appwidget_image = 2131230799;
        public static int appwidget_title = 2131230800;
        public static int btnAbout = 2131230815;
        public static int btnBroadcast = 2131230816;
        public static int btnCloseSettings = 2131230817;
        public static int btnDonate = 2131230818;
        public static int btnEqualizer = 2131230819;
        public static int btnLyrics = 2131230820;
        public static int btnNext = 2131230821;
        public static int btnPlayAll = 2131230822;
        public static int btnPlayPause = 2131230823;
        public static int btnPrev = 2131230824;
        public static int btnRepeat = 2131230825;
        public static int btnSettings = 2131230826;
        public static int btnShowPlaylist = 2131230827;
        public static int btnShuffle = 2131230828;
        public static int btnSort = 2131230829;
        public static int btnStats = 2131230830;
        public static int btnTabArtists = 2131230831;
        public static int btnTabFolders = 2131230832;
        public static int btnTabPlaylists = 2131230833;
        public static int btnTabSongs = 2131230834;
        public static int btnTransferStatus = 2131230835;
        public static int btnWidgetNext = 2131230836;
        public static int btnWidgetPlay = 2131230837;
        public static int btnWidgetPrev = 2131230838;
        public static int btnWidgetRepeat = 2131230839;
        public static int btnWidgetShuffle = 2131230840;
        public static int etSearch = 2131230914;
        public static int imgWidgetBackground = 2131230955;
        public static int imgWidgetItemArt = 2131230956;
        public static int item_widget_container = 2131230965;
        public static int ivUnifiedArtBg = 2131230966;
        public static int layoutControls = 2131230971;
        public static int layoutInfo = 2131230972;
        public static int mainBackgroundLayout = 2131230983;
        public static int rvLibrary = 2131231105;
        public static int seekBar = 2131231126;
        public static int startAppBanner = 2131231153;
        public static int tabsContainer = 2131231165;
        public static int tvCurrentArtist = 2131231211;
        public static int tvCurrentTitle = 2131231212;
        public static int tvNextSong = 2131231213;
        public static int tvPreviousSong = 2131231214;
        public static int tvTimeCurrent = 2131231215;
        public static int tvTimeTotal = 2131231216;
        public static int tvWidgetArtist = 2131231217;
        public static int tvWidgetSongArtist = 2131231218;
        public static int tvWidgetSongTitle = 2131231219;
        public static int tvWidgetTitle = 2131231220;
        public static int widgetListView = 2131231234;
        public static int widget_extended_root = 2131231235;
        public static int widget_small_root = 2131231236;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int dialog_library = 2131427373;
        public static int dialog_settings = 2131427374;
        public static int item_widget_song = 2131427377;
        public static int widget_extended = 2131427448;
        public static int widget_music = 2131427449;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
        public static int duration_format = 2131755078;
        public static int error_play = 2131755081;
        public static int firebase_database_url = 2131755085;
        public static int gcm_defaultSenderId = 2131755086;
        public static int google_api_key = 2131755087;
        public static int google_app_id = 2131755088;
        public static int google_crash_reporting_api_key = 2131755089;
        public static int google_storage_bucket = 2131755090;
        public static int next_song = 2131755253;
        public static int no_songs = 2131755254;
        public static int previous_song = 2131755263;
        public static int project_id = 2131755264;
        public static int repeat_all = 2131755267;
        public static int repeat_off = 2131755268;
        public static int repeat_one = 2131755269;
        public static int shuffle_off = 2131755275;
        public static int shuffle_on = 2131755276;
        public static int shuffle_random = 2131755277;
        public static int view_playlist = 2131755286;
    }

    public static final class style {
        private style() {
        }

        public static int ShapeAppearance_MyApp_LargeComponent = 2131820931;
        public static int Theme_AlessaMusicPlayer = 2131821076;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int provider_paths = 2131951618;
        public static int widget_extended_info = 2131951619;
        public static int widget_info = 2131951620;
    }
}
