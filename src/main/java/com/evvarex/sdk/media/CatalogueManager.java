/*
 * Keeps one media catalogue per request key in an in-memory map, and backs each one with a JSON
 * file in app-private storage that Gson reads and writes. saveCatalogue merges a backend response
 * into the cached entry. updateCatalogue and updateZipCatalogue record finished downloads per
 * quality. getMediaPath and getTagMediaPath pick local file paths and clear the updated flag of
 * any file that has gone missing. Each key is loaded from its file the first time it is used, and
 * every change rewrites that key's whole file, either directly or through the background
 * SaveCatalogueTask.
 */
package com.evvarex.sdk.media;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.evvarex.sdk.media.entities.Catalogue;
import com.evvarex.sdk.media.entities.CatalogueResponse;
import com.evvarex.sdk.media.entities.LocalResource;
import com.evvarex.sdk.media.entities.Media;
import com.evvarex.sdk.media.entities.QualityResource;
import com.evvarex.sdk.media.entities.ZipMedia;
import com.evvarex.sdk.utils.CatalogueAsync;
import com.evvarex.sdk.utils.Logger;
import com.evvarex.sdk.utils.MediaUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared object serves all callers, so every lookup and write for a key goes through the same
 * cached map.
 */
public class CatalogueManager {

  /**
   * Set by the first call to instance(); the Context given on any later call is ignored.
   */
  private static CatalogueManager instance = null;

  private Logger logger;

  /**
   * Maps a key built by getCatalogueKey to its catalogue; entries are added or replaced here but
   * never removed.
   */
  private Map<String, Catalogue> catalogue;
  /**
   * Used to resolve and open the per-key catalogue files in the app's private files directory.
   */
  private Context context;

  private CatalogueManager(Context context) {
    this.context = context;
    logger = Logger.getInstance(context);
    // The field has no initializer, so it is always null at this point and a fresh empty map is
    // created.
    if(catalogue == null) {
      catalogue = new HashMap<>();
    }
  }

  /**
   * Creates the single manager on the first call and returns that same object afterwards.
   */
  public static CatalogueManager instance(Context context) {
    if(instance == null) {
      instance = new CatalogueManager(context);
    }

    return instance;
  }

  /**
   * Returns the cached catalogue, or loads it from its file on a miss and caches it. If neither
   * exists the result is null and nothing is cached, so the next call tries the file again.
   */
  public Catalogue getCatalogue(RequestInfo requestInfo) {
    String catalogueKey = getCatalogueKey(requestInfo);
    if(!catalogue.containsKey(catalogueKey)) {
      Catalogue catalogueRequested = loadPersistedCatalogue(catalogueKey);
      if(catalogueRequested != null) {
        catalogue.put(catalogueKey, catalogueRequested);
      }
    }

    return this.catalogue.get(catalogueKey);
  }

  /**
   * Returns null without logging when the file is absent; any read or parse error is logged and
   * also gives null.
   */
  private synchronized Catalogue loadPersistedCatalogue(String catalogueKey) {
    Catalogue catalogue = null;

    try {
      File inputFile = context.getFileStreamPath(getFileName(catalogueKey));
      if (inputFile != null && inputFile.exists()) {
        FileInputStream fis = context.openFileInput(getFileName(catalogueKey));
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String mLine;
        // Lines are joined without separators; the writer stores the JSON as a single line plus a
        // newline, so the join gives back that line.
        StringBuilder sb = new StringBuilder();
        logger.debug("EvvaRex", "loadPersistedCatalogue Leyendo");
        Gson gson = new Gson();
        try {
          mLine = br.readLine();
          while (mLine != null) {
            logger.debug("EvvaRex", "Lectura fichero: " + mLine);
            sb.append(mLine);
            mLine = br.readLine();
          }
          br.close();
          logger.debug("EvvaRex", "loadPersistedCatalogue Leido");

          catalogue = gson.fromJson(sb.toString(), Catalogue.class);
        } finally {
          br.close();
        }
      }
    } catch(Exception e) {
      String msg = "Error reading persisted catalogue: " + e.getMessage();
      logger.error("EvvaRex", "loadPersistedEvents: " + msg);
    }

    return catalogue;
  }

