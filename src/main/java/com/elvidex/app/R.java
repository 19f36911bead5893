package com.elvidex.app;

public final class R {
    private R() {}
    public static final class mipmap { public static int ic_launcher = 2131558400; private mipmap(){} }
    public static final class drawable { public static int ic_notify = 2131230836, splash = 2131230850, splash_bg = 2131230851; private drawable(){} }
    public static final class xml { public static int filepaths = 2131886080; private xml(){} }
    public static final class color { public static int navy = 2131099725; private color(){} }
    public static final class array { public static int additional_trusted_origins = 2130903040; private array(){} }
    public static final class style { public static int Theme_ElviDex = 2131755274; private style(){} }
    public static final class string { public static int app_name = 2131689500, launch_url = 2131689543, asset_statements = 2131689501,
        gcm_defaultSenderId = 2131689537, google_api_key = 2131689541, google_app_id = 2131689542, project_id = 2131689544; private string(){} }
}
