/*
 * Builds the form for the IP QoS page. The constructor sets submit-url, and each method adds its
 * own fields to params, which exec then sends.
 */
package com.fenteria.router;

public class QosCommander extends Commander {


    public QosCommander() {
        params.put("submit-url", "/ip_qos.htm");
    }

    /**
     * Adds one field to the form; it can be combined with the other methods before exec.
     */
    public void deleteAllQosRule() {
        //对应的接口参数
        params.put("deleteAll", "Delete All");
    }

    public void disableQos() {
        //对应的接口参数
        params.put("l7_protocol", "Disable");
    }

    /**
     * @param downlinkSpeed 下行带宽
     */
    public void enableQos(int downlinkSpeed) {
        //对应的接口参数
        params.put("enabled", "ON");
        // Uplink speed, the bandwidth field and the comment are fixed; only the downlink value
        // depends on the argument.
        params.put("manualUplinkSpeed", "1024");
        params.put("automaticDownlinkSpeed", "ON");
        // Each enum constant carries the form field name and its value, so this line writes
        // addressType with "0".
        params.put(addressType.IP.name, addressType.IP.value);
        params.put("ipStart", "");
        params.put(mode.RestrictedMaximunBandwidth.name, mode.RestrictedMaximunBandwidth.value);
        // The argument is multiplied by 8 in int arithmetic and turned into a string, so 100
        // becomes "800" and 128 becomes "1024".
        params.put("bandwidth_downlink", downlinkSpeed * 8 + "");
        params.put("bandwidth", "800");
        params.put("comment", "restrictBandWidth");
        params.put("addQos", "Apply Changes");

    }

    @Override
    public String getPath() {
        return "/boafrm/formIpQoS.htm";
    }

    /**
     * Every constant shares the field name "addressType" and differs only in the value sent.
     */
    public enum addressType {
        IP("0"),
        MAC("1");

        public String name = "addressType";
        public String value;

        addressType(String value) {
            this.value = value;
        }
    }

    /**
     * Every constant shares the field name "mode"; RestrictedMaximunBandwidth sends "2".
     */
    public enum mode {
        GuaranteedMinimumBandwidth("1"),
        RestrictedMaximunBandwidth("2");

        public String name = "mode";
        public String value;

        mode(String value) {
            this.value = value;
        }

    }
}
