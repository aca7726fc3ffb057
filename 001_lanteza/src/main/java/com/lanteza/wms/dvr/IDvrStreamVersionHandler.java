/*
 * Declares the policy for a stream's versions: the archive strategy for a base name, which
 * existing store to record into or play from, how to handle each archived stream found given the
 * versions already known, and whether an archived store should be deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which version of a DVR stream is recorded, played, loaded or deleted.
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String baseName);

	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String baseName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String baseName);

	public boolean handleArchivedStream(IDvrStreamManager streamManager, String appStreamName, String archivedStreamName, SortedSet<Integer> currentVersions, DvrManifestHolder streamManifest);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore);
}
