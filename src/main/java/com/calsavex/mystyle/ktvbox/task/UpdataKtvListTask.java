/*
 * Fetches the store list with a GET request and turns each element of the response's
 * items.storesList array into a KtvInfo, in array order. init only sets inherited request flags,
 * and praseJson does all of the response handling.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;
import android.util.Log;

import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.KtvInfo;
import com.calsavex.mystyle.common.Constants;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.HttpManger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新商家列表
 *
 */
public final class UpdataKtvListTask extends FenteriaTask<ArrayList<KtvInfo>> {

	public UpdataKtvListTask(Context context, FenteriaRequest request, OnTaskCompleteListener<ArrayList<KtvInfo>> completeListener) {
		super(context, request, completeListener);
	}

	@Override
	protected String getApiMethodName() {
		return Constants.REQUEST_URL + "/box/getStoresList";
	}
	
	@Override
	protected void init() {
		method_type = HttpManger.MethodType.get;
		needToast = true;
		needLast = true;
	}

	@Override
	protected ArrayList<KtvInfo> praseJson(JSONObject object) throws Throwable {
		Log.i("TAG", "praseJson arg0 --->" + object.toString());

		 // Stays null when storesList is missing or empty. The result is therefore null in that
		 // case, but an empty list when items itself is absent, so both have to be handled.
		 ArrayList<KtvInfo> list = null;

		// A response without an "items" object yields an empty list.
		JSONObject items = object.optJSONObject("items");
		if (items == null) {
			return new ArrayList<KtvInfo>();
		}
		JSONArray array = items.optJSONArray("storesList");
		if(array!=null&&array.length()>0){
			list = new ArrayList<KtvInfo>();
			for(int i=0;i<array.length();i++){
				// getJSONObject throws if an element is not an object; the exception leaves
				// praseJson through its throws Throwable clause, and the list built so far is
				// discarded.
				JSONObject infoj = array.getJSONObject(i);
				KtvInfo info = new KtvInfo(infoj);
				list.add(info);
			}
		}
		return list;
	}

}
