/*
 * Builds the wireless-security form. The constructor seeds many fields with defaults, most keyed
 * by a name plus the vlan suffix. clearPassword or setWPA2Password then overwrites the encryption
 * fields before exec sends the map. The nested enums each pair one form field name, shared by all
 * constants, with the value sent for that choice.
 */
package com.fenteria.router;

public class WLSecurityCommander extends Commander {
    /**
     * Field initialisers run before the constructor body, so every constructor key is built with
     * 0. Changing vlan later only changes the keys that later method calls write, and the defaults
     * stay under the names ending in 0.
     */
    public int vlan = 0;


    public WLSecurityCommander() {
        params.put("SSID_Setting", "0");
        params.put("wps_clear_configure_by_reg" + vlan, "0");
        params.put("wlan_ssid", "0");
        params.put("wlan_ssid_id", "0");
        params.put("wapiAuth" + vlan, "psk");
        params.put("wepKeyLen" + vlan, "wep64");
        params.put("authType" + vlan, "auto");
        params.put("wlan_wepkeyfmt", "");
        params.put("wlan_wepdefaultkey", "");
        params.put("wlan_wepkey", "");
        params.put("key" + vlan, "**********");
        params.put("preAuth" + vlan, "");

        params.put("wepEnabled" + vlan, "ON");//wep加密？
        params.put("length" + vlan, "1");//wep加密位数？
        params.put("format" + vlan, "2");//wep密钥格式？
        params.put("eapType" + vlan, "0");
        params.put("eapInsideType" + vlan, "0");
        params.put("eapUserId" + vlan, "");
        params.put("wapiPskFormat" + vlan, "0");
        params.put("wapiPskValue" + vlan, "");
        params.put("radiusIP" + vlan, "");
        params.put("radiusPort" + vlan, "1812");
        params.put("radiusPass" + vlan, "");
        // This key is written with a fixed 0 suffix whatever vlan is.
        params.put("use1x0", "OFF");
        params.put("radiusUserName" + vlan, "");

        params.put("radiusUserPass" + vlan, "");
        params.put("radiusUserCertPass" + vlan, "");
        // HashMap keeps the last value put, so wapiPskFormat ends up as "" here, replacing the "0"
        // set above; wapiPskValue stays "".
        params.put("wapiPskFormat" + vlan, "");
        params.put("wapiPskValue" + vlan, "");
        params.put("wapiASIP" + vlan, "");
        params.put("wapiCertSel" + vlan, "");
        params.put("submit-url", "/wlsecurity.htm");

    }

    /**
     * 取消密码验证
     */
    public void clearPassword() {
        // Writes method as the disable value "0", psk authentication and the tkip/aes cipher
        // fields, then empties pskValue. With vlan 0, the keys are method0, wpaAuth0 and so on.
        params.put(wpaAuth.psk.getName() + vlan, wpaAuth.psk.getValue());
        params.put(ciphersuite.tkip.getName() + vlan, ciphersuite.tkip.getValue());
        params.put(wpa2ciphersuite.aes.getName() + vlan, wpa2ciphersuite.aes.getValue());
        params.put(encryption.disable.getName() + vlan, encryption.disable.getValue());
        params.put(pskFormat.Passphrase.getName() + vlan, pskFormat.Passphrase.getValue());
        params.put("pskValue" + vlan, "");
    }


    @Override
    public String getPath() {
        return "/boafrm/formWlEncrypt.htm";
    }


    /**
     * @param psk 密码 至少8位
     */
    public void setWPA2Password(String psk) throws Throwable {
        // Exactly 8 characters is accepted because only a length below 8 is rejected. The method
        // is declared to throw Throwable, so callers must catch it; Router catches Throwable.
        if (psk == null || psk.length() < 8) {
            throw new Exception("password must greater than 8 characters");
        }
        // Writes method as "4", the value of wpa2, together with aes, psk and the passphrase
        // format before the key itself.
        params.put(encryption.wpa2.getName() + vlan, encryption.wpa2.getValue());
        params.put(wpa2ciphersuite.aes.getName() + vlan, wpa2ciphersuite.aes.getValue());
        params.put(wpaAuth.psk.getName() + vlan, wpaAuth.psk.getValue());
        params.put(pskFormat.Passphrase.getName() + vlan, pskFormat.Passphrase.getValue());
        params.put("pskValue" + vlan, psk);
        params.put("preAuth" + vlan, "");
    }

    /**
     * Every constant writes the field "method"; wpa2 and wpa_mixed both send "4", so they produce
     * the same form.
     */
    public enum encryption //加密系列
    {
        disable("0"),
        wep("1"),
        wpa("2"),
        wpa2("4"),
        wpa_mixed("4");

        public String name = "method";
        public String value;

        encryption(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Its name plus a vlan of 0 gives "use1x0", the same key the constructor writes directly.
     */
    public enum uselx {
        ON("ON"),
        OFF("OFF");

        public String name = "use1x";
        public String value;

        uselx(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Both constants write the field "wpaAuth"; psk is the one the two password methods use.
     */
    public enum wpaAuth {
        epa("epa"),
        psk("psk");

        public String name = "wpaAuth";
        public String value;

        wpaAuth(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ciphersuite {
        aes("aes"),
        tkip("tkip"),
        /**
         * The value as the router reads it; Utils.performPostCall form-encodes it ("tkip%2Baes"),
         * like the spaces in other values such as "Apply Changes".
         */
        tkip_aes("tkip+aes");

        public String name = "ciphersuite";
        public String value;

        ciphersuite(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Same values as ciphersuite but written under the field "wpa2ciphersuite"; both password
     * methods choose aes.
     */
    public enum wpa2ciphersuite {
        aes("aes"),
        tkip("tkip"),
        tkip_aes("tkip+aes");

        public String name = "wpa2ciphersuite";
        public String value;

        wpa2ciphersuite(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Passphrase sends "0" and HEX sends "1"; both password methods send Passphrase.
     */
    public enum pskFormat {
        Passphrase("0"),
        HEX("1");

        public String name = "pskFormat";
        public String value;

        pskFormat(String value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
