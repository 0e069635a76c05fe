package de.zenmera.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2130903040;
        public static int accent2 = 2130903041;
        public static int bg = 2130903044;
        public static int bg2 = 2130903045;
        public static int danger = 2130903048;
        public static int danger_on_focus = 2130903049;
        public static int fg_poster_name = 2130903057;
        public static int fg_primary = 2130903058;
        public static int fg_secondary = 2130903059;
        public static int fg_star = 2130903060;
        public static int focus = 2130903061;
        public static int line = 2130903062;
        public static int ok = 2130903066;
        public static int ok_on_focus = 2130903067;
        public static int on_focus = 2130903068;
        public static int on_focus_dim = 2130903069;
        public static int star_on_focus = 2130903072;
        public static int surface = 2130903073;
        public static int surface2 = 2130903074;
        public static int text = 2130903075;
        public static int text_dim = 2130903076;
        public static int text_mute = 2130903077;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131034113;
        public static int bg_app = 2131034114;
        public static int bg_button = 2131034115;
        public static int bg_card = 2131034116;
        public static int bg_epg_frame = 2131034117;
        public static int bg_input = 2131034118;
        public static int bg_item = 2131034119;
        public static int bg_logo = 2131034120;
        public static int bg_overlay = 2131034121;
        public static int bg_panel = 2131034122;
        public static int bg_pill = 2131034123;
        public static int bg_poster = 2131034124;
        public static int bg_qr = 2131034125;
        public static int fg_poster_focus = 2131034207;
        public static int ic_channel = 2131034214;
        public static int ic_history = 2131034215;
        public static int ic_live = 2131034216;
        public static int ic_logo = 2131034217;
        public static int ic_movie = 2131034218;
        public static int ic_playlist = 2131034219;
        public static int ic_search = 2131034220;
        public static int ic_series = 2131034221;
        public static int ic_star = 2131034222;
        public static int progress_epg = 2131034236;
    }

    public static final class id {
        private id() {}

        public static int add = 2131165223;
        public static int allOff = 2131165225;
        public static int allOn = 2131165226;
        public static int brand = 2131165231;
        public static int btn1 = 2131165232;
        public static int btn2 = 2131165233;
        public static int cancel = 2131165234;
        public static int chips = 2131165237;
        public static int clock = 2131165239;
        public static int count = 2131165241;
        public static int enabled = 2131165244;
        public static int epg = 2131165246;
        public static int epgFrame = 2131165247;
        public static int error = 2131165248;
        public static int fav = 2131165299;
        public static int filter = 2131165301;
        public static int footer = 2131165305;
        public static int frame = 2131165307;
        public static int header = 2131165308;
        public static int hint = 2131165310;
        public static int icon = 2131165311;
        public static int info = 2131165313;
        public static int label = 2131165317;
        public static int left = 2131165318;
        public static int leftPanel = 2131165319;
        public static int list = 2131165322;
        public static int logo = 2131165323;
        public static int m3u = 2131165324;
        public static int mark = 2131165325;
        public static int name = 2131165328;
        public static int newPin = 2131165330;
        public static int next = 2131165331;
        public static int num = 2131165337;
        public static int oHint = 2131165338;
        public static int oName = 2131165339;
        public static int oNext = 2131165340;
        public static int oNow = 2131165341;
        public static int overlay = 2131165344;
        public static int pass = 2131165345;
        public static int pin = 2131165346;
        public static int playerView = 2131165347;
        public static int preview = 2131165349;
        public static int previewCol = 2131165350;
        public static int previewFrame = 2131165351;
        public static int previewName = 2131165352;
        public static int previewNext = 2131165353;
        public static int previewNext2 = 2131165354;
        public static int previewNow = 2131165355;
        public static int previewNowTime = 2131165356;
        public static int previewProg = 2131165357;
        public static int previewState = 2131165358;
        public static int previewVideo = 2131165359;
        public static int prog = 2131165360;
        public static int qr = 2131165361;
        public static int query = 2131165362;
        public static int refreshBox = 2131165363;
        public static int refreshSpin = 2131165364;
        public static int refreshText = 2131165365;
        public static int right = 2131165367;
        public static int row1 = 2131165370;
        public static int row2 = 2131165371;
        public static int save = 2131165372;
        public static int server = 2131165373;
        public static int status = 2131165375;
        public static int sub = 2131165377;
        public static int t1 = 2131165379;
        public static int t2 = 2131165380;
        public static int tabLive = 2131165381;
        public static int tabMovie = 2131165382;
        public static int tabSeries = 2131165383;
        public static int test = 2131165397;
        public static int title = 2131165402;
        public static int typeM = 2131165403;
        public static int typeX = 2131165404;
        public static int url = 2131165405;
        public static int user = 2131165406;
        public static int xFields = 2131165413;
    }

    public static final class layout {
        private layout() {}

        public static int activity_browse = 2131296256;
        public static int activity_categories = 2131296257;
        public static int activity_edit = 2131296258;
        public static int activity_list = 2131296259;
        public static int activity_main = 2131296260;
        public static int activity_player = 2131296261;
        public static int activity_playlists = 2131296262;
        public static int item_entry = 2131296276;
        public static int item_poster = 2131296277;
        public static int item_row = 2131296278;
        public static int refresh_indicator = 2131296294;
        public static int tile = 2131296295;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {}

        public static int activate = 2131492864;
        public static int add_playlist = 2131492865;
        public static int all = 2131492866;
        public static int app_name = 2131492868;
        public static int cancel = 2131492876;
        public static int delete = 2131492877;
        public static int delete_confirm = 2131492878;
        public static int edit = 2131492879;
        public static int edit_playlist = 2131492880;
        public static int empty = 2131492881;
        public static int epg_url = 2131492882;
        public static int fav_added = 2131492935;
        public static int fav_removed = 2131492936;
        public static int favorites = 2131492937;
        public static int hint_fav = 2131492938;
        public static int home_sub = 2131492939;
        public static int live = 2131492940;
        public static int loading = 2131492941;
        public static int m3u_url = 2131492942;
        public static int movies = 2131492943;
        public static int name = 2131492944;
        public static int new_pin = 2131492945;
        public static int new_playlist = 2131492946;
        public static int no_playlist = 2131492947;
        public static int password = 2131492948;
        public static int play_error = 2131492949;
        public static int playlists = 2131492950;
        public static int recent = 2131492951;
        public static int save = 2131492952;
        public static int search = 2131492953;
        public static int search_hint = 2131492954;
        public static int series = 2131492955;
        public static int server = 2131492956;
        public static int test = 2131492958;
        public static int type_m3u = 2131492959;
        public static int type_xtream = 2131492960;
        public static int username = 2131492961;
        public static int web_hint = 2131492962;
        public static int web_title = 2131492963;
    }

    public static final class style {
        private style() {}

        public static int Btn = 2131558400;
        public static int Input = 2131558433;
        public static int Theme_ZenmeRa = 2131558444;
        public static int Theme_ZenmeRa_Player = 2131558445;
        public static int Title = 2131558446;
    }
}
