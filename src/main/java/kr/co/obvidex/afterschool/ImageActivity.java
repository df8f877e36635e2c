/*
 * Shows the image at the address in the launching intent and saves it on request, using background
 * ImageThread runs that are handed the activity's handler. onCreate stores the intent's data
 * string in the static uri, then starts a run with code 0. The save button starts a run with code
 * 1. The handler puts a what-0 message's bitmap in the view and turns any other message into a
 * toast built from its success flag and path.
 */
package kr.co.obvidex.afterschool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.obvidex.afterschool.thread.ImageThread;

/**
 * @description : 팬스페이스 이미지를 보여주고 저장하는 액티비티
 */
public class ImageActivity extends Activity {

	public static String uri;		//ImageThread가 불러올 이미지 주소

	ImageView image;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {		//이미지 보여줌
				image.setImageBitmap((Bitmap) msg.obj);
			}
			else {						//다운로드 결과: 0번은 성공 여부, 1번은 경로
				ArrayList<?> result = (ArrayList<?>) msg.obj;
				String text = (Boolean) result.get(0) ? "저장되었습니다: " : "저장하지 못했습니다: ";
				Toast.makeText(ImageActivity.this, text + result.get(1), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		// Set before either thread starts; being static, it is overwritten by each newly created
		// ImageActivity.
		uri = getIntent().getDataString();
		image = findViewById(R.id.image);
		new Thread(new ImageThread(handler, 0)).start();

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new ImageThread(handler, 1)).start();
			}
		});
	}
}
