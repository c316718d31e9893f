/*
 * Starts or ends a group live session. The same request object goes to one of two group endpoints,
 * chosen by the StartOrEnd value given at construction. The request carries the group, the live
 * type, the other party's id, name and remark, a subject and content, and a liveid that is set
 * separately. The reply is read with Gson into BaseBoxModel<GroupLiveCheck>, and getStartOrEnd
 * lets the code that gets the result tell which call it was.
 */
package com.calsavex.mystyle.ktvbox.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calsavex.mystyle.abs.FenteriaRequest;
import com.calsavex.mystyle.abs.FenteriaTask;
import com.calsavex.mystyle.bean.BaseBoxModel;
import com.calsavex.mystyle.bean.GroupLiveCheck;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

public class LiveForGroupTask extends FenteriaTask<BaseBoxModel<GroupLiveCheck>> {
	public static final class LiveForGroupTaskRequest extends FenteriaRequest{
		public String groupid;
		public int liveType;
		public String liveid;
		public String otherId;
		public String otherName;
		public String otherRemark;
		public String subject;
		public String content;
		public LiveForGroupTaskRequest(String groupid, int liveType, String otherId, String otherName, String otherRemark,String subject,String content) {
			this.groupid = groupid;
			this.liveType = liveType;
			this.otherId = otherId;
			this.otherName = otherName;
			this.otherRemark = otherRemark;
			this.subject = subject;
			this.content = content;
		}
		/**
		 * The constructor leaves liveid null; call this before the task sends when the server
		 * needs the live id.
		 */
		public void setLiveid(String liveid) {
			this.liveid = liveid;
		}
	}
	/**
	 * Fixed at construction and read by getApiMethodName to pick the endpoint.
	 */
	private GroupLiveCheck.StartOrEnd startOrEnd;

	public GroupLiveCheck.StartOrEnd getStartOrEnd() {
		return startOrEnd;
	}

	/**
	 * The request is typed as FenteriaRequest, so any request subclass is accepted here.
	 */
	public LiveForGroupTask(Context context, FenteriaRequest request,  GroupLiveCheck.StartOrEnd startOrEnd,OnTaskCompleteListener<BaseBoxModel<GroupLiveCheck>> listener) {
		super(context, request, listener);
		// Assigned after super because Java requires the super call to come first.
		this.startOrEnd=startOrEnd;
	}

	@Override
	protected String getApiMethodName() {
		// Stays empty if startOrEnd matches neither START nor END.
		String url ="";
		switch (startOrEnd){
			case START:
				url = "/groupHandler/startLiveForGroup";
				break;
			case END:
				url = "/groupHandler/endLiveForGroup";
				break;
		}
		return url;
	}

	@Override
	protected BaseBoxModel<GroupLiveCheck> praseJson(JSONObject json) throws Throwable {
		// The TypeToken carries the GroupLiveCheck type argument through to Gson, which parses the
		// JSON text of the reply.
		BaseBoxModel<GroupLiveCheck> groupLiveCheck = new Gson().fromJson(json.toString(),
				new TypeToken<BaseBoxModel<GroupLiveCheck>>() {
				}.getType());
		return groupLiveCheck;
	}
}
