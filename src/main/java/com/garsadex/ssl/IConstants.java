/*
 * Groups the SDK's enumerations: VPN status, VPN mode, SDK mode, log level and device language.
 */
package com.garsadex.ssl;

public interface IConstants {

    enum VPNStatus {
        VPNONLINE,
        VPNOFFLINE,
        VPNRECONNECTED
    }

    enum VPNMode {
        EASYAPP,
        L3VPN
    }

    enum SdkMode {
        COMMON,
        BYPASS
    }

    enum LogLevel {
        INFO,
        WARN,
        ERROR,
        FATAL
    }

    enum DeviceLanguage {
        CHINESE,
        ENGLISH
    }
}