  public Catalogue saveCatalogue(CatalogueResponse catalogueResponse) {
    return saveCatalogue(catalogueResponse.getRequestInfo(), catalogueResponse.getBackendResponse());
  }

  /**
   * Parses the response, merges it into the cached catalogue for the key (or builds a new one) and
   * writes the result to disk. The long "v" becomes the timestamp of every entry touched, and the
   * "md" object is required. A missing "v", a missing "md", or a malformed media entry raises a
   * JSONException, which is rethrown as IllegalStateException.
   */
  public synchronized Catalogue saveCatalogue(RequestInfo requestInfo, String backendResponse) {
    try {
      String catalogueKey = getCatalogueKey(requestInfo);
      JSONObject jsonObject = new JSONObject(backendResponse);
      long timestamp = jsonObject.getLong("v");

      JSONObject jsonNewObj = jsonObject.getJSONObject("md");

      Iterator<String> keys = jsonNewObj.keys();
      String mediaName, mediaData;
      Map<String, JSONObject> medias = new HashMap<>();
      while(keys.hasNext() ){
        mediaName = keys.next();
        // Each value is read as a string and then parsed again as its own JSON object, which
        // supplies url, tags, groups, period and frequency.
        mediaData = jsonNewObj.getString(mediaName);
        logger.debug("EvvaRex", "KEY_VALUE a guardar: " + mediaName + "_" + mediaData);
        medias.put(mediaName, new JSONObject(mediaData)) ;
      }

      Map<String, JSONObject> zips = new HashMap<>();
      // The "zip" section is optional: any failure here is only logged as a warning, and zips
      // keeps whatever entries were read before the failure.
      try {
        jsonNewObj = jsonObject.getJSONObject("zip");
        keys = jsonNewObj.keys();
        while(keys.hasNext() ){
          mediaName = keys.next();
          mediaData = jsonNewObj.getString(mediaName);
          logger.debug("EvvaRex", "KEY_VALUE a guardar: " + mediaName + "_" + mediaData);
          zips.put(mediaName, new JSONObject(mediaData)) ;
        }
      } catch(Exception e) {
        logger.warn("EvvaRex", "No zip data for this catalog request");
      }

      // The map field is never null, so this branch depends on whether the key is already cached.
      // Cached entries are merged by name; entries absent from the response are left as they are.
      if(catalogue != null && catalogue.containsKey(catalogueKey)) {
        for(String responseName : zips.keySet()) {
          boolean inserted = false;
          for(ZipMedia mediaPersisted : catalogue.get(catalogueKey).getZips()) {
            // The response wins only when it is newer. For example, a stored timestamp of 5 with v
            // = 7 takes the new URL and timestamp 7, while a stored 7 or 9 is kept unchanged but
            // still counts as present.
            if (mediaPersisted.getName().equals(responseName) && mediaPersisted.getTimestamp() < timestamp) {
              mediaPersisted.setRemote(zips.get(responseName).getString("url"));
              mediaPersisted.setTimestamp(timestamp);
              inserted = true;
            } else if(mediaPersisted.getName().equals(responseName) && mediaPersisted.getTimestamp() >= timestamp) {
              inserted = true;
            }
          }

          // A zip name that no stored entry has is created with empty quality slots and handed to
          // setZip on the cached catalogue.
          if(!inserted) {
            ZipMedia zipMedia = new ZipMedia();
            zipMedia.setTimestamp(timestamp);
            zipMedia.setName(responseName);
            zipMedia.setRemote(zips.get(responseName).getString("url"));
            LocalResource localResource = new LocalResource();
            localResource.setHigh(new QualityResource());
            localResource.setMedium(new QualityResource());
            localResource.setLow(new QualityResource());

            zipMedia.setLocal(localResource);
            catalogue.get(catalogueKey).setZip(zipMedia);
          }
        }

        for(String responseName : medias.keySet()) {
          boolean inserted = false;
          for(Media mediaPersisted : catalogue.get(catalogueKey).getMedias()) {
            if (mediaPersisted.getName().equals(responseName) && mediaPersisted.getTimestamp() < timestamp) {
              // A changed URL clears all three updated flags. addUpdatedMediaByQuality then skips
              // the media until updateCatalogue marks a new download.
              if(!mediaPersisted.getRemote().equals(medias.get(responseName).getString("url"))) {
                mediaPersisted.getLocal().getHigh().setUpdated(false);
                mediaPersisted.getLocal().getMedium().setUpdated(false);
                mediaPersisted.getLocal().getLow().setUpdated(false);
              }
              mediaPersisted.setRemote(medias.get(responseName).getString("url"));
              mediaPersisted.setTimestamp(timestamp);
              mediaPersisted.setTags(medias.get(responseName).getString("tags"));
              mediaPersisted.setGroups(medias.get(responseName).getString("groups"));
              mediaPersisted.setPeriod(medias.get(responseName).getInt("period"));
              mediaPersisted.setFrequency(medias.get(responseName).getInt("frequency"));
              // Setting inserted stops this name from also being created as a new entry below.
              inserted = true;
            } else if(mediaPersisted.getName().equals(responseName) && mediaPersisted.getTimestamp() >= timestamp) {
              // Ya está persistido.
              inserted = true;
            }
          }

          if(!inserted) {
            Media media = new Media();
            media.setTimestamp(timestamp);
            media.setName(responseName);
            media.setRemote(medias.get(responseName).getString("url"));
            media.setTags(medias.get(responseName).getString("tags"));
            media.setGroups(medias.get(responseName).getString("groups"));
            media.setPeriod(medias.get(responseName).getInt("period"));
            media.setFrequency(medias.get(responseName).getInt("frequency"));
            // New media start with zero requests and a last period of 0, so the first time
            // getTagMediaPath picks one it always opens a new counting window.
            media.setRequestedTimes(0);
            media.setLastRequestedPeriod(0L);

            // Every media gets all three quality slots, because later code calls getHigh(),
            // getMedium() and getLow() on it without null checks.
            LocalResource localResource = new LocalResource();
            localResource.setHigh(new QualityResource());
            localResource.setMedium(new QualityResource());
            localResource.setLow(new QualityResource());

            media.setLocal(localResource);
            catalogue.get(catalogueKey).setMedia(media);
          }
        }
      } else {
        // This local shadows the map field; the map is reached through this.catalogue when the new
        // catalogue is stored below.
        Catalogue catalogue = new Catalogue();
        for(String responseName : zips.keySet()) {
          ZipMedia zipMedia = new ZipMedia();
          zipMedia.setTimestamp(timestamp);
          zipMedia.setName(responseName);
          zipMedia.setRemote(zips.get(responseName).getString("url"));
          LocalResource localResource = new LocalResource();
          localResource.setHigh(new QualityResource());
          localResource.setMedium(new QualityResource());
          localResource.setLow(new QualityResource());

          zipMedia.setLocal(localResource);
          catalogue.setZip(zipMedia);
        }

        for(String responseName : medias.keySet()) {
          Media media = new Media();
          media.setTimestamp(timestamp);
          media.setName(responseName);
          media.setRemote(medias.get(responseName).getString("url"));
          media.setTags(medias.get(responseName).getString("tags"));
          media.setGroups(medias.get(responseName).getString("groups"));
          media.setPeriod(medias.get(responseName).getInt("period"));
          media.setFrequency(medias.get(responseName).getInt("frequency"));
          media.setRequestedTimes(0);
          media.setLastRequestedPeriod(0L);

          LocalResource localResource = new LocalResource();
          localResource.setHigh(new QualityResource());
          localResource.setMedium(new QualityResource());
          localResource.setLow(new QualityResource());

          media.setLocal(localResource);
          catalogue.setMedia(media);
        }
        this.catalogue.put(catalogueKey, catalogue);
      }

      // Both branches end here: the catalogue-level timestamp takes v, and lastRequest records the
      // wall-clock time of this save.
      this.catalogue.get(catalogueKey).setTimestamp(timestamp);
      this.catalogue.get(catalogueKey).setLastRequest(System.currentTimeMillis());

      // If the write fails, the IOException is rethrown from saveCatalogueFile as
      // IllegalStateException, and the merged data stays only in memory.
      saveCatalogueFile(catalogueKey);

      return this.catalogue.get(catalogueKey);
    } catch (JSONException e) {
      String msg = "Error parsing json: " + e.getMessage();
      throw new IllegalStateException(msg, e);

    }
  }

