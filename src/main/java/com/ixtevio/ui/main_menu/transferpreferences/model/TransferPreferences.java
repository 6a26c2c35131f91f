/*
 * Holds the transfer settings as plain mutable fields, with getters and setters that store any
 * value without checks. A new instance is switched off. It offloads photos, videos and other
 * files, does not use cellular data, and does not skip earlier transfers.
 */
package com.ixtevio.ui.main_menu.transferpreferences.model;

public class TransferPreferences {
	/**
	 * Nothing in this class ties isOn to the other flags, so each flag keeps its own value whether
	 * transfer is on or off.
	 */
	private boolean isOn = false;
	private boolean offloadPhotos = true;
	private boolean offloadVideos = true;
	private boolean offloadOthers = true;
	private boolean useCellularData = false;
	/**
	 * Destination shoebox and upload dir both start as null, so readers must handle a value that
	 * has not been set yet.
	 */
	private String destinationShoebox = null;
	private String uploadDir = null;
	private boolean skipPreviouslyTransfered = false;
	/**
	 * Starts non-null, unlike the two String fields above, so it can be read before any setter
	 * runs.
	 */
	private String nameShoeBox = "";


	public boolean isOn() {
		return isOn;
	}
	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}
	public boolean isOffloadPhotos() {
		return offloadPhotos;
	}
	public void setOffloadPhotos(boolean offloadPhotos) {
		this.offloadPhotos = offloadPhotos;
	}
	public boolean isOffloadVideos() {
		return offloadVideos;
	}
	public void setOffloadVideos(boolean offloadVideos) {
		this.offloadVideos = offloadVideos;
	}
	public boolean isUseCellularData() {
		return useCellularData;
	}
	public void setUseCellularData(boolean useCellularData) {
		this.useCellularData = useCellularData;
	}
	public String getDestinationShoebox() {
		return destinationShoebox;
	}
	public void setDestinationShoebox(String destinationShoebox) {
		this.destinationShoebox = destinationShoebox;
	}
	public String getUploadDir() {
		return uploadDir;
	}
	public void setUploadDir(String uploadDir) {
		this.uploadDir = uploadDir;
	}

	public boolean isSkipPreviouslyTransfered() {
		return skipPreviouslyTransfered;
	}

	public void setSkipPreviouslyTransfered(boolean skipPreviouslyTransfered) {
		this.skipPreviouslyTransfered = skipPreviouslyTransfered;
	}

	public String getNameShoeBox() {
		return nameShoeBox;
	}

	public void setNameShoeBox(String nameShoeBox) {
		this.nameShoeBox = nameShoeBox;
	}
	public boolean isOffloadOthers() {
		return offloadOthers;
	}

	public void setOffloadOthers(boolean offloadOthers) {
		this.offloadOthers = offloadOthers;
	}

}
