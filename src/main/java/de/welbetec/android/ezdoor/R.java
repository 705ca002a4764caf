package de.welbetec.android.ezdoor;

public final class R {
    public static final class attr {
    }

    public static final class xml {
        public static final int preferences=0x7f040000;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }

    public static final class string {
        public static final int act_settings=0x7f050000;
        public static final int action_learn=0x7f050001;
        public static final int action_settings=0x7f050002;
        public static final int action_teach=0x7f050003;
        public static final int action_webpage=0x7f050004;
        public static final int admin_prefs=0x7f050005;
        public static final int app_name=0x7f050006;
        public static final int approach=0x7f050007;
        public static final int approach_summ=0x7f050008;
        public static final int closetime=0x7f050009;
        public static final int closetime_summ=0x7f05000a;
        public static final int defbkgnd=0x7f05000b;
        public static final int demotext=0x7f05000c;
        public static final int downarrow=0x7f05000d;
        public static final int download=0x7f05000e;
        public static final int download_summ=0x7f05000f;
        public static final int errinit=0x7f050010;
        public static final int errnoconn=0x7f050011;
        public static final int errnowlan=0x7f050012;
        public static final int imgdlstarted=0x7f050013;
        public static final int info=0x7f050014;
        public static final int info_gate=0x7f050015;
        public static final int info_gateversion=0x7f050016;
        public static final int info_key=0x7f050017;
        public static final int info_port=0x7f050018;
        public static final int info_summ=0x7f050019;
        public static final int info_version=0x7f05001a;
        public static final int learn=0x7f05001b;
        public static final int learn_summ=0x7f05001c;
        public static final int learnmode=0x7f05001d;
        public static final int min_hdr=0x7f05001e;
        public static final int name=0x7f05001f;
        public static final int name_summ=0x7f050020;
        public static final int noinet=0x7f050021;
        public static final int nokey=0x7f050022;
        public static final int norcvsock=0x7f050023;
        public static final int notif_hdr=0x7f050024;
        public static final int notif_open=0x7f050025;
        public static final int nowifi=0x7f050026;
        public static final int opentime=0x7f050027;
        public static final int opentime_summ=0x7f050028;
        public static final int placeholder=0x7f050029;
        public static final int sec_hdr=0x7f05002a;
        public static final int uparrow=0x7f05002b;
        public static final int update=0x7f05002c;
        public static final int update_summ=0x7f05002d;
        public static final int updreq=0x7f05002e;
        public static final int wait=0x7f05002f;
        public static final int warning=0x7f050030;
        public static final int warning_summ=0x7f050031;
    }

    public static final class menu {
        public static final int ezdoor=0x7f090000;
    }

    public static final class layout {
        public static final int activity_garage=0x7f030000;
    }

    public static final class id {
        public static final int demotext=0x7f0a0005;
        public static final int errortext=0x7f0a0004;
        public static final int idm_learn=0x7f0a0008;
        public static final int idm_settings=0x7f0a0007;
        public static final int idm_webpage=0x7f0a0009;
        public static final int main_layout=0x7f0a0000;
        public static final int movedown=0x7f0a0002;
        public static final int moveup=0x7f0a0003;
        public static final int nametext=0x7f0a0006;
        public static final int surface=0x7f0a0001;
    }

    public static final class drawable {
        public static final int def_0h=0x7f020000;
        public static final int def_0v=0x7f020001;
        public static final int def_1h=0x7f020002;
        public static final int def_1v=0x7f020003;
        public static final int def_2h=0x7f020004;
        public static final int def_2v=0x7f020005;
        public static final int garage=0x7f020006;
        public static final int movedown=0x7f020007;
        public static final int moveup=0x7f020008;
        public static final int notify=0x7f020009;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }

    public static final class color {
        public static final int arrow_down=0x7f080000;
        public static final int arrow_up=0x7f080001;
        public static final int blue=0x7f080002;
        public static final int cyan=0x7f080003;
        public static final int gray8=0x7f080004;
        public static final int grayA=0x7f080005;
        public static final int grayB=0x7f080006;
        public static final int grayC=0x7f080007;
        public static final int grayE=0x7f080008;
        public static final int green=0x7f080009;
        public static final int indigo=0x7f08000a;
        public static final int magenta=0x7f08000b;
        public static final int milk=0x7f08000c;
        public static final int orchid=0x7f08000d;
        public static final int red2=0x7f08000e;
        public static final int red5=0x7f08000f;
        public static final int red7=0x7f080010;
        public static final int red8=0x7f080011;
        public static final int redC=0x7f080012;
        public static final int sky=0x7f080013;
        public static final int square=0x7f080014;
        public static final int white=0x7f080015;
        public static final int yellow=0x7f080016;
        public static final int yellowpale=0x7f080017;
    }
}
