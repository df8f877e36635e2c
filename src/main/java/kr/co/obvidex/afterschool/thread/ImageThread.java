package kr.co.obvidex.afterschool.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import kr.co.obvidex.afterschool.ImageActivity;

/*
 * 이미지 불러오는 쓰레드
 * 팬스페이스 이미지를 불러오는것
 * state로 이미지를 보여줄지 다운로드 할지 구분한다.
 * 0: 이미지 보여줌
 * 1: 이미지 다운로드
 * 
 * 생성자에서 handler를 받아와서 메세지를 보낸다
 * 
 * state에 따라서 메세지를 따로 보낸다
 * 0일때는 비트맵을 메세지 obj에 담아서 보내고
 * 1일때는 결과와 경로를 메세지 obj에 담아서 보내준다.
 */
public class ImageThread implements Runnable {
	final String TAG="Image Thread"; 
	int state;
	
	Handler handler;
	
	public ImageThread(Handler handler, int state){
		this.handler=handler;
		this.state=state;
	}
	
	@Override
	public void run() {
		switch(state){
			case 0:{
				Bitmap bmp=null;
				
				try{
					URL url=new URL(ImageActivity.uri);
					InputStream in=url.openStream();
					bmp=BitmapFactory.decodeStream(in);
					in.close();
				}
				catch(Exception e){
					Log.e(TAG, e.getMessage());
				}
				finally{
					// Runs even when the fetch failed, so the handler always gets a what=0
					// message; obj is null when the URL could not be read or decoded.
					Message msg=Message.obtain();
					
					msg.what=0;
					msg.obj=bmp;
					handler.sendMessage(msg);
				}
				
				break;
			}
			case 1:{
				boolean result=true;
				String dir=null, fileName=null;
				
				// Everything after the last '/' becomes the file name; with no '/', the whole uri
				// is used.
				int lastSlashIndex=ImageActivity.uri.lastIndexOf('/');
				fileName=ImageActivity.uri.substring(lastSlashIndex+1);
				
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					dir=Environment.getExternalStorageDirectory().getAbsolutePath();
				
				// If storage is not mounted, dir stays null and the path starts with
				// "null/Fan_Space".
				File folder=new File(dir+"/Fan_Space");
				folder.mkdir();
				
				File file=new File(dir+"/Fan_Space/"+fileName);
				
				// An existing file is reused without downloading, and result stays true.
				if(!file.exists())
					result=downloadImage(file);
				
				// The list holds the success flag at index 0 and the absolute path at index 1, in
				// that order.
				ArrayList<Object> result_list=new ArrayList<Object>();
				result_list.add(result);
				result_list.add(file.getAbsolutePath());
				Message msg=Message.obtain();
				
				
				msg.what=1;
				msg.obj=result_list;
				handler.sendMessage(msg);
				
				break;
			}
			default:
				break;
		}
	}
	
	private boolean downloadImage(File file){
		//http 커넥션을 참조변수로 만들어준다
		HttpURLConnection	conn=null;
		//기본 결과값은 false로 설정
		boolean				result=false;
		
		try{
			//url 참조변수 생성하면서 ImageActivity의 이미지 주소를 대입
			URL url=new URL(ImageActivity.uri);
			//커넥션을 참조변수로 받아옴
			conn=(HttpURLConnection)url.openConnection();
			
			//데이터를 받아와서 저장할 바이트 배열 선언 (길이를 모르면 기본 크기 사용)
			int				len=conn.getContentLength();
			// Buffer is at most 8192 bytes; a 3000-byte image gets a 3000-byte buffer, and an
			// unknown length (-1) falls back to 8192.
			byte[]			inputdata=new byte[len>0?Math.min(len, 8192):8192];
			//url을 통한 전송을 위한 inputstream
			InputStream		in=conn.getInputStream();
			//파일로 저장하기 위한 FileOutputstream
			FileOutputStream fileout=new FileOutputStream(file);
			
			//이미지 다운로드하기
			while(true){
				int read=in.read(inputdata);
				
				//다운로드가 끝났으면 수행종료
				if(read<=0){
					result=true; //다운로드 성공 여부를 참으로 설정
					
					//프로그램에서 사용했던 자원 해제
					in.close();
					fileout.close();
					conn.disconnect();
					
					//이미지 다운로드 메소드에서 다운로드 성공 여부를 반환
					return result;
				}
				
				//inputstream에서 읽은 값들을 파일에 써준다.
				fileout.write(inputdata, 0, read);
			}
		}
		catch(Exception e){
			Log.e(TAG, e.getMessage());
			file.delete();
		}
		
		//이미지가 다운로드 되지 않았으면 거짓으로 반환
		return result;
	}
}
