package kr.co.obvidex.afterschool;

import android.app.Activity;

/**
 * @description : 업데이트 확인 후 진입하는 메인 액티비티
 */
public class MainActivity extends Activity {
}
