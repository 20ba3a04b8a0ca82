/*
 * Declares a video media file tied to its video feature, whose thumbnail is handed back through a
 * callback with a success flag.
 */
package com.raltatro.athome.center.model;

import android.graphics.Bitmap;

public interface IVideo extends IMediaFile{

	public IVideoFeature getFeature();
	public void loadThumbnail(IVideoCallback callback);
	
	public interface IVideoCallback{
		public void onVideoLoaded(IVideo video, Bitmap thumbnail, boolean success);
	}
}
