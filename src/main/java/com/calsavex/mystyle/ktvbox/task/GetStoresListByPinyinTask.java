/*
 * Loads a paged list of stores that match a pinyin value, for a view that implements
 * LoadMoreRefreshable. The request subclass adds the pinyin to the paging fields of
 * LoadMoreRequest. init keeps the parent setup, then switches to GET and sets the toast and
 * needLast flags. praseJson turns items.storesList into KtvInfo objects.
 */
package com.calsavex.mystyle.ktvbox.task;

import com.calsavex.mystyle.abs.LoadMoreRefreshTask;
import com.calsavex.mystyle.abs.LoadMoreRequest;
import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.manager.HttpManger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description   根据拼音获取门店列表
 *
 */
public class GetStoresListByPinyinTask extends LoadMoreRefreshTask<KtvInfo>{

	public static class GetStoreListByPinYinRequest extends LoadMoreRequest {
		public String pinyin;
		public GetStoreListByPinYinRequest(String pinyin) {
			this.pinyin = pinyin;
		}
	}

	/**
	 * Accepts any LoadMoreRequest; pass a GetStoreListByPinYinRequest when the pinyin filter is
	 * wanted.
	 */
	public GetStoresListByPinyinTask(LoadMoreRefreshable loadMoreRefreshable, LoadMoreRequest request) {
		super(loadMoreRefreshable,request);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/getStoresListByPinyin";
	}

	@Override
	protected void init() {
		// Calls the parent init first so its setup runs, then overrides the method type and flags.
		super.init();
		method_type = HttpManger.MethodType.get;
		needToast = true;
		needLast = true;
	}

	@Override
	protected ArrayList<KtvInfo> praseJson(JSONObject json) throws Throwable {
		// Starts empty and stays empty when items or items.storesList is absent or has no entries,
		// so the caller gets a list, never null.
		ArrayList<KtvInfo> list = new ArrayList<KtvInfo>();

		JSONObject jsonObj =  json.optJSONObject("items");
		if(jsonObj != null){
			JSONArray jsonArray = jsonObj.optJSONArray("storesList");
			if(jsonArray != null && jsonArray.length() >0){
				for (int i = 0; i < jsonArray.length(); i++) {
					// getJSONObject throws if an entry is not an object, which aborts the whole
					// parse. Otherwise entries keep server order, so three stores give a
					// three-item list.
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					KtvInfo ktvInfo = new KtvInfo(jsonObject);
					list.add(ktvInfo);
				}
			}
		}
		return list;
	}
}