  /**
   * Replaces the cached entry and rewrites its file only when the catalogue is non-null and the
   * key is already cached; otherwise it returns null and writes nothing. SaveCatalogueTask calls
   * this from a background thread, and synchronized keeps it in step with the other writers.
   */
  public synchronized Catalogue saveCatalogueModified(Catalogue catalogue, String catalogueKey) {

    if(catalogue == null || !this.catalogue.containsKey(catalogueKey)) {
      return null;
    }

    this.catalogue.put(catalogueKey, catalogue);
    saveCatalogueFile(catalogueKey);
    return this.catalogue.get(catalogueKey);
  }

  /**
   * Deletes any old file, then writes the cached entry as one JSON line with MODE_PRIVATE. With no
   * cached entry Gson writes the text null, which later loads back as a null catalogue.
   */
  private void saveCatalogueFile(String catalogueKey) {
    String catalogueFile = getFileName(catalogueKey);

    try {
      File inputFile = context.getFileStreamPath(catalogueFile);
      if (inputFile != null && inputFile.exists()) {
        inputFile.delete();
      }

      FileOutputStream fos = context.openFileOutput(catalogueFile, Context.MODE_PRIVATE);

      Gson gson = new Gson();
      String catalogueJson = gson.toJson(this.catalogue.get(catalogueKey));

      logger.debug("EvvaRex", "CATALOGO: " + catalogueJson);

      try {
        fos.write((catalogueJson + "\n").getBytes());
        logger.debug("EvvaRex", "saveEvent Catalogo guardado en fichero");
      } finally {
        fos.close();
      }
    } catch (IOException ex) {
      String msg = "Error writting catalogue: " + ex.getMessage();
      throw new IllegalStateException(msg, ex);
    }
  }

