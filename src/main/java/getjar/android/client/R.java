package getjar.android.client;

public final class R {
    public static final class attr {
    }
    public static final class anim {
        public static final int slide_left_in=0x7f040000;
        public static final int slide_right_in=0x7f040001;
    }
    public static final class drawable {
        public static final int background_gradient=0x7f020000;
        public static final int border=0x7f020001;
        public static final int grey_gradient=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int statusicon=0x7f020004;
    }
    public static final class id {
        public static final int AppIcon=0x7f09000b;
        public static final int COMMON_ProgressControl=0x7f090006;
        public static final int additions=0x7f090005;
        public static final int artflipper=0x7f090001;
        public static final int back=0x7f090010;
        public static final int btnCancel=0x7f090008;
        public static final int btnOK=0x7f090009;
        public static final int definition=0x7f090002;
        public static final int description=0x7f09000d;
        public static final int example=0x7f090004;
        public static final int exit=0x7f090012;
        public static final int home=0x7f090011;
        public static final int layout_article=0x7f090000;
        public static final int mproof=0x7f090003;
        public static final int notificationMsg=0x7f090007;
        public static final int recommandList=0x7f09000a;
        public static final int reload=0x7f09000f;
        public static final int title=0x7f09000c;
        public static final int webview=0x7f09000e;
    }
    public static final class layout {
        public static final int article=0x7f030000;
        public static final int main=0x7f030001;
        public static final int notification_msg=0x7f030002;
        public static final int progresscontrol=0x7f030003;
        public static final int recommandlist=0x7f030004;
        public static final int recommandrow=0x7f030005;
        public static final int web_view=0x7f030006;
    }
    public static final class menu {
        public static final int options_menu=0x7f080000;
    }
    public static final class string {
        public static final int apkCacheCleanupAge=0x7f060014;
        public static final int app_name=0x7f060000;
        public static final int app_name_re=0x7f060001;
        public static final int badDownload=0x7f060004;
        public static final int badMarketURL=0x7f060003;
        public static final int cancel=0x7f060008;
        public static final int configureSetting=0x7f060017;
        public static final int firsttimerun=0x7f060015;
        public static final int get_jar=0x7f060006;
        public static final int install=0x7f060009;
        public static final int mustAllowNonMarketApps=0x7f060005;
        public static final int navBack=0x7f06000b;
        public static final int navExit=0x7f06000d;
        public static final int navHome=0x7f06000c;
        public static final int navOthers=0x7f06000e;
        public static final int navReload=0x7f06000a;
        public static final int networkdown=0x7f060016;
        public static final int noRecommandations=0x7f06000f;
        public static final int ok=0x7f060007;
        public static final int processingText=0x7f060002;
        public static final int urlEventsTarget=0x7f060013;
        public static final int urlMetadataTarget=0x7f060010;
        public static final int urlMsgTarget=0x7f060012;
        public static final int urlUsageTarget=0x7f060011;
    }
    public static final class style {
        public static final int GetJarTheme=0x7f070000;
    }
    public static final class color {
        public static final int BackgroundColor=0x7f050001;
        public static final int Black=0x7f050000;
        public static final int Blue=0x7f05000f;
        public static final int CNTLST_StatustxtColor=0x7f050012;
        public static final int CNTLST_UnavailableColorize=0x7f050011;
        public static final int ClickedBtnTextColor=0x7f050006;
        public static final int DarkBlue=0x7f050010;
        public static final int DefaultBtnTextColor=0x7f050004;
        public static final int DisabledBtnTextColor=0x7f050007;
        public static final int FocusedBtnTextColor=0x7f050005;
        public static final int FriendRequestGray=0x7f05000e;
        public static final int Gray=0x7f05000a;
        public static final int GrayBorder=0x7f05000c;
        public static final int Grayed=0x7f050009;
        public static final int LightGray=0x7f05000d;
        public static final int Red=0x7f050008;
        public static final int Transparent=0x7f050002;
        public static final int Transparent75Gray=0x7f05000b;
        public static final int White=0x7f050003;
    }
}
