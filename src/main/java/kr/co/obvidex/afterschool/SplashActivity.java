/*
 * Shows a splash screen while it asks an update server for the latest version, then shows a forced
 * or optional update dialog or, after a one-second delay, opens MainActivity. onCreate sends the
 * request, and its success callback parses the JSON, compares the installed versionName with the
 * server version part by part, and picks the path. A private "pref" store keeps a date and a flag
 * so the optional dialog appears at most once per calendar day. A failed request or a parse error
 * also leads on to MainActivity.
 */
package kr.co.obvidex.afterschool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * @description : 앱 실행 시 업데이트 확인을 위한 액티비티
 */
public class SplashActivity extends Activity {
	
	String version, updateYN, marketUrl, updateMsg;
	Context context;
	
	boolean isUpdate = false;			//업데이트 대상 확인
	
	public static final int UPDATE_Y = 1;		//강제 업데이트
	public static final int UPDATE_N = 2;		//선택적 업데이트
	
	String updateCnt = "0";			//선택적 업데이트시 나오는 버튼을 확인하기 위함
	String today;					//날짜로 업데이트 요청 확인
	AsyncHttpResponseHandler updateHandler;	//loopj 1.4.4는 핸들러를 약하게 참조하므로 붙잡아 둔다

	/**
	 * Any message closes the splash and starts MainActivity, whatever its what value; every caller
	 * posts it with a 1000 ms delay.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			finish();
			Intent i = new Intent(context, MainActivity.class);
			startActivity(i);
			
		};
	};
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		context = this;	
		
		getUpdate("http://update.example/");		//서버에서 최신 버전 설정되어있는지 확인

		//날짜로 최신버전 않받는 사람들 확인하기 위해 (접속한 사람들 중에서)
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");		
		Date currentDate = new Date();
		today = dateFormat.format(currentDate);
		
		//zero확인해서 날짜 바뀌었으면 리세팅
		if(! getPreferences("update_date").equals(today)) {
			// A saved date from an earlier day makes the once-a-day flag stale, so it is cleared;
			// the date itself is rewritten only when the optional dialog is shown.
			removePreferences("updateCnt");
		}
	}
	
	/*
	 * 업데이트 설정 여부 가져오기
	 * */
	public void getUpdate(String url) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("view", "action");
		params.put("action", "init");
		params.put("actionType", "updateInfo");
		params.put("starIdx", "30");
		// The response must be JSON with a "result" array whose first object holds version,
		// updateYN, marketUrl and updateMsg; a missing key or a malformed body throws into the
		// catch, which goes on to MainActivity.
		client.post(url, params, updateHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {

					JSONObject mObj = new JSONObject(response).getJSONArray("result").getJSONObject(0);
					version = mObj.getString("version");
					updateYN = mObj.getString("updateYN");
					marketUrl = mObj.getString("marketUrl");
					updateMsg = mObj.getString("updateMsg");

					//클라이언트 버전 가져오고, 맞춰주기 위해 뽑아옴
					PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String[] mine = pinfo.versionName.split("\\."), latest = version.split("\\.");
					int versionNum = 0, updateNum = 0;
					// Walks the dot-separated parts from left to right, reading a missing part as
					// 0 and stopping at the first unequal pair. Example: installed 1.2 against
					// server 1.10 gives 1=1, then 2 against 10, so an update is offered; 1.2
					// against 1.2.0 ends equal, so none is offered. A non-numeric part throws
					// NumberFormatException into the catch.
					for (int k = 0; versionNum == updateNum && k < Math.max(mine.length, latest.length); k++) {	//자리별 비교
						versionNum = k < mine.length ? Integer.parseInt(mine[k]) : 0;
						updateNum = k < latest.length ? Integer.parseInt(latest[k]) : 0;
					}
					
					if (updateNum > versionNum) {		// 버전 비교

						isUpdate = true;
						if (updateYN.equals("Y")) {			//강제 업데이트
							showDialog(UPDATE_Y);
						} 
						else {									//비 강제 업데이트
							
							//당일 날짜로 1번 선택기능을 가진 업데이트 다이얼로그가 나왓으면, 진입
							if(getPreferences("update_date").equals(today)
									&& ! getPreferences("updateCnt").equals("0")) {
								// The optional dialog was already shown today (the date matches
								// and the flag is set), so it is skipped.
								handler.sendEmptyMessageDelayed(0, 1000);
							} 
							else {				//당일 처음으로 선택기능을 가진 업데이트 다이얼로그 진입
								savePreferences("update_date", today);
								// The date and the flag are saved around showDialog, so the dialog
								// does not come back that day even if the user leaves without
								// tapping a button.
								showDialog(UPDATE_N);
								savePreferences("updateCnt", "1");
							}
						}
					} 
					else {
						handler.sendEmptyMessageDelayed(0, 1000);
					}			
				} catch (Exception e) {
					Log.i("error",e.toString());
					handler.sendEmptyMessageDelayed(0, 1000);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		});
	}

	//업데이트 다이얼로그 생성
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		switch (id) {
		//강제적 업데이트
		case UPDATE_Y: 
			// The forced dialog has only OK, which opens the store URL and posts nothing to
			// handler, so the app does not move on to MainActivity from here.
			dialog = new AlertDialog.Builder(context)
								.setTitle("업데이트")
								.setMessage(updateMsg)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(marketUrl));
										startActivity(i);
									}
								}).create();
			break;
		//선택적 업데이트
		case UPDATE_N:	
			dialog = new AlertDialog.Builder(context)
								.setTitle("업데이트")
								.setMessage(updateMsg)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(marketUrl));
										startActivity(i);
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Declining the optional update goes on to MainActivity;
										// its OK button only opens the store link.
										handler.sendEmptyMessageDelayed(0, 1000);
									}
								}).create();
			break;
			
		}
		return dialog;
	}
	
	/**
	 * Reads from the private "pref" file and returns "" for an absent key, so callers can compare
	 * the result with today or "0" without null checks.
	 */
	private String getPreferences(String key) {
		
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		
		return pref.getString(key, "");
	}

	private void savePreferences(String key, String value) {
		
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored before the next read of the same
		// key.
		editor.commit();
	}
	
	private void removePreferences(String key) {

		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(key);
		editor.commit();
	}
}
