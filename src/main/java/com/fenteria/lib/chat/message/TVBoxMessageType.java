/*
 * Numbered TV box command codes, with lookups from an int or a numeric string. Any input that
 * matches no code resolves to VALID_QR_CODE.
 */
package com.fenteria.lib.chat.message;

public enum TVBoxMessageType {
    VALID_QR_CODE(1),
    LIVE_COMMAND(2),BULLET_SCREEN_COMMAND(3),QR_CODE_COMMAND(4),SPECIAL_EFFECT_COMMAND(5),VOLUME_COMMAND
            (6),GIFT_COMMAND(7),GAME_COMMAND(8),
    OPERATOR_CMD(9),
    BOX_MODE_COMMAND(10), BOX_ROOM_RESET(11),BOX_TAPED_SWITCH_COMMAND(12);
    ;

    private int type;

    private TVBoxMessageType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Linear search over values(). Code 99, for example, matches nothing and yields VALID_QR_CODE,
     * the constant with code 1.
     */
    public static TVBoxMessageType getTypeFromInt(int type){
        for (TVBoxMessageType _type : TVBoxMessageType.values()){
            if (_type.getType() == type){
                return _type;
            }
        }
        return VALID_QR_CODE;
    }

    public static TVBoxMessageType getTypeFromtring(String type){
        // Starts at 1, so text that fails to parse, such as "abc" or null, maps to VALID_QR_CODE.
        int _type = 1;
        try {
            _type = Integer.parseInt(type);
        } catch (Exception e) {
        }
        return getTypeFromInt(_type);
    }
}