  /**
   * For each cached media whose name is a key in mediasDownloaded, stores the mapped value as the
   * local path of the requested quality and marks that slot updated. Names that match no media are
   * ignored. The file is rewritten even when nothing changed, and the result is the cached
   * catalogue or null.
   */
  public synchronized Catalogue updateCatalogue(Map<String, String> mediasDownloaded, RequestInfo requestInfo) {
    logger.debug("EvvaRex", "UpdateCatalogue Actualizamos catalogo");
    String catalogueKey = getCatalogueKey(requestInfo);
    // A catalogue kept only on disk is loaded first, so its file is not rewritten without it.
    getCatalogue(requestInfo);

    if(catalogue != null && catalogue.containsKey(catalogueKey) && catalogue.get(catalogueKey).getMedias().size() > 0) {
      for(Media media : catalogue.get(catalogueKey).getMedias()) {
        for(Map.Entry<String, String> mediaDownloaded : mediasDownloaded.entrySet()) {
          if(media.getName().equals(mediaDownloaded.getKey())) {
            switch (requestInfo.getQuality()) {
              case HIGH:
                media.getLocal().getHigh().setLocal(mediaDownloaded.getValue());
                media.getLocal().getHigh().setUpdated(true);
                break;
              case MEDIUM:
                media.getLocal().getMedium().setLocal(mediaDownloaded.getValue());
                media.getLocal().getMedium().setUpdated(true);
                break;
              case LOW:
                media.getLocal().getLow().setLocal(mediaDownloaded.getValue());
                media.getLocal().getLow().setUpdated(true);
                break;
              default:
            }
          }
        }
      }
    }

    saveCatalogueFile(catalogueKey);

    return catalogue.get(catalogueKey);

  }

