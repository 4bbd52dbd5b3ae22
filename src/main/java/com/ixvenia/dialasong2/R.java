package com.ixvenia.dialasong2;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int background_image_bounds=0x7f040000;
        public static final int main_animation_image_bounds=0x7f040001;
        public static final int main_next_image_bounds=0x7f040002;
        public static final int main_get_image_bounds=0x7f040003;
        public static final int main_play_image_bounds=0x7f040004;
        public static final int main_url_image_bounds=0x7f040005;
        public static final int main_qmark_image_bounds=0x7f040006;
        public static final int main_next_bounds=0x7f040007;
        public static final int main_get_bounds=0x7f040008;
        public static final int main_play_bounds=0x7f040009;
        public static final int main_url_bounds=0x7f04000a;
        public static final int main_qmark_bounds=0x7f04000b;
        public static final int url_twitter_image_bounds=0x7f04000c;
        public static final int url_facebook_image_bounds=0x7f04000e;
        public static final int url_facebook_bounds=0x7f04000f;
        public static final int url_twitter_bounds=0x7f04000d;
        public static final int url_podcast_image_bounds=0x7f040010;
        public static final int url_google_image_bounds=0x7f040012;
        public static final int url_blog_image_bounds=0x7f040014;
        public static final int url_blog_bounds=0x7f040015;
        public static final int url_google_bounds=0x7f040013;
        public static final int url_podcast_bounds=0x7f040011;
        public static final int url_email_image_bounds=0x7f040016;
        public static final int url_email_bounds=0x7f040017;
        public static final int url_arrow_image_bounds=0x7f040018;
        public static final int url_arrow_bounds=0x7f040019;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int TEXT_BACKGROUND=0x7f050000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int main_anim_1=0x7f020001;
        public static final int main_anim_2=0x7f020002;
        public static final int main_anim_3=0x7f020003;
        public static final int main_anim_4=0x7f020004;
        public static final int main_anim_5=0x7f020005;
        public static final int main_background=0x7f020006;
        public static final int main_get=0x7f020007;
        public static final int main_get_press=0x7f020008;
        public static final int main_next=0x7f020009;
        public static final int main_next_press=0x7f02000a;
        public static final int main_pause=0x7f02000b;
        public static final int main_pause_press=0x7f02000c;
        public static final int main_play=0x7f02000d;
        public static final int main_play_press=0x7f02000e;
        public static final int main_qmark=0x7f02000f;
        public static final int main_qmark_press=0x7f020010;
        public static final int main_star=0x7f020011;
        public static final int main_star_press=0x7f020012;
        public static final int main_tape_spin=0x7f020013;
        public static final int main_url=0x7f020014;
        public static final int main_url_press=0x7f020015;
        public static final int qmark_back=0x7f020016;
        public static final int qmark_back_press=0x7f020017;
        public static final int url_arrow=0x7f020018;
        public static final int url_arrow_press=0x7f020019;
        public static final int url_background=0x7f02001a;
        public static final int url_blog=0x7f02001b;
        public static final int url_blog_press=0x7f02001c;
        public static final int url_email=0x7f02001d;
        public static final int url_email_press=0x7f02001e;
        public static final int url_facebook=0x7f02001f;
        public static final int url_facebook_press=0x7f020020;
        public static final int url_google=0x7f020021;
        public static final int url_google_press=0x7f020022;
        public static final int url_podcast=0x7f020023;
        public static final int url_podcast_press=0x7f020024;
        public static final int url_twitter=0x7f020025;
        public static final int url_twitter_press=0x7f020026;
    }
    public static final class id {
        public static final int qMarkVideoView=0x7f0a0000;
        public static final int qmarkArrowImageView=0x7f0a0001;
        public static final int qmarkArrowPressImageView=0x7f0a0002;
        public static final int menu_settings=0x7f0a0003;
    }
    public static final class integer {
        public static final int background_height=0x7f070000;
        public static final int background_width=0x7f070001;
    }
    public static final class layout {
        public static final int activity_qmark=0x7f030000;
    }
    public static final class menu {
        public static final int activity_links=0x7f090000;
        public static final int activity_main=0x7f090001;
        public static final int activity_qmark=0x7f090002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int menu_settings=0x7f060001;
        public static final int playlist=0x7f060002;
        public static final int username=0x7f060003;
        public static final int password=0x7f060004;
        public static final int connection_required=0x7f060005;
        public static final int exit_prompt=0x7f060006;
        public static final int cont=0x7f060007;
        public static final int exit=0x7f060008;
        public static final int twitter_uri=0x7f060009;
        public static final int facebook_uri=0x7f06000a;
        public static final int podcast_uri=0x7f06000b;
        public static final int google_uri=0x7f06000c;
        public static final int blog_uri=0x7f06000d;
        public static final int dialasong_uri=0x7f06000e;
        public static final int email_address=0x7f06000f;
        public static final int email_subject=0x7f060010;
        public static final int email_body=0x7f060011;
        public static final int podcast_improbable=0x7f060012;
        public static final int podcast_play_store=0x7f060013;
        public static final int podcast_continue=0x7f060014;
        public static final int podcast_cancel=0x7f060015;
        public static final int loading_title=0x7f060016;
        public static final int dowload_playlist=0x7f060017;
        public static final int download_song=0x7f060018;
        public static final int connection_error=0x7f060019;
        public static final int email_error=0x7f06001a;
        public static final int ok=0x7f06001b;
        public static final int title_activity_links=0x7f06001c;
        public static final int hello_world=0x7f06001d;
        public static final int title_activity_qmark=0x7f06001e;
    }
    public static final class style {

        public static final int AppBaseTheme = 0x7f080001;
        public static final int AppTheme = 0x7f080002;
        public static final int boldText = 0x7f080000;

    }
}
