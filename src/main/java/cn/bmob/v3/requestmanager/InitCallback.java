/*
 * Handles the init reply. It clears the four saved host entries, stores the returned api, file,
 * push and io hosts, and records the server timestamp, the local time and their difference. It
 * then marks the shared RequestManager as initialized and passes the isUp flag to the
 * InitListener. Failures go straight to that listener.
 */
package cn.bmob.v3.requestmanager;

import cn.bmob.v3.listener.InitListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.util.BmobPreferences;
import cn.bmob.v3.util.BmobUtils;

import com.google.gson.JsonElement;

final class InitCallback extends XListener{
	private final InitListener listener;
	private RequestManager manager;

	InitCallback(RequestManager manager, InitListener listener) {
		super();
		this.manager = manager;
		this.listener = listener;
	}
	
	@Override
	public void onSuccess(JsonElement t) {
		new BmobPreferences(manager.mContext).remove("api");
		new BmobPreferences(manager.mContext).remove("file");
		new BmobPreferences(manager.mContext).remove("push");
		new BmobPreferences(manager.mContext).remove("io");
		// A missing or non-string field stops the remaining saves here, but the initialized flag
		// and the callback below still follow.
		try{
			String host_api = t.getAsJsonObject().get("api").getAsString();
			String host_file = t.getAsJsonObject().get("file").getAsString();
			String host_io = t.getAsJsonObject().get("io").getAsString();
			String host_push = t.getAsJsonObject().get("push").getAsString();
			
			long timestamp = t.getAsJsonObject().get("timestamp").getAsLong();
			BmobUtils.saveTime(0, timestamp);
			BmobPreferences spUtil = new BmobPreferences(manager.mContext);
			spUtil.putValue("api", host_api);
			spUtil.putValue("file", host_file);
			spUtil.putValue("push", host_push);
			spUtil.putValue("io", host_io);
			long currentTime = System.currentTimeMillis()/1000;// 获取当前时间戳
			BmobUtils.saveTime(1, currentTime);
			// Difference in seconds, local minus server: local 1000 with server 990 gives 10.
			BmobUtils.timeDiff = (int) (currentTime - timestamp);
			BmobUtils.saveTime(3, BmobUtils.timeDiff);
		}catch(Exception e){
		}
		// From here on, initThenSend sends directly without repeating the handshake.
		manager.initialized.set(true);
		boolean isUp = false;
		try{
			// isUp stays false when the field is absent or not a boolean.
			isUp = t.getAsJsonObject().get("isUp").getAsBoolean();
		}catch(Exception e){
		}
		listener.onSuccess(isUp);
	}

	@Override
	public void onFailure(int code, String msg) {
		listener.onFailure(code, msg);
	}
}