  /**
   * Works like updateCatalogue for zips, but only sets the updated flag of the requested quality
   * for the named zip; no local path is stored.
   */
  public synchronized Catalogue updateZipCatalogue(String zipName, RequestInfo requestInfo) {
    logger.debug("EvvaRex", "UpdateCatalogue Actualizamos catalogo");
    String catalogueKey = getCatalogueKey(requestInfo);
    // A catalogue kept only on disk is loaded first, so its file is not rewritten without it.
    getCatalogue(requestInfo);

    // Skipping an empty zip list avoids the loop, but the file is still rewritten below.
    if(catalogue != null && catalogue.containsKey(catalogueKey) && catalogue.get(catalogueKey).getZips().size() > 0) {
      for(ZipMedia media : catalogue.get(catalogueKey).getZips()) {
        if(media.getName().equals(zipName)) {
          switch (requestInfo.getQuality()) {
            case HIGH:
              media.getLocal().getHigh().setUpdated(true);
              break;
            case MEDIUM:
              media.getLocal().getMedium().setUpdated(true);
              break;
            case LOW:
              media.getLocal().getLow().setUpdated(true);
              break;
            default:
          }
        }
      }
    }

    saveCatalogueFile(catalogueKey);

    return catalogue.get(catalogueKey);

  }

  /**
   * Returns the local path for the named media at the requested quality or a lower one, or null.
   * The two branches differ only in that the first loads an uncached key from disk before
   * searching. Null is returned when no catalogue or no matching name exists, and also when no
   * file exists at any tried quality.
   */
  public String getMediaPath(RequestInfo requestInfo, String mediaName) {
    String catalogueKey = getCatalogueKey(requestInfo);

    logger.debug("EvvaRex", "GetMediaPath Devolvemos los path solicitados para " + mediaName);
    if(catalogue != null) {
      if(!catalogue.containsKey(catalogueKey)) {
        Catalogue catalogueRequested = loadPersistedCatalogue(catalogueKey);
        if(catalogueRequested != null) {
          catalogue.put(catalogueKey, catalogueRequested);
        }
        if(catalogue.containsKey(catalogueKey) && catalogue.get(catalogueKey).getMedias().size() > 0) {
          for(Media media : catalogue.get(catalogueKey).getMedias()) {
            logger.debug("EvvaRex", "GetMediaPath Media: " + media.getName());
            if(media.getName().equals(mediaName)) {
              // Fall through to lower qualities when the requested file is missing
              switch (requestInfo.getQuality()) {
                case HIGH:
                  File fileHigh = new File(media.getLocal().getHigh().getLocal());
                  if(fileHigh.exists()) {
                    return media.getLocal().getHigh().getLocal();
                  } else {
                    media.getLocal().getHigh().setUpdated(false);
                  }
                case MEDIUM:
                  File fileMedium = new File(media.getLocal().getMedium().getLocal());
                  if(fileMedium.exists()) {
                    return media.getLocal().getMedium().getLocal();
                  } else {
                    media.getLocal().getMedium().setUpdated(false);
                  }
                case LOW:
                  File fileLow = new File(media.getLocal().getLow().getLocal());
                  if(fileLow.exists()) {
                    return media.getLocal().getLow().getLocal();
                  } else {
                    media.getLocal().getLow().setUpdated(false);
                  }
                  break;
                default:
              }
              // Missing files have had their updated flags cleared above; the catalogue is saved
              // in the background so the flags reach disk without blocking the caller.
              new SaveCatalogueTask().execute(new CatalogueAsync(catalogue.get(catalogueKey), catalogueKey));
              return null;
            }
          }
        }
      } else {
        // The key is already cached here, so the lookup goes straight to the in-memory catalogue.
        if(catalogue.containsKey(catalogueKey) && catalogue.get(catalogueKey).getMedias().size() > 0) {
          for(Media media : catalogue.get(catalogueKey).getMedias()) {
            logger.debug("EvvaRex", "GetMediaPath Media: " + media.getName());
            if(media.getName().equals(mediaName)) {
              switch (requestInfo.getQuality()) {
                case HIGH:
                  File fileHigh = new File(media.getLocal().getHigh().getLocal());
                  if(fileHigh.exists()) {
                    return media.getLocal().getHigh().getLocal();
                  } else {
                    media.getLocal().getHigh().setUpdated(false);
                  }
                case MEDIUM:
                  File fileMedium = new File(media.getLocal().getMedium().getLocal());
                  if(fileMedium.exists()) {
                    return media.getLocal().getMedium().getLocal();
                  } else {
                    media.getLocal().getMedium().setUpdated(false);
                  }
                case LOW:
                  File fileLow = new File(media.getLocal().getLow().getLocal());
                  if(fileLow.exists()) {
                    return media.getLocal().getLow().getLocal();
                  } else {
                    media.getLocal().getLow().setUpdated(false);
                  }
                  break;
                default:
              }
              new SaveCatalogueTask().execute(new CatalogueAsync(catalogue.get(catalogueKey), catalogueKey));
              return null;
            }
          }
        }
      }
    }


    return null;
  }

