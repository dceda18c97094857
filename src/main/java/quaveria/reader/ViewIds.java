/*
 * Binds 449 names to fixed int values and does nothing else: there are no methods, no instance
 * state and nothing that changes at run time. The values start at 2131230720 with ALT and rise by
 * exactly one per entry to 2131231168. So no two names share a value, and a name's distance from
 * ALT equals its position in the list. Names are ordered by character code: digits sort below
 * capitals, capitals below the underscore, and the underscore below lowercase letters.
 */
package quaveria.reader;

/**
 * Every field is static, final and set from an int literal, so Java treats each one as a constant
 * variable. A class that reads one has the number written into it when that class is built, and an
 * edited value here reaches it only after that class is rebuilt too.
 */
public final class ViewIds {
    /**
     * This is the lowest value in the run. Any later entry equals 2131230720 plus the number of
     * entries above it, so CTRL, one entry down, is 2131230721. The seven names that open with a
     * capital letter come first because capitals sort below every lowercase letter.
     */
    public static final int ALT = 2131230720;
    public static final int CTRL = 2131230721;
    public static final int FUNCTION = 2131230722;
    public static final int META = 2131230723;
    public static final int RelativeLayout01 = 2131230724;
    public static final int SHIFT = 2131230725;
    public static final int SYM = 2131230726;
    /**
     * The first lowercase name sits one past the seven capitalised entries: 2131230720 + 7 =
     * 2131230727. It precedes action_bar because the digit 0 has a lower character code than the
     * underscore.
     */
    public static final int action0 = 2131230727;
    public static final int action_bar = 2131230728;
    public static final int action_bar_activity_content = 2131230729;
    public static final int action_bar_container = 2131230730;
    public static final int action_bar_root = 2131230731;
    public static final int action_bar_spinner = 2131230732;
    public static final int action_bar_subtitle = 2131230733;
    public static final int action_bar_title = 2131230734;
    public static final int action_container = 2131230735;
    public static final int action_context_bar = 2131230736;
    public static final int action_divider = 2131230737;
    public static final int action_image = 2131230738;
    public static final int action_menu_divider = 2131230739;
    public static final int action_menu_presenter = 2131230740;
    public static final int action_mode_bar = 2131230741;
    public static final int action_mode_bar_stub = 2131230742;
    public static final int action_mode_close_button = 2131230743;
    /**
     * action_text sits before actions because the underscore sorts below lowercase s. The whole
     * action_ group therefore ends before actions takes the next value, 2131230745.
     */
    public static final int action_text = 2131230744;
    public static final int actions = 2131230745;
    public static final int activity_chooser_view_content = 2131230746;
    public static final int activity_qrcode_read_offline = 2131230747;
    public static final int add = 2131230748;
    public static final int adjust_height = 2131230749;
    public static final int adjust_width = 2131230750;
    public static final int alertTitle = 2131230751;
    public static final int all = 2131230752;
    public static final int always = 2131230753;
    public static final int app_info_integrations = 2131230754;
    public static final int app_info_integrations_list_view = 2131230755;
    public static final int app_info_list_logo_thumbnail = 2131230756;
    public static final int app_info_list_scheme_name = 2131230757;
    public static final int app_info_scheme_count = 2131230758;
    public static final int app_info_scheme_refresh = 2131230759;
    /**
     * app_info_scheme_refresh precedes this entry for the same reason: at the first differing
     * character, the underscore sorts below the letter s.
     */
    public static final int app_info_schemes_list_view = 2131230760;
    public static final int app_tutorial_controls_bottom = 2131230761;
    public static final int app_tutorial_controls_top = 2131230762;
    public static final int async = 2131230763;
    public static final int auto = 2131230764;
    public static final int barrier = 2131230765;
    public static final int beginning = 2131230766;
    public static final int blocking = 2131230767;
    public static final int bottom = 2131230768;
    /**
     * ALT plus 49 gives 2131230769. The three btn names with a capital after the prefix come
     * before btn_agree_terms, since capitals sort below the underscore; likewise buttonPanel
     * precedes button_panel.
     */
    public static final int btnAddToList = 2131230769;
    public static final int btnInitRetry = 2131230770;
    public static final int btnReadAnotherCard = 2131230771;
    public static final int btn_agree_terms = 2131230772;
    public static final int buttonPanel = 2131230773;
    public static final int button_panel = 2131230774;
    public static final int cachedReadsTitle = 2131230775;
    public static final int cancel_action = 2131230776;
    public static final int cardReadMethodIcon = 2131230777;
    /**
     * card_qual_list_expiry_date follows cardReadMethodIcon because capital R sorts below the
     * underscore. Within this group a name comes directly before its longer extension, as
     * expiry_date does before expiry_date_title.
     */
    public static final int card_qual_list_expiry_date = 2131230778;
    public static final int card_qual_list_expiry_date_title = 2131230779;
    public static final int card_qual_list_header_title = 2131230780;
    public static final int card_qual_list_header_title_layout = 2131230781;
    public static final int card_qual_list_title = 2131230782;
    public static final int center = 2131230783;
    public static final int centerCrop = 2131230784;
    public static final int center_horizontal = 2131230785;
    public static final int center_vertical = 2131230786;
    public static final int chains = 2131230787;
    public static final int checkbox = 2131230788;
    public static final int chkDelete = 2131230789;
    public static final int chooseScheme = 2131230790;
    public static final int chronometer = 2131230791;
    public static final int clip_horizontal = 2131230792;
    public static final int clip_vertical = 2131230793;
    public static final int collapseActionView = 2131230794;
    public static final int completedReadsTitle = 2131230795;
    public static final int container = 2131230796;
    public static final int content = 2131230797;
    public static final int contentPanel = 2131230798;
    public static final int coordinator = 2131230799;
    public static final int core_data_custom_fields_container = 2131230800;
    public static final int core_data_latitude_layout = 2131230801;
    public static final int core_data_longitude_layout = 2131230802;
    public static final int core_data_miFareID_layout = 2131230803;
    public static final int custom = 2131230804;
    public static final int customPanel = 2131230805;
    public static final int dark = 2131230806;
    public static final int dash_more_info_pager = 2131230807;
    public static final int dash_more_info_tab_layout = 2131230808;
    public static final int decor_content_parent = 2131230809;
    public static final int default_activity_button = 2131230810;
    public static final int design_bottom_sheet = 2131230811;
    public static final int design_menu_item_action_area = 2131230812;
    public static final int design_menu_item_action_area_stub = 2131230813;
    public static final int design_menu_item_text = 2131230814;
    public static final int design_navigation_view = 2131230815;
    public static final int dimensions = 2131230816;
    public static final int direct = 2131230817;
    public static final int disableHome = 2131230818;
    public static final int do_not_ask_again_checkbox = 2131230819;
    /**
     * This entry is exactly 100 past ALT, so its value is 2131230720 + 100 = 2131230820. To keep
     * the run unbroken, a name added anywhere before the end moves the value of everything after
     * it up by one. Classes built against the old numbers keep those old numbers until they are
     * rebuilt.
     */
    public static final int editRegNo = 2131230820;
    public static final int editSurname = 2131230821;
    public static final int editTextFriendlyDeviceName = 2131230822;
    public static final int edit_box_addon = 2131230823;
    public static final int edit_query = 2131230824;
    public static final int empty_card_read_list = 2131230825;
    public static final int end = 2131230826;
    public static final int end_padder = 2131230827;
    public static final int enterAlways = 2131230828;
    public static final int enterAlwaysCollapsed = 2131230829;
    public static final int exitUntilCollapsed = 2131230830;
    public static final int expand_activities_button = 2131230831;
    public static final int expanded_menu = 2131230832;
    public static final int expiry_date_container = 2131230833;
    public static final int export_choice_google_drive = 2131230834;
    public static final int export_choice_one_drive = 2131230835;
    public static final int file_attachments_container = 2131230836;
    public static final int file_attachments_download_msg = 2131230837;
    public static final int file_attachments_icon = 2131230838;
    /**
     * fill, fill_horizontal and fill_vertical come before filled. A shorter name precedes the
     * names that extend it, and the underscore sorts below lowercase e.
     */
    public static final int fill = 2131230839;
    public static final int fill_horizontal = 2131230840;
    public static final int fill_vertical = 2131230841;
    public static final int filled = 2131230842;
    public static final int fitCenter = 2131230843;
    public static final int fitXY = 2131230844;
    public static final int fixed = 2131230845;
    public static final int forever = 2131230846;
    public static final int fragLayout = 2131230847;
    public static final int full_sync_required_step_1 = 2131230848;
    public static final int full_sync_required_step_2 = 2131230849;
    public static final int ghost_view = 2131230850;
    public static final int gone = 2131230851;
    public static final int group_divider = 2131230852;
    public static final int groups = 2131230853;
    public static final int home = 2131230854;
    public static final int homeAsUp = 2131230855;
    public static final int icon = 2131230856;
    public static final int icon_group = 2131230857;
    public static final int icon_only = 2131230858;
    public static final int ifRoom = 2131230859;
    public static final int image = 2131230860;
    public static final int imageView = 2131230861;
    public static final int imgAttachments = 2131230862;
    public static final int imgCard = 2131230863;
    public static final int imgExpiryWarning = 2131230864;
    public static final int imgQRCodeListItem = 2131230865;
    public static final int imgReadRejected = 2131230866;
    public static final int imgReadStatus = 2131230867;
    public static final int imgSchemeLogo = 2131230868;
    public static final int imgThumbsup = 2131230869;
    public static final int imgViewCard = 2131230870;
    public static final int imgViewCardBack = 2131230871;
    public static final int info = 2131230872;
    public static final int initErrorImg = 2131230873;
    public static final int initOfflineImg = 2131230874;
    public static final int initProgress = 2131230875;
    public static final int initWaitAnim = 2131230876;
    public static final int init_menu_about = 2131230877;
    public static final int invisible = 2131230878;
    public static final int italic = 2131230879;
    public static final int item_touch_helper_previous_elevation = 2131230880;
    public static final int labeled = 2131230881;
    public static final int largeLabel = 2131230882;
    public static final int left = 2131230883;
    public static final int light = 2131230884;
    /**
     * line1 and line3 take neighbouring values, 2131230885 and 2131230886, with nothing between
     * them. The digit in a name has no tie to its number, which comes only from list position.
     */
    public static final int line1 = 2131230885;
    public static final int line3 = 2131230886;
    public static final int linearLayout1 = 2131230887;
    public static final int linearLayout2 = 2131230888;
    public static final int linearLayout3 = 2131230889;
    public static final int linearLayout4 = 2131230890;
    /**
     * The list group is ordered by the character after the prefix. C, M, S and V are capitals, so
     * they precede list_item, whose underscore sorts after them.
     */
    public static final int listCacheSwipes = 2131230891;
    public static final int listMode = 2131230892;
    public static final int listSearchResults = 2131230893;
    public static final int listViewQuals = 2131230894;
    public static final int list_item = 2131230895;
    public static final int llAbout = 2131230896;
    public static final int llAchievementDate = 2131230897;
    public static final int llAddToList = 2131230898;
    public static final int llApprovedBy = 2131230899;
    public static final int llAttachments = 2131230900;
    public static final int llCTRSearch = 2131230901;
    public static final int llCardType = 2131230902;
    public static final int llExpiryDate = 2131230903;
    public static final int llFAQ = 2131230904;
    public static final int llGettingStarted = 2131230905;
    public static final int llProvider = 2131230906;
    public static final int llQROfflineSyncDateTime = 2131230907;
    public static final int llReadAnotherCard = 2131230908;
    public static final int llSearchPanel = 2131230909;
    public static final int llSearchProgress = 2131230910;
    public static final int llTitle = 2131230911;
    public static final int ll_show_card_flipper = 2131230912;
    /**
     * Value 2131230913, which is ALT plus 193. CertificatesDialogFragment finds its list through
     * R.id.lvCertificates, a different class, so changing this field does not by itself change
     * which view that lookup returns.
     */
    public static final int lvCertificates = 2131230913;
    public static final int main_dashboard_image = 2131230914;
    public static final int main_dashboard_virtualcounts = 2131230915;
    public static final int main_layout = 2131230916;
    public static final int main_splash_image = 2131230917;
    public static final int masked = 2131230918;
    public static final int media_actions = 2131230919;
    /**
     * This entry is 200 past ALT: 2131230720 + 200 = 2131230920.
     */
    public static final int menu_hard_refresh = 2131230920;
    public static final int message = 2131230921;
    public static final int middle = 2131230922;
    public static final int mini = 2131230923;
    public static final int mtrl_child_content_container = 2131230924;
    public static final int mtrl_internal_children_alpha_tag = 2131230925;
    public static final int multiply = 2131230926;
    public static final int navigation_header_container = 2131230927;
    public static final int never = 2131230928;
    public static final int none = 2131230929;
    public static final int normal = 2131230930;
    public static final int notification_background = 2131230931;
    public static final int notification_main_column = 2131230932;
    public static final int notification_main_column_container = 2131230933;
    public static final int offlineSwipeSpinner = 2131230934;
    public static final int offline_read_button_bar = 2131230935;
    /**
     * Ten names share this prefix, taking values 2131230936 through 2131230945 and ordered by the
     * capital after the prefix. optFilter precedes optForceCardUpdate because i sorts below o.
     */
    public static final int optCheckAll = 2131230936;
    public static final int optDelete = 2131230937;
    public static final int optExport = 2131230938;
    public static final int optFilter = 2131230939;
    public static final int optForceCardUpdate = 2131230940;
    public static final int optListCards = 2131230941;
    public static final int optOptions = 2131230942;
    public static final int optQROfflineListCards = 2131230943;
    public static final int optSort = 2131230944;
    public static final int optUnCheckAll = 2131230945;
    public static final int outline = 2131230946;
    public static final int packed = 2131230947;
    public static final int padding_indicator = 2131230948;
    public static final int pager = 2131230949;
    public static final int parallax = 2131230950;
    /**
     * The order here is parent, then parentPanel, then parent_matrix: the bare name comes first,
     * then its capital extension, then its underscore extension.
     */
    public static final int parent = 2131230951;
    public static final int parentPanel = 2131230952;
    public static final int parent_matrix = 2131230953;
    public static final int pending_indicator = 2131230954;
    public static final int pending_stats_count = 2131230955;
    public static final int pending_stats_message = 2131230956;
    public static final int pending_unread_separator = 2131230957;
    public static final int percent = 2131230958;
    public static final int pin = 2131230959;
    public static final int progress_circular = 2131230960;
    public static final int progress_horizontal = 2131230961;
    public static final int qrOfflineIssuedBy = 2131230962;
    public static final int qrOfflineIssuedTo = 2131230963;
    public static final int qrOfflineSchemeNumber = 2131230964;
    /**
     * qual_item_separator comes before qualslist because the underscore again sorts below a
     * lowercase letter.
     */
    public static final int qual_item_separator = 2131230965;
    public static final int qualslist = 2131230966;
    public static final int radio = 2131230967;
    public static final int read_card_detected = 2131230968;
    public static final int read_card_detected_layout = 2131230969;
    public static final int read_card_detected_tick = 2131230970;
    public static final int read_card_spinner = 2131230971;
    public static final int read_card_spinner_layout = 2131230972;
    public static final int read_card_spinner_sub_text = 2131230973;
    public static final int read_card_spinner_text = 2131230974;
    /**
     * ready_to_tap_layout follows the read_card group because the underscore after read sorts
     * below y.
     */
    public static final int ready_to_tap_layout = 2131230975;
    public static final int rejected_indicator = 2131230976;
    public static final int rejected_pending_separator = 2131230977;
    public static final int rejected_stats_count = 2131230978;
    public static final int rejected_stats_message = 2131230979;
    public static final int right = 2131230980;
    public static final int right_icon = 2131230981;
    public static final int right_side = 2131230982;
    public static final int save_image_matrix = 2131230983;
    public static final int save_non_transition_alpha = 2131230984;
    public static final int save_scale_type = 2131230985;
    public static final int scheme_details_description = 2131230986;
    public static final int scheme_details_last_sync_date = 2131230987;
    public static final int scheme_details_logo = 2131230988;
    public static final int scheme_details_name = 2131230989;
    public static final int scheme_details_render_counts = 2131230990;
    public static final int scheme_details_render_counts_title = 2131230991;
    public static final int scheme_details_support_number = 2131230992;
    public static final int scheme_details_support_number_label = 2131230993;
    public static final int scheme_list_progress_bar = 2131230994;
    public static final int scheme_list_schemes_title = 2131230995;
    public static final int screen = 2131230996;
    public static final int scroll = 2131230997;
    public static final int scrollIndicatorDown = 2131230998;
    public static final int scrollIndicatorUp = 2131230999;
    /**
     * This entry is 280 past ALT, giving 2131231000. scrollView, scrollView1 and
     * scrollViewCoreData come before scrollable because capital V sorts below lowercase a.
     */
    public static final int scrollView = 2131231000;
    public static final int scrollView1 = 2131231001;
    public static final int scrollViewCoreData = 2131231002;
    public static final int scrollable = 2131231003;
    public static final int search_badge = 2131231004;
    public static final int search_bar = 2131231005;
    public static final int search_button = 2131231006;
    public static final int search_close_btn = 2131231007;
    public static final int search_edit_frame = 2131231008;
    public static final int search_go_btn = 2131231009;
    public static final int search_list_logo_thumbnail = 2131231010;
    public static final int search_list_scheme_name = 2131231011;
    public static final int search_mag_icon = 2131231012;
    public static final int search_plate = 2131231013;
    public static final int search_progress_bar = 2131231014;
    public static final int search_schemes_list_view = 2131231015;
    public static final int search_src_text = 2131231016;
    public static final int search_voice_btn = 2131231017;
    public static final int select_dialog_listview = 2131231018;
    /**
     * selected follows select_dialog_listview because the underscore sorts below lowercase e. The
     * next entry, shortcut, is 300 past ALT, with value 2131231020.
     */
    public static final int selected = 2131231019;
    public static final int shortcut = 2131231020;
    public static final int showCustom = 2131231021;
    public static final int showHome = 2131231022;
    public static final int showTitle = 2131231023;
    public static final int smallLabel = 2131231024;
    public static final int snackbar_action = 2131231025;
    public static final int snackbar_text = 2131231026;
    public static final int snap = 2131231027;
    public static final int snapMargins = 2131231028;
    public static final int spacer = 2131231029;
    public static final int split_action_bar = 2131231030;
    public static final int spread = 2131231031;
    public static final int spread_inside = 2131231032;
    public static final int src_atop = 2131231033;
    public static final int src_in = 2131231034;
    public static final int src_over = 2131231035;
    public static final int standard = 2131231036;
    public static final int start = 2131231037;
    public static final int status_bar_latest_event_content = 2131231038;
    public static final int stretch = 2131231039;
    public static final int submenuarrow = 2131231040;
    public static final int submit_area = 2131231041;
    /**
     * switchOffline precedes switchOfflineText because a name comes before its extensions. Both
     * precede switchOptionsSaveImages because f sorts below p.
     */
    public static final int switchOffline = 2131231042;
    public static final int switchOfflineText = 2131231043;
    public static final int switchOptionsSaveImages = 2131231044;
    public static final int tabInfo = 2131231045;
    public static final int tabMode = 2131231046;
    public static final int tab_layout = 2131231047;
    public static final int tag_transition_group = 2131231048;
    public static final int tag_unhandled_key_event_manager = 2131231049;
    public static final int tag_unhandled_key_listeners = 2131231050;
    public static final int text = 2131231051;
    public static final int text2 = 2131231052;
    public static final int textSpacerNoButtons = 2131231053;
    public static final int textSpacerNoTitle = 2131231054;
    public static final int textStart = 2131231055;
    public static final int textView2 = 2131231056;
    public static final int textView3 = 2131231057;
    public static final int textView4 = 2131231058;
    public static final int textView5 = 2131231059;
    /**
     * text_input_password_toggle and text_offline_title fall between textView5 and
     * textinput_counter: capitals sort first, then the underscore, then lowercase i.
     */
    public static final int text_input_password_toggle = 2131231060;
    public static final int text_offline_title = 2131231061;
    public static final int textinput_counter = 2131231062;
    public static final int textinput_error = 2131231063;
    public static final int textinput_helper_text = 2131231064;
    public static final int time = 2131231065;
    public static final int title = 2131231066;
    public static final int titleDividerNoCustom = 2131231067;
    public static final int title_panel = 2131231068;
    public static final int title_template = 2131231069;
    public static final int top = 2131231070;
    public static final int topPanel = 2131231071;
    public static final int touch_outside = 2131231072;
    public static final int transition_current_scene = 2131231073;
    public static final int transition_layout_save = 2131231074;
    public static final int transition_position = 2131231075;
    public static final int transition_scene_layoutid_cache = 2131231076;
    public static final int transition_transform = 2131231077;
    public static final int tutorial_go_back_button = 2131231078;
    public static final int tutorial_go_forward_button = 2131231079;
    public static final int tutorial_pager_count = 2131231080;
    public static final int tutorial_skip_button = 2131231081;
    /**
     * tvAboutInfo is ALT plus 362, with value 2131231082. The tv names with a capital after the
     * prefix run through tvWebsiteLink before tv_app_info_connection_status, since capitals sort
     * below the underscore.
     */
    public static final int tvAboutInfo = 2131231082;
    public static final int tvAboutText = 2131231083;
    public static final int tvAboutText2 = 2131231084;
    public static final int tvBuildEnvironment = 2131231085;
    public static final int tvBuildVersion = 2131231086;
    public static final int tvCourseSightLink = 2131231087;
    public static final int tvExpiryWarning = 2131231088;
    public static final int tvGettingStartedDivider = 2131231089;
    public static final int tvLastSyncTimestamp = 2131231090;
    public static final int tvOSVersion = 2131231091;
    public static final int tvSaveInfo = 2131231092;
    public static final int tvSyncResult = 2131231093;
    public static final int tvTandCsLink = 2131231094;
    public static final int tvVersion = 2131231095;
    public static final int tvWebsiteLink = 2131231096;
    public static final int tv_app_info_connection_status = 2131231097;
    public static final int tv_app_info_last_sync = 2131231098;
    /**
     * txtAchieved precedes txtAchievementDate because d sorts below m. Further on, txtExpires
     * precedes txtExpiryDate because e sorts below y.
     */
    public static final int txtAchieved = 2131231099;
    public static final int txtAchievementDate = 2131231100;
    public static final int txtActiveCardsTitle = 2131231101;
    public static final int txtActiveCardsUnderline = 2131231102;
    public static final int txtApprovedBy = 2131231103;
    public static final int txtAttachments = 2131231104;
    /**
     * txtCSCSNo precedes txtCardReadDateTime: the comparison reaches S against a, and capital S
     * sorts lower.
     */
    public static final int txtCSCSNo = 2131231105;
    public static final int txtCardReadDateTime = 2131231106;
    public static final int txtCardType = 2131231107;
    public static final int txtCertifcateName = 2131231108;
    public static final int txtCourseTitle = 2131231109;
    public static final int txtCustomFieldLabel = 2131231110;
    public static final int txtCustomFieldValue = 2131231111;
    public static final int txtED = 2131231112;
    public static final int txtEmployerOrg = 2131231113;
    public static final int txtExpires = 2131231114;
    public static final int txtExpiryDate = 2131231115;
    public static final int txtIssuedBy = 2131231116;
    public static final int txtIssuedDate = 2131231117;
    public static final int txtIssuedTo = 2131231118;
    public static final int txtJobTitle = 2131231119;
    /**
     * This entry is 400 past ALT: 2131230720 + 400 = 2131231120.
     */
    public static final int txtLatitude = 2131231120;
    public static final int txtLongitude = 2131231121;
    public static final int txtMifareID = 2131231122;
    public static final int txtName = 2131231123;
    public static final int txtNoSearchResults = 2131231124;
    public static final int txtProvider = 2131231125;
    public static final int txtQROfflineSyncDateTime = 2131231126;
    public static final int txtRegNo = 2131231127;
    public static final int txtRegNumberErrMsg = 2131231128;
    /**
     * txtSD precedes txtSchemeErrMsg for the same capital-before-lowercase reason.
     * txtSearchResults precedes txtSearching because capital R sorts below i.
     */
    public static final int txtSD = 2131231129;
    public static final int txtSchemeErrMsg = 2131231130;
    public static final int txtSchemeName = 2131231131;
    public static final int txtSchemeNumber = 2131231132;
    public static final int txtSearchResults = 2131231133;
    public static final int txtSearching = 2131231134;
    public static final int txtSurname = 2131231135;
    public static final int txtSurnameErrMsg = 2131231136;
    public static final int txtSwipeTime = 2131231137;
    public static final int txtWorkLeaveDate = 2131231138;
    public static final int txtWorkStartDate = 2131231139;
    /**
     * uniform is 420 past ALT, with value 2131231140, and opens the entries that follow the txt
     * group.
     */
    public static final int uniform = 2131231140;
    public static final int unlabeled = 2131231141;
    public static final int unread_indicator = 2131231142;
    public static final int unread_stats_count = 2131231143;
    public static final int unread_stats_message = 2131231144;
    public static final int up = 2131231145;
    public static final int useLogo = 2131231146;
    public static final int vertical_padding = 2131231147;
    /**
     * viewFlipper1 precedes view_offset_helper because capital F sorts below the underscore.
     */
    public static final int viewFlipper1 = 2131231148;
    public static final int view_offset_helper = 2131231149;
    public static final int visible = 2131231150;
    public static final int waiting_root_layout = 2131231151;
    public static final int webViewTandCs = 2131231152;
    public static final int wide = 2131231153;
    public static final int withText = 2131231154;
    public static final int wrap = 2131231155;
    public static final int wrap_content = 2131231156;
    /**
     * The last twelve entries share this prefix and hold values 2131231157 through 2131231168,
     * which is ALT plus 437 through ALT plus 448.
     */
    public static final int zxing_back_button = 2131231157;
    public static final int zxing_barcode_scanner = 2131231158;
    public static final int zxing_barcode_surface = 2131231159;
    public static final int zxing_camera_error = 2131231160;
    public static final int zxing_decode = 2131231161;
    public static final int zxing_decode_failed = 2131231162;
    public static final int zxing_decode_succeeded = 2131231163;
    public static final int zxing_possible_result_points = 2131231164;
    public static final int zxing_preview_failed = 2131231165;
    /**
     * This entry follows zxing_preview_failed because, at the first differing character, w sorts
     * after v.
     */
    public static final int zxing_prewiew_size_ready = 2131231166;
    public static final int zxing_status_view = 2131231167;
    /**
     * This is the last and highest value: 2131231168 = 2131230720 + 448, closing a run of 449
     * distinct values. It sits 16252479 below the int maximum of 2147483647, so appending entries
     * one at a time stays far from overflow.
     */
    public static final int zxing_viewfinder_view = 2131231168;
}
