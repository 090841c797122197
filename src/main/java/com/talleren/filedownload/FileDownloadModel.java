package com.talleren.filedownload;

/**
 * A file to download and the local path to keep it at.
 */
public class FileDownloadModel {

	private String imageUrl;
	private String imageLocalPath;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageLocalPath() {
		return imageLocalPath;
	}

	public void setImageLocalPath(String imageLocalPath) {
		this.imageLocalPath = imageLocalPath;
	}
}