  /**
   * Picks one media at random from those that pass the group, frequency, updated-flag and tag
   * filters, and updates its request counters. It returns a one-entry map from name to local path,
   * an empty map when the winner's file is missing, or null when there is no catalogue, no media
   * or no candidate. The four-field key equals the one from getCatalogueKey(requestInfo).
   */
  public Map<String, String> getTagMediaPath(RequestInfo requestInfo, Map<String, Integer> mandatory, Map<String, Integer> optional, String[] blacklist, String[] groups, boolean ranking) {
    String catalogueKey = getCatalogueKey(requestInfo.getAppId(), requestInfo.getAppVersion(), requestInfo.getChannel(), requestInfo.getLanguage());

    if(catalogue != null) {
      if (!catalogue.containsKey(catalogueKey)) {
        Catalogue catalogueRequested = loadPersistedCatalogue(catalogueKey);
        if (catalogueRequested != null) {
          catalogue.put(catalogueKey, catalogueRequested);
        }
      }

      if(catalogue.containsKey(catalogueKey) && catalogue.get(catalogueKey).getMedias().size() > 0) {
        Catalogue persistedCatalogue = catalogue.get(catalogueKey);

        List<Media> groupFilteredMedias = filterUpdatedMediaByGroups(persistedCatalogue.getMedias(), groups, requestInfo.getQuality());

        List<Media> tagsFilteredMedias = filterMediaByTags(groupFilteredMedias, mandatory, optional, blacklist, ranking);

        if(tagsFilteredMedias.size() > 0) {
          Random random = new Random();

          // The list holds repeated entries when ranking weights apply, so a list [A, A, A, B]
          // gives A three chances in four.
          int mediawinnerIndex = random.nextInt(tagsFilteredMedias.size());
          Media winnerMedia = tagsFilteredMedias.get(mediawinnerIndex);

          for(Media media : persistedCatalogue.getMedias()) {
            if(media.getName().equals(winnerMedia.getName())) {

              // The request counters change only when the winner's file exists; a missing file
              // instead clears the updated flag, which keeps that media out of later draws.
              boolean isUpdated = true;
              switch (requestInfo.getQuality()) {
                case HIGH:
                  File fileHigh = new File(winnerMedia.getLocal().getHigh().getLocal());
                  if(!fileHigh.exists()) {
                    media.getLocal().getHigh().setUpdated(false);
                    isUpdated = false;
                  }
                  break;
                case MEDIUM:
                  File fileMedium = new File(winnerMedia.getLocal().getMedium().getLocal());
                  if(!fileMedium.exists()) {
                    media.getLocal().getMedium().setUpdated(false);
                    isUpdated = false;
                  }
                  break;
                case LOW:
                  File fileLow = new File(winnerMedia.getLocal().getLow().getLocal());
                  if(!fileLow.exists()) {
                    media.getLocal().getLow().setUpdated(false);
                    isUpdated = false;
                  }
                  break;
                default:
              }

              if(isUpdated) {

                // period is in minutes and converted to seconds. With period 30 (1800 s) and a
                // last window start of 1000, a call at 2900 starts a new window (1900 > 1800) with
                // a count of 1, while a call at 2500 adds one to the count.
                long actualTimeSeconds = (System.currentTimeMillis() / 1000);
                long lastRequestedPeriod = media.getLastRequestedPeriod();
                long periodSeconds = media.getPeriod() * 60;

                if((actualTimeSeconds - lastRequestedPeriod) > periodSeconds) {
                  media.setLastRequestedPeriod(System.currentTimeMillis() / 1000);
                  media.setRequestedTimes(1);
                } else {
                  media.setRequestedTimes(media.getRequestedTimes() + 1);
                }
              }

              break;
            }
          }

          // The catalogue is saved in the background after every draw, whether or not any flag or
          // counter changed.
          new SaveCatalogueTask().execute(new CatalogueAsync(persistedCatalogue, catalogueKey));

          logger.debug("EvvaRex", "GetMediaPath Media: " + winnerMedia.getName());
          Map<String, String> map = new HashMap<>();
          // The file existence is checked again, so a winner whose file is missing gives an empty
          // map rather than null.
          switch (requestInfo.getQuality()) {
            case HIGH:
              File fileHigh = new File(winnerMedia.getLocal().getHigh().getLocal());
              if(fileHigh.exists()) {
                map.put(winnerMedia.getName(), winnerMedia.getLocal().getHigh().getLocal());
              }
              break;
            case MEDIUM:
              File fileMedium = new File(winnerMedia.getLocal().getMedium().getLocal());
              if(fileMedium.exists()) {
                map.put(winnerMedia.getName(), winnerMedia.getLocal().getMedium().getLocal());
              }
              break;
            case LOW:
              File fileLow = new File(winnerMedia.getLocal().getLow().getLocal());
              if(fileLow.exists()) {
                map.put(winnerMedia.getName(), winnerMedia.getLocal().getLow().getLocal());
              }
              break;
            default:
          }

          return map;
        }
      }
    }
    return null;
  }

