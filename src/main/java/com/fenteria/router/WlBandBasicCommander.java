/*
 * Builds the wireless basic-settings form. The constructor writes fixed fields and then passes the
 * six cur* defaults through the setters, so band, mode, bandwidth, sideband, channel and
 * hidden-SSID keys all have values before a caller changes any. Each setter overwrites one key.
 * setBand with an N band, and setSSID, also reset the channel to auto, so setChan must come after
 * them to keep a chosen channel.
 */
package com.fenteria.router;

public class WlBandBasicCommander extends Commander {
    /**
     * Read while the constructor runs, when it is still 0; a later change only affects keys that
     * later setter calls write.
     */
    public int vlan = 0;

    /**
     * These fields only supply the constructor's defaults; the setters write to params and never
     * update them.
     */
    private band curBand = band.two_point_four_Ghz_B;
    private mode curMode = mode.ap;
    private chan curChan = chan.eleven;
    private channelBound curChannelBound = channelBound.forty_Mhz;
    private controlSideband curControlSideBand = controlSideband.upper;
    private hideSSID mCurHideSSidState = hideSSID.disable;


    public WlBandBasicCommander() {
        // These keys use a fixed 0 suffix instead of vlan.
        params.put("wps_clear_configure_by_reg0", "0");
        params.put("Band2G5GSupport", "1");
        params.put("dsf_enable", "0");
        params.put("wlBandMode", "0");
        params.put("regdomain" + vlan, "1");
        params.put("countrystr" + vlan, "");
        params.put("wlan_support_8812e", "0");

        params.put("country0", "0");
        // The default band is B, which does not force auto, so the later setChan(eleven) leaves
        // chan0 as "11".
        setBand(curBand);
        setMode(curMode);
        setChannelBound(curChannelBound);
        setControlSideBand(curControlSideBand);
        setChan(curChan);
        setHideSSID(mCurHideSSidState);
        params.put("wlanwmm" + vlan, "1");
        params.put("txRate" + vlan, "0");
        params.put("tx_restrict" + vlan, "0");
        params.put("rx_restrict" + vlan, "0");
        params.put("wlProfileEnabled", "1");
        params.put("save", "Apply Changes");
        params.put("wlan-url", "/wlbasic.htm");
        params.put("basicrates" + vlan, "15");
        params.put("operrates" + vlan, "15");
        params.put("need_swap", "0");
        params.put("channel_1", "0");
        params.put("ChannelBonding_1", "1");
        params.put("ControlSideBand_1", "0");
        params.put("operRate_1", "0");
        params.put("basicRate_1", "0");
        params.put("coexist_1", "0");
        params.put("channel_2", "0");
        params.put("ChannelBonding_2", "1");
        params.put("ControlSideBand_2", "0");
        params.put("operRate_2", "0");
        params.put("basicRate_2", "0");
        params.put("coexist_2", "0");
        params.put("support_8881a_selective", "0");
        params.put("Action", "");
    }

    @Override
    public String getPath() {
        return "/boafrm/formWlanSetup.htm";
    }

    /**
     * The band is sent as a decimal string, so B_G_N gives "10". N, G_N and B_G_N also set the
     * channel to auto ("0"), while B, G and B_G keep the current channel.
     */
    public void setBand(band selectedBand) {
        params.put("band" + vlan, selectedBand.value + "");
        if (selectedBand == band.two_point_four_Ghz_B_G_N || selectedBand == band.two_point_four_Ghz_G_N || selectedBand == band.two_point_four_Ghz_N) {
            setChan(chan.auto);
        }
    }

    public void setChan(chan selectedChan) {
        params.put("chan" + vlan, selectedChan.value + "");
    }

    public void setChannelBound(channelBound channelBound) {
        params.put("channelbound" + vlan, channelBound.value + "");
    }

    public void setControlSideBand(controlSideband controlSideband) {
        params.put("controlsideband" + vlan, controlSideband.value + "");
    }

    /**
     * The key has a fixed 0 suffix, and no method removes it once it has been set.
     */
    public void setDisableWifi() {
        params.put("wlanDisabled0", "ON");
    }

    public void setHideSSID(hideSSID selected) {
        params.put("hiddenSSID" + vlan, selected.value + "");
    }

    public void setMode(mode selectedMode) {
        params.put("mode" + vlan, selectedMode.value + "");
    }

    /**
     * Null or more than 32 chars (String.length) returns early, leaving SSID and channel
     * unchanged; otherwise it writes the SSID and resets the channel to auto.
     */
    public void setSSID(String ssid) {
        if (ssid == null || ssid.length() > 32) {
            return;
        }
        params.put("ssid" + vlan, ssid);

        setChan(chan.auto);

    }

    /**
     * The constructor never writes the type key, so it is sent only if this is called.
     */
    public void setType(type type) {
        params.put("type" + vlan, type.value + "");
    }

    /**
     * The sums are constants: B_G is 7 and G_N is 9.
     */
    public enum band {
        two_point_four_Ghz_B(0),
        two_point_four_Ghz_G(1),
        two_point_four_Ghz_N(2),
        two_point_four_Ghz_B_G(3 + 4),
        two_point_four_Ghz_G_N(2 + 4 + 3),
        two_point_four_Ghz_B_G_N(10);


        public int value;

        band(int value) {
            this.value = value;
        }
    }

    public enum mode {
        ap(0),//ap
        client(1),//client
        wds(2),//wds

        ap_wds(3);//ap+wds
        public int value;

        mode(int value) {
            this.value = value;
        }
    }

    public enum type {
        infrastructure(0), // AP
        ad_hoc(1);



        public int value;

        type(int value) {
            this.value = value;
        }
    }

    /**
     * Each value equals the channel number, and auto is 0.
     */
    public enum chan {
        auto(0),
        one(1),
        two(2),
        three(3),
        four(4),
        five(5),
        six(6),
        seven(7),
        eight(8),
        nine(9),
        ten(10),
        eleven(11);

        public int value;

        chan(int value) {
            this.value = value;
        }
    }


    public enum channelBound  // 频宽
    {
        twenty_Mhz(0),
        forty_Mhz(1);
        public int value;

        channelBound(int value) {
            this.value = value;
        }
    }

    public enum controlSideband   // 边带
    {
        upper(0),
        lower(1);

        public int value;

        controlSideband(int value) {
            this.value = value;
        }
    }

    /**
     * enable is 0 and disable is 1; the constructor default, disable, writes "1".
     */
    public enum hideSSID {
        enable(0),
        disable(1);

        public int value;

        hideSSID(int value) {
            this.value = value;
        }
    }
}
