/*
 * Describes an installed offline dictionary package: its metadata, its language directions with
 * their installed state, the files that installing or removing directions needs, its size and its
 * config. Most queries may throw, and close releases the instance. DirectionInfo and FileInfo have
 * package-private constructors, so only code in this package creates them.
 */
package com.talsafen.promtservicelib;

import java.util.ArrayList;

public interface IOfflineDictionaryInstallation
{
	boolean isEmpty() throws Exception;
	boolean isValid();

	String getDate() throws Exception;
	String getURL() throws Exception;
	String getVersion() throws Exception;
	ArrayList<DirectionInfo> getDirections() throws Exception;
	ArrayList<FileInfo> getFilesToInstall(ArrayList<PMTUtils.Direction> newDirections) throws Exception;
	ArrayList<FileInfo> getFilesToDelete(PMTUtils.Direction unistallDirection) throws Exception;

	boolean hasAllDirectionsInstalled() throws Exception;

	long getSize() throws Exception;
	void close();

	OfflineDictionary2Config getConfig() throws Exception;

	public class DirectionInfo extends PMTUtils.Direction
	{
		public boolean installed;

		DirectionInfo(int s, int t, boolean installed)
		{
			super(s,t);
			this.installed = installed;
		}
	}

	/**
	 * A file name with its size and its zipped size.
	 */
	public class FileInfo
	{
		public String fileName = "";
		public int size = 0;
		public int zippedSize = 0;

		FileInfo(String fileName, int size, int zippedSize)
		{
			this.fileName = fileName;
			this.size = size;
			this.zippedSize = zippedSize;
		}
	}
}
