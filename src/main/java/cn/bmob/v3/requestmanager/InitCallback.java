package cn.bmob.v3.requestmanager;

import cn.bmob.v3.listener.InitListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.util.PreferenceUtils;
import cn.bmob.v3.util.SdkUtils;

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
		// Stored hosts are cleared first, so a parse failure below leaves none of the old values
		// behind.
		new PreferenceUtils(manager.mContext).remove("api");
		new PreferenceUtils(manager.mContext).remove("file");
		new PreferenceUtils(manager.mContext).remove("push");
		new PreferenceUtils(manager.mContext).remove("io");
		// A missing field silently skips the rest of this block, but initialization is still
		// marked as done.
		try{
			String host_api = t.getAsJsonObject().get("api").getAsString();
			String host_file = t.getAsJsonObject().get("file").getAsString();
			String host_io = t.getAsJsonObject().get("io").getAsString();
			String host_push = t.getAsJsonObject().get("push").getAsString();
			
			long timestamp = t.getAsJsonObject().get("timestamp").getAsLong();
			SdkUtils.setTime(0, timestamp);
			PreferenceUtils spUtil = new PreferenceUtils(manager.mContext);
			spUtil.putString("api", host_api);
			spUtil.putString("file", host_file);
			spUtil.putString("push", host_push);
			spUtil.putString("io", host_io);
			long mCurrentTime = System.currentTimeMillis()/1000;// 获取当前时间戳
			SdkUtils.setTime(1, mCurrentTime);
			// Local clock minus server clock, in seconds. For example, local 1000 and server 990
			// give 10.
			SdkUtils.timeDiff = (int) (mCurrentTime - timestamp);
			SdkUtils.setTime(3, SdkUtils.timeDiff);
		}catch(Exception e){
		}
		manager.initialized.set(true);
		// isUp stays false when the field is absent or is not a boolean.
		boolean isUp = false;
		try{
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
