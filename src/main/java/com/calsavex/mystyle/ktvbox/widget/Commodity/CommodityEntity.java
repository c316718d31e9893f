/*
 * Holds one commodity (gift), filled either by hand or from one of two JSON layouts: a gift-list
 * layout with a few path keys, and a full layout with pricing, luck and broadcast fields. Path
 * fields have every literal double backslash removed. org.json's optString turns missing keys into
 * empty strings rather than null, while fields that a constructor does not set stay null, and num
 * stays 0.
 */
package com.calsavex.mystyle.ktvbox.widget.Commodity;

import com.obtazo.library.abs.AbsModel;

import org.json.JSONObject;

public final class CommodityEntity extends AbsModel {

    public String code;
    public String shortName;
    public String fullName;
    public String categoryId;
    public Integer unitPrice;
    public String imageMin;
    public String imageWebResource;
    public String imageIosResource;
    public String imageAndResource;
    public String vipBuyFlag;
    public String luckFlag;
    public String luckPool;
    public String luckMargin;
    public String sendInterTime;
    public String sendDailyMax;
    public String addPopu;
    public String addHeat;
    public String addHeatTime;
    public String addReturnBalance;
    public String addIntimate;
    public String broadFlag;
    public String broadTime;
    public String showFlag;
    public String descriptions;
    public String uid;
    
    public String showTime;
    /**
     * CommodityControllerShow uses this value: below 50 it shows one GIF popup per unit; at 50 or
     * more it shows a group animation. Entities built from JSON keep 0 here.
     */
    public int num;//数量
    public String prizeNum;
    public String prizeBalance;//返还
    public String inUseFlag;
    public String combFlag;

    /**
     * Used as the download path for the gift's sound, keyed by uid in the sound map.
     */
    public String soundsResource;

    /**
     * Builds the entity directly from a count, name, uid and Android resource path; all other
     * fields stay null.
     */
    public CommodityEntity(int num, String fullName, String uid, String imageAndResource) {
        super();
        this.num = num;
        this.fullName = fullName;
        this.uid = uid;
        this.imageAndResource = imageAndResource;
    }

    public CommodityEntity() {
        super();
    }

    /**
     * Reads the gift-list key names (imagePath, androidResourcePath, soundsResourcePath and so on)
     * into the same fields the full layout uses.
     */
    public CommodityEntity(JSONObject json, boolean isGiftList) {
        uid = json.optString("uid");
        imageMin = json.optString("imagePath").replace("\\\\", "");
        imageWebResource = json.optString("webResourcePath").replace("\\\\", "");
        imageIosResource = json.optString("iosResourcePath").replace("\\\\", "");
        imageAndResource = json.optString("androidResourcePath").replace("\\\\", "");
        fullName = json.optString("name");
        soundsResource=json.optString("soundsResourcePath");
    }

    public CommodityEntity(JSONObject json) {
        uid = json.optString("uid");
        code = json.optString("code");
        shortName = json.optString("shortName");
        fullName = json.optString("fullName");
        categoryId = json.optString("categoryId");
        // A missing or non-numeric unitPrice becomes 0.
        unitPrice = json.optInt("unitPrice", 0);
        imageMin = json.optString("imageMin").replace("\\\\", "");
        imageWebResource = json.optString("imageWebResource").replace("\\\\", "");
        imageIosResource = json.optString("imageIosResource").replace("\\\\", "");
        imageAndResource = json.optString("imageAndResource").replace("\\\\", "");
        vipBuyFlag = json.optString("vipBuyFlag");
        luckFlag = json.optString("luckFlag");
        luckPool = json.optString("luckPool");
        luckMargin = json.optString("luckMargin");
        sendInterTime = json.optString("sendInterTime");
        sendDailyMax = json.optString("sendDailyMax");
        addPopu = json.optString("addPopu");
        addHeat = json.optString("addHeat");
        addHeatTime = json.optString("addHeatTime");
        addReturnBalance = json.optString("addReturnBalance");
        addIntimate = json.optString("addIntimate");
        broadFlag = json.optString("broadFlag");
        broadTime = json.optString("broadTime");
        showFlag = json.optString("showFlag");
        descriptions = json.optString("descriptions");
        soundsResource=json.optString("soundsResource");
     }

}