  /**
   * A null or empty groups array lets every media pass the group test. Media must also pass
   * MediaUtil.isValidFrequency and have the requested quality marked updated.
   */
  private List<Media> filterUpdatedMediaByGroups(List<Media> medias, String[] groups, Quality quality) {
    List<Media> filteredMedias = new ArrayList<>();
    for(Media media : medias) {

      if(groups == null || groups.length == 0 || MediaUtil.valueIsContained(groups, media.getGroups(), logger)) {
        if(MediaUtil.isValidFrequency(media)) {
          addUpdatedMediaByQuality(quality, filteredMedias, media);
        }
      }
    }
    return filteredMedias;
  }

  /**
   * Adds the media only when the slot for the given quality is marked updated; any other quality
   * value adds nothing.
   */
  private void addUpdatedMediaByQuality(Quality quality, List<Media> filteredMedias, Media media) {
    switch (quality) {
      case HIGH:
        if(media.getLocal().getHigh().isUpdated())
          filteredMedias.add(media);
        break;
      case MEDIUM:
        if(media.getLocal().getMedium().isUpdated())
          filteredMedias.add(media);
        break;
      case LOW:
        if(media.getLocal().getLow().isUpdated())
          filteredMedias.add(media);
        break;
      default:
    }
  }

  /**
   * Removes blacklisted media first, then keeps each media that contains a mandatory tag, or every
   * media when no mandatory map is given. Without ranking each survivor appears once. With
   * ranking, the optional weights add copies in the same way as the mandatory ones. For example,
   * mandatory {sport: 3} and optional {news: 150} give a media with both tags 3 + 100 = 103
   * copies.
   */
  private List<Media> filterMediaByTags(List<Media> groupFilteredMedias, Map<String, Integer> mandatory, Map<String, Integer> optional, String[] blacklist, boolean ranking) {

    List<Media> filteredTagMedias = new ArrayList<>();

    List<Media> notBlacklistedMedias = new ArrayList<>();
    for(Media media : groupFilteredMedias) {
      if(!MediaUtil.valueIsContained(blacklist, media.getTags(), logger)) {
        notBlacklistedMedias.add(media);
      }
    }

    for(Media media : notBlacklistedMedias) {
      List<String> containedMandatoryValues = MediaUtil.getContainedValue(mandatory, media.getTags(), true, logger);
      if(containedMandatoryValues != null && containedMandatoryValues.size() > 0 || mandatory == null || mandatory.size() == 0) {

        if(ranking) {
          // Each matching tag weight (capped at 100) adds that many entries to the draw
          if(containedMandatoryValues != null && containedMandatoryValues.size() > 0) {
            for(String containedValue : containedMandatoryValues) {
              int totalValues = mandatory.get(containedValue) <= 100 ? mandatory.get(containedValue) : 100;

              for(int i = 0; i < totalValues; i++) {
                filteredTagMedias.add(media);
              }
            }
          }

          boolean optionalAdded = false;
          List<String> containedOptionalValues = MediaUtil.getContainedValue(optional, media.getTags(), false, logger);
          if(containedOptionalValues != null && containedOptionalValues.size() > 0) {
            for(String containedValue : containedOptionalValues) {
              int totalValues = optional.get(containedValue) <= 100 ? optional.get(containedValue) : 100;

              for(int i = 0; i < totalValues; i++) {
                filteredTagMedias.add(media);
                optionalAdded = true;
              }
            }
          }

          // With no mandatory tags and no optional match, the media still gets a single copy, so
          // it stays in the draw.
          if((mandatory == null || mandatory.size() == 0) && !optionalAdded) {
            filteredTagMedias.add(media);
          }
        } else {
          filteredTagMedias.add(media);
        }
      }
    }

    return filteredTagMedias;
  }

  /**
   * Each key maps to a file named key + ".dat" in the app's private files directory.
   */
  public String getFileName(String catalogueKey) {
    return catalogueKey + ".dat";
  }

  /**
   * Joins the four fields with no separator; for example "app", "2", "web" and "en" give
   * "app2weben", which is stored in "app2weben.dat".
   */
  public String getCatalogueKey(RequestInfo requestInfo) {
    return requestInfo.getAppId() + requestInfo.getAppVersion() + requestInfo.getChannel() + requestInfo.getLanguage();
  }

  public String getCatalogueKey(String appId, String appVersion, String channel, String language) {
    return appId + appVersion + channel + language;
  }

  /**
   * Writes catalogues on a background thread. Being an inner class, it calls the outer manager's
   * synchronized saveCatalogueModified for each CatalogueAsync passed to execute.
   */
  protected class SaveCatalogueTask extends AsyncTask<CatalogueAsync, Void, Void> {

    @Override
    protected Void doInBackground(CatalogueAsync... catalogueAsyncs) {
      for(CatalogueAsync catalogueAsync : catalogueAsyncs) {
        saveCatalogueModified(catalogueAsync.getPersistedCatalogue(), catalogueAsync.getCatalogueKey());
      }

      return null;
    }
  }
}
