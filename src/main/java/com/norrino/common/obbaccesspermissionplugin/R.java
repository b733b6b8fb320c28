package com.norrino.common.obbaccesspermissionplugin;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static final int ObbAccessPermissionMessage = 0x7f0b0000;
        public static final int ObbAccessPermissionSettingsButton = 0x7f0b0001;
    }

}
