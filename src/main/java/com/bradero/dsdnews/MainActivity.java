/*
 * Shows incoming news items in a list and reads them aloud one at a time with a speech
 * synthesizer. Messages arrive through the MQTT callback and are posted to the handler. The
 * handler parses each one into a News entry at the head of newsList, and dsdStartSpeak then picks
 * the oldest unread entry. Each completed utterance calls dsdStartSpeak again, so speaking forms a
 * chain. The button, the call-state listener and the synthesizer callbacks share isPaused,
 * speakStatus and stopByPhoneCall to decide whether a new utterance may start, and the MQTT
 * connection and subscription are made once, on the first onResume.
 */
package com.bradero.dsdnews;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bradero.update.UpdateHelper;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import dsd.lib.mqtt.DsdMqttClient;
import dsd.lib.mqtt.DsdMqttInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements DsdMqttInterface {
	private static final String TAG = MainActivity.class.getSimpleName();
	private String clientID = null;
	private String appID = "YOUR_APP_ID";
	private String appKey = "YOUR_APP_KEY";
	private String version = "1.0";
	private String serverAddress = null;
	private String option = "{\"name\":\"demo\",\"sex\":\"man\"}";
	private String userName = "demo_user";
	private DsdMqttClient dsdMqttClient = DsdMqttClient.getInstance();
	private ListAdapter adapter;

	/**
	 * Newest entries sit first, and the adapter holds this same list, so changes show after
	 * notifyDataSetChanged.
	 */
	private  List<News> newsList = new ArrayList<News>();

	private final int MSG_COME = 1;
	private boolean inited = false;

	// 讯飞语音
	private SpeechSynthesizer mTts;
	private final int noSpeaking = 0;
	private final int isSpeaking = 1;
	/**
	 * The begin and resume callbacks set this to isSpeaking, while completion and every pause set
	 * it to noSpeaking; dsdStartSpeak only starts a new item while it is noSpeaking.
	 */
	private int speakStatus = noSpeaking;
	/**
	 * Stays true until the first utterance completes, which triggers a single update check.
	 */
	private boolean firstSpeak;

	// 停止按钮
	private ImageButton startAndStopButton;
	// 标识当前是否是停止状态
	private boolean isPaused = false;
	// 标识停止播放的原因是否是有电话
	private boolean stopByPhoneCall = false;

	TelephonyManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//透明状态栏
			setTranslucentStatus(true);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.statusbar_bg);//通知栏所需颜色

		startAndStopButton = findViewById(R.id.start_and_stop_button);


		// 初始化新闻播报
		initNews();
		// The adapter shares newsList, so entries added later, including the welcome line below,
		// appear without building a new adapter.
		adapter = new ListAdapter(MainActivity.this, R.layout.list_item, newsList);
		ListView listView = findViewById(R.id.list_view);

		listView.setAdapter(adapter);
		dsdMqttClient.setMqttCallBack(MainActivity.this);


		// 初始化讯飞语音
		SpeechUtility.createUtility( MainActivity.this, SpeechConstant.APPID + "=YOUR_IFLYTEK_APPID");
		mTts = SpeechSynthesizer.createSynthesizer(MainActivity.this, null);
		mTts.setParameter(SpeechConstant.VOICE_NAME,"xiaoyan");
		mTts.setParameter(SpeechConstant.SPEED, "75");
		mTts.setParameter(SpeechConstant.VOLUME, "80");
		mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH,"./sdcard/iflytek.pcm");

		firstSpeak = true;
		// The welcome line is unread, so dsdStartSpeak speaks it at once, and because firstSpeak
		// is set, its completion runs the update check.
		newsList.add(new News("", "大数据财经，实时追踪全球财经要闻！"));
		dsdStartSpeak();

		// 来电监听
		manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		manager.listen(new MyPhoneListener(), PhoneStateListener.LISTEN_CALL_STATE);

		// 停止按钮的监听
		startAndStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeButtonStatus();
			}
		});


		// 点击ListView的播放
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				News news = newsList.get(position);
				// Speaks the chosen item directly, bypassing the isPaused and speakStatus gates,
				// and clears the paused state and button image to match.
				mTts.startSpeaking(news.getTime() + "," + news.getContent(), mSynListener);
				news.setReadStatus(News.isReaded);
				isPaused = false;
				startAndStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1));
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// Passing true sets the translucent status-bar flag and false clears it, while all other
		// window flags are kept.
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	// 点击停止按钮的监听
	private void changeButtonStatus() {
		// Resuming continues the paused utterance rather than starting a new one, and
		// onSpeakResumed then marks speakStatus as speaking.
		if (isPaused) {
			isPaused = false;
			startAndStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1));
			Log.e(TAG, "开始播放");
			mTts.resumeSpeaking();

		}
		else {
			isPaused = true;
			// The pause resets speakStatus, and isPaused alone then keeps dsdStartSpeak from
			// starting new items until the user resumes.
			speakStatus = noSpeaking;
			startAndStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2));
			Log.e(TAG, "停止播放");
			mTts.pauseSpeaking();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 初始化MQTT
		if (!inited) {
			clientID = this.getLocalMac();
			int ret = dsdMqttClient.dsdMqttConnect(serverAddress, version, appID, appKey, userName, clientID, option, dsdMqttClient);
			if (ret == 0) {
				Log.e(TAG, "链接服务器成功");
			}
			else {
				Log.e(TAG, "链接服务器失败");
			}
			// The subscribe is tried even when the connect failed, and both results are only
			// logged.
			ret = dsdMqttClient.dsdMqttSubscribe("GF", 0);
			if (ret == 0) {
				Log.e(TAG, "订阅成功");
			}
			else {
				Log.e(TAG, "订阅失败");
			}
			inited = true;
		}
	}

	// 初始化新闻播报
	private void initNews() {
	}

	// 向ListView中添加新闻播报
	private void addMsgToNewsList(String content) {
		JSONObject result;
		String date;
		try {
			// A payload that is not JSON or lacks "t" or "x" is logged and dropped, leaving the
			// list unchanged.
			result = new JSONObject(content);
			date = result.getString("t");
			content = result.getString("x");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "the content format is error");
			return;
		}
		// Caps the list at five entries by dropping the last, oldest one before the new item goes
		// to index 0, so [E,D,C,B,A] becomes [F,E,D,C,B].
		if (newsList.size() == 5) {
			newsList.remove(4);
		}
		newsList.add(0, new News(date, content));
	}

	@Override
	public void mqttCallBack(int event, String topicName, String content, int contentLen) {
		Log.e(TAG, "event="+event+",topicName="+topicName+",content="+content+",contentLen="+contentLen);
		switch(event)
		{
			case 0:
				Log.e(TAG, "reconnectSuccess");
				break;
			case 1:
				Log.e(TAG, "connectBroken");
				break;
			case 2:
				Log.e(TAG, "subSuccess");
				break;
			case 3:
				Log.e(TAG, "subFailed");
				break;
			case 4:
				Log.e(TAG, "unsubSuccess");
				break;
			case 5:
				Log.e(TAG, "unsubFailed");
				break;
			case 6:
				Log.e(TAG, "pubSuccess");
				break;
			case 7:
				Log.e(TAG, "pubFailed");
				break;
			// Only this event carries content, which is passed to the handler so that the list and
			// speech change on the thread that created the activity.
			case 8:
				Log.e(TAG, "收到的数据是：" + content);
				Message message = new Message();
				message.what = MSG_COME;
				message.obj = content;
				handler.sendMessage(message);
				break;
			case 9:
				Log.e(TAG, "subList");
				break;
			default:
				break;
		}
	}

	/**
	 * 初始化语音合成监听器。
	 */
	private SynthesizerListener mSynListener = new SynthesizerListener() {
		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
		}

		@Override
		public void onSpeakBegin() {
			Log.e(TAG, "开始播放");
			speakStatus = isSpeaking;
		}

		@Override
		public void onSpeakPaused() {
			Log.e(TAG, "播放暂停");
		}

		@Override
		public void onSpeakResumed() {
			Log.e(TAG, "播放恢复");
			speakStatus = isSpeaking;
		}

		@Override
		public void onCompleted(SpeechError arg0) {
			// The update check runs only after the first completion, and every completion then
			// resets speakStatus and calls dsdStartSpeak to chain to the next unread item.
			if (firstSpeak) {
				firstSpeak = false;
				UpdateHelper updateHelper = new UpdateHelper.Builder(MainActivity.this).checkUrl("http://updates.example:8080/download/app/version/android").isAutoInstall(false).build();
				updateHelper.check();
			}
			speakStatus = noSpeaking;
			dsdStartSpeak();
		}

		@Override
		public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {
		}

		@Override
		public void onSpeakProgress(int arg0,int arg1,int arg2) {
		}
	};

	/**
	 * 播报
	 */
	private void dsdStartSpeak() {
		if (isPaused || speakStatus != noSpeaking) return ;//正在播报的时候就返回

		// Scans from the end, where the oldest entries sit, so items are read in arrival order;
		// with [C,B,A] and A already read, B is spoken next.
		for (int i = newsList.size() - 1; i >= 0; i--) {//按时间顺序遍历
			Log.e(TAG, "size = " + newsList.size());
			News news = newsList.get(i);
			if (news.getReadStatus() == News.notReaded) {//找到第一个没有播报的语句,开始播报
				mTts.startSpeaking(news.getTime() + "," + news.getContent(), mSynListener);
				// Marking the item read when it is handed to the synthesizer, rather than on
				// completion, means it is never picked again even if speech is paused.
				news.setReadStatus(News.isReaded);
				return;
			}
		}
	}

	/**
	 * 收到新闻后更新列表并播报
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_COME:
					Log.e(TAG, "在handler里面");
					// Adds the item, refreshes the view, then tries to speak; if something is
					// already playing, the new item waits until onCompleted calls dsdStartSpeak.
					addMsgToNewsList((String) msg.obj);
					adapter.notifyDataSetChanged();
					dsdStartSpeak();
					break;
			}
		}
	};

	// 设置电话来临时停止播放语音消息，电话挂断重新开始播放
	private class MyPhoneListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state) {
				case TelephonyManager.CALL_STATE_RINGING:
					// A pause the user chose is left alone, so stopByPhoneCall stays false and
					// hanging up does not resume it.
					if (isPaused) break;
					stopByPhoneCall = true;
					isPaused = true;
					speakStatus = noSpeaking;
					startAndStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2));
					Log.e(TAG, "接收到电话停止播放");
					mTts.pauseSpeaking();
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if (stopByPhoneCall) {
						stopByPhoneCall = false;
						isPaused = false;
						startAndStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn1));
						Log.e(TAG, "电话挂断，开始播放");
						mTts.resumeSpeaking();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (isPaused) break;
					stopByPhoneCall = true;
					isPaused = true;
					speakStatus = noSpeaking;
					startAndStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn2));
					Log.e(TAG, "接收到电话停止播放");
					mTts.pauseSpeaking();
					break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the home screen and consumes the key, so this key never finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//监控/拦截/屏蔽返回键
			Intent intent = new Intent( Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * 获取当前设备的MAC 地址
	 */
	private String getLocalMac() {
		// The Wi-Fi MAC returned here becomes the MQTT client ID in onResume.
		WifiManager wifiMng = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfor = wifiMng.getConnectionInfo();
		return wifiInfor.getMacAddress();
	}
}
