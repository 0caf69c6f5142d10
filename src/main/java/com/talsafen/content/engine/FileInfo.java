package com.talsafen.content.engine;

import java.util.List;

/**
 * One file of a config.xml File element. Size and Zipped hold the unpacked and the zipped size in
 * bytes; getFileSize gives the unpacked size in MB, getZipFileSize the zipped size in bytes.
 * The file is downloaded as &lt;base&gt;/&lt;Name&gt;.zip.
 */
public class FileInfo {
	private String fileType;
	private String fileName;
	private float fileSize = 0;
	private long zipFileSize = 0;

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public float getFileSize() {
		return fileSize;
	}

	/** value is in MB */
	public void setFileSize(float fileSize) {
		this.fileSize = fileSize;
	}

	/** value is in bytes */
	public void setFileSize(String value) {
		fileSize = Long.parseLong(value) / 1048576f;
	}

	public long getZipFileSize() {
		return zipFileSize;
	}

	/** value is in bytes */
	public void setZipFileSize(String value) {
		zipFileSize = Long.parseLong(value);
	}

	public String getFileUrl(String base) {
		return String.format("%s/%s.zip", base, fileName);
	}

	/** unpacked size of all the files, in MB */
	public static float totalFileSize(List<? extends FileInfo> files) {
		float size = 0;
		if (files != null)
			for (FileInfo f : files)
				size += f.getFileSize();
		return size;
	}

	/** zipped size of all the files, in bytes */
	public static long totalZipFileSize(List<? extends FileInfo> files) {
		long size = 0;
		if (files != null)
			for (FileInfo f : files)
				size += f.getZipFileSize();
		return size;
	}
}
