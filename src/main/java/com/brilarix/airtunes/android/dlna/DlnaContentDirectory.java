/*
 * Serves a fixed UPnP ContentDirectory tree: root "0" holds one folder "1" named Music, which
 * holds one track "100" whose resource URL points at the HttpAudioServer live stream. browse
 * answers direct-children and metadata requests for these three IDs, and search returns the same
 * track for audio-item queries. Any request whose firstResult is not zero gets the prebuilt empty
 * result. buildItemContent and buildUrl are public, so callers can build the same DIDL item for a
 * named device, with the stream type prefixed to the session name.
 */
package com.brilarix.airtunes.android.dlna;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.StreamType;


import org.slf4j.Logger;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.MusicTrack;

public class DlnaContentDirectory extends AbstractContentDirectoryService {

  private final Logger log = Loggers.getLogger(getClass());
  private final HttpAudioServer urlBuilder;
  /**
   * Built once in the constructor with zero returned and zero total entries; it is the fallback
   * for every request that matches no case.
   */
  private BrowseResult emptyResult;
  
  public DlnaContentDirectory(HttpAudioServer urlBuilder) {
    this.urlBuilder = urlBuilder;
    // Create a simple empty item without populating it with any entries.
    try {
      DIDLParser didlParser = new DIDLParser();
      DIDLContent didlContent = new DIDLContent();
      emptyResult = new BrowseResult(didlParser.generate(didlContent), 0, 0);
    } catch (Exception e) {
      // A DIDL generation failure turns into an unchecked exception, so no instance exists without
      // emptyResult.
      throw new RuntimeException(e);
    }
  }

  private static DIDLContent buildFolderContent() {
    DIDLContent didl = new DIDLContent();
    // Folder "1" has parent "0", a child count of 1 and 0 storage used, matching the single track
    // under it.
    Container folder = new StorageFolder("1", "0", "Music", "System", 1, 0L);
    folder.setWriteStatus(WriteStatus.NOT_WRITABLE);
    didl.addContainer(folder);
    return didl;
  }

  private BrowseResult buildLiveAudioResult() throws Exception {
    // Uses LPCM and an empty device name, so the session part of the URL becomes "DLNA-".
    DIDLContent streamContent = buildItemContent(HttpAudioServer.AudioFormat.LPCM, "");
    return new BrowseResult(new DIDLParser().generate(streamContent), 1, 1);
  }

  public final String buildUrl(HttpAudioServer.AudioFormat audioFormat, StreamType streamType, String sessionName) {
    // For example, StreamType.DLNA with "Kitchen" gives the session name "DLNA-Kitchen".
    String combinedSessionName = streamType.name() + "-" + sessionName;
    return urlBuilder.buildUrl(audioFormat, combinedSessionName).toString();
  }

  public final DIDLContent buildItemContent(HttpAudioServer.AudioFormat audioFormat, String deviceFriendlyName) {
    DIDLContent streamContent = new DIDLContent();

    Res trackRes = new Res();
    // LPCM is advertised as audio/L16 and every other format as audio/wav; both use the same DLNA
    // flags value.
    trackRes.setProtocolInfo(
            audioFormat == HttpAudioServer.AudioFormat.LPCM
            ? new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/L16", "DLNA.ORG_PN=LPCM;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            : new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/wav", "DLNA.ORG_PN=WAV;DLNA.ORG_FLAGS=01700000000000000000000000000000")
    );
    // 44100 Hz * 2 bytes per sample * 2 channels
    long bytesPerSecond = 176400L;
    trackRes.setBitrate(bytesPerSecond);
    trackRes.setSampleFrequency(44100L);
    trackRes.setBitsPerSample(16L);
    trackRes.setNrAudioChannels(2L);
    trackRes.setValue(buildUrl(audioFormat, StreamType.DLNA, deviceFriendlyName));
    // IDs "100" and parent "1" must stay in step with the IDs that browse recognises.
    streamContent.addItem(new MusicTrack("100", "1", "Live Audio", "AllStream", "AllStream", "AllStream", trackRes));
    return streamContent;
  }

  /**
   * Used only for the root container returned by a metadata browse of "0".
   */
  private static final DIDLObject.Class CONTAINER_CLASS = new DIDLObject.Class("object.container");

  @Override
  public BrowseResult browse(String objectID, BrowseFlag flag, String filter, long firstResult, long maxResults,
          SortCriterion[] sortCriteria) throws ContentDirectoryException {
    try {
      // Each list has one entry, so any page after the first, and any unrecognised browse flag,
      // yields the empty result.
      BrowseResult result = emptyResult;
      if (firstResult == 0) {
        if (BrowseFlag.DIRECT_CHILDREN.equals(flag)) {
          if ("0".equals(objectID)) {
            DIDLContent didl = buildFolderContent();
            result = new BrowseResult(new DIDLParser().generate(didl), 1, 1);
          } else if ("1".equals(objectID)) {
            result = buildLiveAudioResult();
          } else {
            // Caught below and reported to the client as CANNOT_PROCESS.
            throw new Exception("Invalid object id");
          }
        } else if (BrowseFlag.METADATA.equals(flag)) {
          if ("0".equals(objectID)) {
            // The root's parent is "-1" and it reports one child, the Music folder.
            Container rootCont = new Container("0", "-1", "Root", "System", CONTAINER_CLASS, 1);
            DIDLContent didlRoot = new DIDLContent();
            didlRoot.addContainer(rootCont);
            result = new BrowseResult(new DIDLParser().generate(didlRoot), 1, 1);
          } else if ("1".equals(objectID)) {
            DIDLContent didlFolder = buildFolderContent();
            result = new BrowseResult(new DIDLParser().generate(didlFolder), 1, 1);
          } else if ("100".equals(objectID)) {
            // Returns the same track result as a direct-children browse of "1".
            result = buildLiveAudioResult();
          } else {
            throw new Exception("Invalid object id");
          }
        }
      }
      return result;
    } catch (Exception e) {
      log.error("Error handling ContentDirectory browse request - " + String.format("ObjectID:%s, BrowseFlag:%s, Filter:%s, FirstResult:%d, MaxResults:%d", objectID, flag, filter, firstResult, maxResults), e);
      // Every failure, including unknown IDs, reaches the client as CANNOT_PROCESS carrying the
      // exception text.
      throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
    }
  }

  @Override
  public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult, long maxResults,
          SortCriterion[] orderby) throws ContentDirectoryException {
    try {
      BrowseResult result = emptyResult;
      if (firstResult == 0) {
        // A plain substring test on this exact text, quotes included; any other criteria give the
        // empty result, and a null string fails into CANNOT_PROCESS.
        if (searchCriteria.contains("upnp:class derivedfrom \"object.item.audioItem\"")) {
          result = buildLiveAudioResult();
        }
      }
      return result;
    } catch (Exception e) {
      throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
    }
  }
}
