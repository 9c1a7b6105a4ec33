package com.elnelor.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.elnelor.fsui.anUtils;

/**
 * 音频播放类
 */

public class anAudio {

	private MediaPlayer player = null;
	private int resourceId;
	private int playState = 0;
	public int startPosition = 0;
	public int endPosition = 0;
	public double volume = 1;
	Context context;
	
	// when complete, callback;
	View.OnClickListener completionListener;

	anAudio(Context ctx, View.OnClickListener listener) {
		context = ctx;
		completionListener = listener;
	}

	/**
	 * Stops any current player first; a new MediaPlayer is built (the old one released) only when
	 * none exists or the resource differs, so reloading the same id reuses the stopped player.
	 */
	void loadResource(int res) {
		if (res != 0) {
			if (player != null){
				player.stop();
	        }
			
			if (player == null || resourceId != res) {
				if (player != null)
					player.release();
				player = MediaPlayer.create(context, res);
				// Once playback ends, the player is released and nulled, so the next play()
				// rebuilds it through loadResource. A range that runs to the end of the sound
				// ends here, not in checkCompletion, so the listener is told here.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					public void onCompletion(MediaPlayer mp) {
						try {
							player.release();
							player = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (playState != 0) {
							playState = 0;
							if (completionListener != null)
								completionListener.onClick(null);
						}
					}					
				});
				
				player.setOnErrorListener(new MediaPlayer.OnErrorListener(){
					public boolean onError(MediaPlayer mp, int what, int extra) {
						try {
							player.release();
							player = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Returning false lets MediaPlayer also raise the completion callback
						// after an error.
						return false;
					}					
				});
	            
			}
			this.resourceId = res;
		}
	}

	/**
	 * A resource id of 0 means nothing is loaded, and the call does nothing. A stopped player must
	 * be prepared again before start().
	 */
	public void play() {
		try {
			if (resourceId != 0) {
				if (player != null){
					player.stop();
				}else{
					loadResource(resourceId);
					player.stop(); // a new player comes prepared; stop it so prepare() below is legal
				}
							       
				player.prepare();
				// Position 0 skips the seek, so playback starts from the beginning.
				if (startPosition != 0)
					player.seekTo(startPosition);
				player.start();
				playState = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playResource(int resource) {
		loadResource(resource);
		play();
	}

	public void playByName(String name) {
		int resource = anUtils.getRawId(name);
		loadResource(resource);
		play();
	}

	/**
	 * Equal start and end positions are ignored, leaving the range and playback unchanged.
	 */
	public void setRange(int sPosition, int ePosition) {
		if (sPosition != ePosition) {
			startPosition = sPosition;
			endPosition = ePosition;
			play();
			playState = 1;
		}
	}

	public void stop() {
		if (player != null) {
			player.stop();
		}
		playState = 0;
	}

	public int getPosition() {
		return player == null ? 0 : player.getCurrentPosition();
	}

	/**
	 * Meant to be polled. An endPosition of 0 or less means no end limit, so this never reports
	 * completion. When it fires, it stops playback and calls the listener with a null view.
	 */
	public boolean checkCompletion() {
		boolean ret = false;
		if (playState != 0 && endPosition > 0) {
			int p = getPosition();
			if (p >= endPosition) {
				stop();
				if (completionListener != null)
					completionListener.onClick(null);
				ret = true;
			}
		}
		return ret;
	}

}
