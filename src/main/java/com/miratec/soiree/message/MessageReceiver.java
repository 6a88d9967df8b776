/*
 * Handles callbacks from the push SDK's base receiver. On successful registration it saves the
 * device token, and when the stored account has an API key it also posts that token to the server
 * on a background thread. Each incoming text message triggers an app-wide broadcast and a system
 * notification. Tapping that notification opens MainActivity, with extras chosen from the JSON in
 * the message's custom content. The remaining callbacks have empty bodies.
 */
package com.miratec.soiree.message;

import static com.miratec.soiree.AndroidUtilsKt.isStringEmpty;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.miratec.soiree.R;
import com.miratec.soiree.account.AccountManager;
import com.miratec.soiree.activity.MainActivity;
import com.miratec.soiree.net.AuthHeaderProvider;
import com.miratec.soiree.net.NetUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {

	private AuthHeaderProvider tokenStore;

	// 注册结果回调：成功时保存 token，已登录时再向服务器上报
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		tokenStore = new AuthHeaderProvider(context);

		// errorCode 0 is success; on any other code nothing is saved or sent.
		if (errorCode == 0) {
			String token = message.getToken();

			Log.d("messagereceiver", "得到的token:" + token);
			// The token is saved whether or not an account is logged in; only the upload below
			// depends on the API key.
			tokenStore.saveToken(token);

			AccountManager userManager = new AccountManager(context);
			// The upload starts only when loadAccount reports an API key, and it runs on
			// THREAD_POOL_EXECUTOR so it does not queue behind other AsyncTasks on the serial
			// default executor.
			if (userManager.loadAccount().hasApiKey()) {
				// 启动手机注册线程。与服务器通信

				new DeviceRegisterTask(context, token)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {

		// The broadcast is sent before the notification is shown, so it goes out even if
		// showNotification throws.
		Intent intent = new Intent(
				"com.hey.news.coin.android.message_received");
		context.sendBroadcast(intent);
		// The id is the current time in whole seconds cast to int. It serves as both the
		// notification id and the PendingIntent request code, so two messages in the same second
		// share an id and the later notification replaces the earlier one.
		showNotification(context, message.getTitle(), message.getContent(),
				message.getCustomContent(), (int) (System.currentTimeMillis() / 1000));
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// The custom content is parsed a second time here only to log its "key" entry; invalid
		// JSON is printed and ignored after the notification is already up.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d("AppPushReceiver", "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult message) {

	}

	// 按自定义内容中的 open_type 构建通知，点击后打开 MainActivity
	private void showNotification(Context context, String title,
			String message, String param, int tag) {
		String targetURL = null;
		// openType stays 1 when param is null or empty, and invalid JSON also leaves targetURL
		// null and openType 1. A JSON param without open_type gets 0 from optInt and falls to the
		// default branch.
		int openType = 1;

		if (!isStringEmpty(param)) {
			try {
				JSONObject infoJSON = new JSONObject(param);
				// optString gives an empty string rather than null when "url" is absent, so the
				// url extra can be empty.
				targetURL = infoJSON.optString("url");
				openType = infoJSON.optInt("open_type");

				infoJSON.optInt("open_with");

			} catch (Exception je) {
				je.printStackTrace();
			}

		}
		System.out.println("openType " + openType);
		// Cases 1, 99 and default build the same notification carrying the url extra. Case 100
		// differs only in putting the boolean extra kuaixun instead of url. Example: custom
		// content {"open_type":100} takes case 100.
		switch (openType) {
		case 1:
		{
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent();

			intent.putExtra("url", targetURL);

			intent.setClass(context, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and finishes
			// activities above it, instead of stacking a new instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// FLAG_UPDATE_CURRENT reuses a matching PendingIntent but replaces its extras with
			// this intent's, so the newest url wins for that request code.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setContentTitle(title).setContentText(message)
					.setContentIntent(contentIntent)
					.setTicker(context.getString(R.string.app_name) + "消息")
					.setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setOngoing(false).setDefaults(Notification.DEFAULT_VIBRATE)
					.setSmallIcon(R.drawable.push_icon)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

			Notification notification = builder.build();
			// Plain assignment overwrites the flags the builder set with FLAG_AUTO_CANCEL alone,
			// which removes the notification when it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(tag, notification);

		}
			break;
		case 99:
		{
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent();

			intent.putExtra("url", targetURL);

			intent.setClass(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent contentIntent = PendingIntent.getActivity(context,
					tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setContentTitle(title).setContentText(message)
					.setContentIntent(contentIntent)
					.setTicker(context.getString(R.string.app_name) + "消息")
					.setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setOngoing(false).setDefaults(Notification.DEFAULT_VIBRATE)
					.setSmallIcon(R.drawable.push_icon)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

			Notification notification = builder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(tag, notification);
		}
			break;
		case 100:
		{
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent();

			intent.putExtra("kuaixun",true);

			intent.setClass(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent contentIntent = PendingIntent.getActivity(context,
					tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setContentTitle(title).setContentText(message)
					.setContentIntent(contentIntent)
					.setTicker(context.getString(R.string.app_name) + "消息")
					.setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setOngoing(false).setDefaults(Notification.DEFAULT_VIBRATE)
					.setSmallIcon(R.drawable.push_icon)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

			Notification notification = builder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(tag, notification);
		}
		break;

		default:
			
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent();

			intent.putExtra("url",targetURL);

			intent.setClass(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent contentIntent = PendingIntent.getActivity(context,
					tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setContentTitle(title).setContentText(message)
					.setContentIntent(contentIntent)
					.setTicker(context.getString(R.string.app_name) + "消息")
					.setWhen(System.currentTimeMillis()).setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setOngoing(false).setDefaults(Notification.DEFAULT_VIBRATE)
					.setSmallIcon(R.drawable.push_icon)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

			Notification notification = builder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			nm.notify(tag, notification);
			break;
		}

	}

	class DeviceRegisterTask extends AsyncTask<String, Void, String> {
		private String token;
		private Context context;

		public DeviceRegisterTask(Context context, String token) {
			super();
			this.context = context;
			this.token = token;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Sends the token as the single parameter through NetUtils.httpPost and returns the
			// response as the task result, using the context captured at registration.
			String urlPath = "https://m.app.example/device/androidRegister.do";
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("token", token);

			return NetUtils.httpPost(context, urlPath, params);
		}
	}
}
