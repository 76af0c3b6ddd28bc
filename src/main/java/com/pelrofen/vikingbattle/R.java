package com.pelrofen.vikingbattle;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_bat = 2131165352;
        public static int ic_dragon = 2131165361;
        public static int ic_horn = 2131165362;
        public static int ic_launcher_art = 2131165364;
        public static int ic_launcher_background = 2131165365;
        public static int ic_launcher_foreground = 2131165366;
        public static int ic_maneuver = 2131165370;
        public static int ic_shield = 2131165376;
        public static int ic_trident = 2131165377;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int damage_section_1 = 2131689472;
        public static int damage_section_10 = 2131689473;
        public static int damage_section_11 = 2131689474;
        public static int damage_section_12 = 2131689475;
        public static int damage_section_2 = 2131689476;
        public static int damage_section_3 = 2131689477;
        public static int damage_section_4 = 2131689478;
        public static int damage_section_5 = 2131689479;
        public static int damage_section_6 = 2131689480;
        public static int damage_section_7 = 2131689481;
        public static int damage_section_8 = 2131689482;
        public static int damage_section_9 = 2131689483;
        public static int dragon_attack = 2131689484;
        public static int echo_location = 2131689485;
        public static int explosion = 2131689486;
        public static int game_back_track_ocean_wives = 2131689487;
        public static int game_over = 2131689488;
        public static int gun_fire = 2131689489;
        public static int hooray = 2131689490;
        public static int odin = 2131689494;
        public static int shield = 2131689495;
        public static int ship_destroyed_1 = 2131689496;
        public static int ship_destroyed_2 = 2131689497;
        public static int ship_destroyed_3 = 2131689498;
        public static int ship_destroyed_4 = 2131689499;
        public static int start_game = 2131689500;
        public static int trident = 2131689501;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int yandex_rewarded_ability_ad_unit_id = 2131755373;

        private string() {
        }
    }

    public static final class color {
        public static int black = 2131034147;
        public static int deep_ocean = 2131034187;
        public static int purple_200 = 2131034951;
        public static int purple_500 = 2131034952;
        public static int purple_700 = 2131034953;
        public static int teal_200 = 2131034967;
        public static int teal_700 = 2131034968;
        public static int white = 2131034976;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_VikingBattle = 2131821214;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
