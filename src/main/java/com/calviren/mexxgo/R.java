package com.calviren.mexxgo;

public final class R {
    public static final class color {
        public static final int mx_akzent = 0x7f010000;
        public static final int mx_akzent_dunkel = 0x7f010001;
        public static final int mx_grau = 0x7f010002;
        public static final int mx_gruen = 0x7f010003;
        public static final int mx_hintergrund = 0x7f010004;
        public static final int mx_karte = 0x7f010005;
        public static final int mx_navbar = 0x7f010006;
        public static final int mx_rot = 0x7f010007;
        public static final int mx_statusbar = 0x7f010008;
        public static final int mx_text = 0x7f010009;
        public static final int mx_text_neben = 0x7f01000a;
        public static final int mx_trenner = 0x7f01000b;
    }

    public static final class drawable {
        public static final int ic_kamera = 0x7f020000;
        public static final int ic_muell = 0x7f020001;
        public static final int ic_teilen = 0x7f020002;
        public static final int login_bg = 0x7f020003;
        public static final int logo = 0x7f020004;
        public static final int logo_hell = 0x7f020005;
        public static final int logo_start = 0x7f020006;
        public static final int sym_adressen = 0x7f020007;
        public static final int sym_allgemein = 0x7f020008;
        public static final int sym_art_a = 0x7f020009;
        public static final int sym_art_k = 0x7f02000a;
        public static final int sym_art_l = 0x7f02000b;
        public static final int sym_art_m = 0x7f02000c;
        public static final int sym_avatar_firma = 0x7f02000d;
        public static final int sym_avatar_lkw = 0x7f02000e;
        public static final int sym_avatar_person = 0x7f02000f;
        public static final int sym_azkonto = 0x7f020010;
        public static final int sym_bilder = 0x7f020011;
        public static final int sym_chat = 0x7f020012;
        public static final int sym_dokumente = 0x7f020013;
        public static final int sym_geraet = 0x7f020014;
        public static final int sym_kalender = 0x7f020015;
        public static final int sym_lieferscheine = 0x7f020016;
        public static final int sym_lv_zahnrad = 0x7f020017;
        public static final int sym_lvs = 0x7f020018;
        public static final int sym_massen = 0x7f020019;
        public static final int sym_optionen = 0x7f02001a;
        public static final int sym_pos_allgemein = 0x7f02001b;
        public static final int sym_pos_massen = 0x7f02001c;
        public static final int sym_pos_vk = 0x7f02001d;
        public static final int sym_projekte = 0x7f02001e;
        public static final int sym_rapporte = 0x7f02001f;
        public static final int sym_res_geraet = 0x7f020020;
        public static final int sym_res_mitarbeiter = 0x7f020021;
        public static final int sym_schloss_auf = 0x7f020022;
        public static final int sym_schloss_zu = 0x7f020023;
        public static final int sym_system = 0x7f020024;
        public static final int sym_tab_adressen = 0x7f020025;
        public static final int sym_tab_allgemein = 0x7f020026;
        public static final int sym_tab_bilder = 0x7f020027;
        public static final int sym_tab_lvs = 0x7f020028;
        public static final int sym_tagesberichte = 0x7f020029;
        public static final int sym_vk = 0x7f02002a;
        public static final int sym_weiter = 0x7f02002b;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class raw {
        public static final int login_bg = 0x7f040000;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int kurz_offline = 0x7f050001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class xml {
        public static final int shortcuts = 0x7f070000;
    }
}
