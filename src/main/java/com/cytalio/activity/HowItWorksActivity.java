/*
 * Plays the how-it-works video. On create it fetches the app config through QbotApiClient, and on
 * success it loads the URL stored under the key howitworks_url into the VideoView, attaches a
 * MediaController and starts playback. An error leaves the video empty.
 */
package com.cytalio.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cytalio.api.QbotApiClient;
import com.quatetec.R;

import java.util.Map;

public class HowItWorksActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_how_it_works);
		
		QbotApiClient.instance(this).appConfig(new QbotApiClient.ApiConfigResponse() {
			
			@Override
			public void success(Map<String, String> config) {
				
				VideoView video = (VideoView)findViewById(R.id.howitworks_video);
				String url = config.get("howitworks_url");
				
				video.setVideoURI(Uri.parse(url));
				
			    MediaController controller = new MediaController(HowItWorksActivity.this);

			    video.setMediaController(controller);
			    video.start();
			}
			
			@Override
			public void error(String errorMessage) {
			}
		});
	}
}
