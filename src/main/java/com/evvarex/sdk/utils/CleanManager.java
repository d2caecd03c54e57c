/*
 * Deletes downloaded media files under an app's files directory and resets the matching catalogue
 * entries. clean walks every regular file under the app path with getList and matches each
 * absolute path against regexes from FilesConfig.getMediaConfigurablePath. The parent directory
 * name is read as the file's timestamp, and the first segment after the app path is read as the
 * media name. With condition OLD and a catalogue, a file is picked only when it is older than that
 * media's catalogue timestamp. With ALL, the catalogue entries for the requested quality are
 * blanked and saved first, and the picked files are deleted at the end.
 */
package com.evvarex.sdk.utils;

import android.content.Context;

import com.evvarex.sdk.media.CatalogueManager;
import com.evvarex.sdk.media.CleanCondition;
import com.evvarex.sdk.media.RequestInfo;
import com.evvarex.sdk.media.entities.Catalogue;
import com.evvarex.sdk.media.entities.Media;
import com.evvarex.sdk.media.entities.ZipMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CleanManager {
	private static CleanManager instance = null;
	private Context context;
	private Logger logger;
	
	/**
	 * Builds the singleton lazily with the first context passed in; any context given on later
	 * calls is ignored.
	 */
	public static CleanManager getInstance(Context context) {
		if (instance == null) {
			instance = new CleanManager(context);
		}
		return instance;
	}
	
	private CleanManager(Context context) {
		this.context = context;
		this.logger = Logger.getInstance(context);
	}
	
	/**
	 * A null or empty medias array means every media of the app, channel, language and quality in
	 * requestInfo. The files to delete are chosen before the catalogue is touched, but they are
	 * only deleted after it is saved.
	 */
	public void clean(RequestInfo requestInfo, String[] medias, CleanCondition condition) {
		CatalogueManager catalogueManager = CatalogueManager.instance(context);
	    FilesConfig filesConfig = FilesConfig.getInstance(this.context);
	    Catalogue catalogue = catalogueManager.getCatalogue(requestInfo);
	    List<String> configurablePaths = filesConfig.getMediaConfigurablePath(requestInfo.getAppId(), requestInfo.getChannel(), requestInfo.getLanguage(), requestInfo.getQuality(), medias);
	    long timestamp = System.currentTimeMillis();
	    String appPath = filesConfig.getAppPath(requestInfo.getAppId());
	    // Only regular files are listed, recursively; directories themselves never end up in
	    // filesToDelete.
	    List<File> files = getList(new File(appPath));
	    logger.debug("EvvaRex", "Número de ficheros en directorio " + files.size());
	    List<File> filesToDelete = new ArrayList<File>();
	    for (String configurablePath: configurablePaths) {
	    	logger.debug("EvvaRex", "El regex para buscar rutas es "+configurablePath);
	    	Pattern pattern = Pattern.compile(configurablePath);
	    	for (File file: files) {
	    		String filePath = file.getAbsolutePath();
	    		Matcher matcher = pattern.matcher(filePath);
	    		if (matcher.find()) {
	    			// Files are stored as .../quality/timestamp/timestamp.ext, so the parent
	    			// folder name is the download timestamp. A folder name that is not a number
	    			// makes Long.valueOf throw NumberFormatException, and this method does not
	    			// catch it.
	    			String fileTimestamp = file.getParentFile().getName();
	    			// appPath ends with "/", so the remainder starts at the media folder. Example:
	    			// appPath "/f/app1/" and file "/f/app1/intro/web/en/high/1500/1500.zip" give
	    			// "intro/web/en/high/1500/1500.zip", and cutting at the first "/" gives
	    			// "intro".
	    			String mediaName = filePath.substring(appPath.length());
	    			mediaName = mediaName.substring(0, mediaName.indexOf("/"));
	    			// With OLD, both the zip list and the media list are checked, so a name
	    			// present in both can add the same file twice. The exists check in the delete
	    			// loop makes the second attempt do nothing.
	    			if (condition == CleanCondition.OLD && catalogue != null) {
	    	            for (ZipMedia media : catalogue.getZips()) {
	    	            	if (media.getName().equals(mediaName) && Long.valueOf(fileTimestamp) < media.getTimestamp()) {
	    	                    filesToDelete.add(file);
	    	                    logger.debug("EvvaRex", "El fichero a borrar "+file.getName()+" coincide con el regex, su timestamp es "+fileTimestamp+" y su media name es "+mediaName);
	    	                }
	    	            }
	    	            for (Media media: catalogue.getMedias()) {
	    	            	if (media.getName().equals(mediaName) && Long.valueOf(fileTimestamp) < media.getTimestamp()) {
	    	                    filesToDelete.add(file);
	    	                    logger.debug("EvvaRex", "El fichero a borrar "+file.getName()+" coincide con el regex, su timestamp es "+fileTimestamp+" y su media name es "+mediaName);
	    	                }
	    	            }
	    	        } else if (Long.valueOf(fileTimestamp) < timestamp) {
	                    // This branch covers every case other than OLD with a catalogue, ALL
	                    // included. Every matching file stamped before the call started gets
	                    // picked, so in practice that is all matching downloads.
	                    filesToDelete.add(file);
	                    logger.debug("EvvaRex", "El fichero a borrar "+file.getName()+" coincide con el regex, su timestamp es "+fileTimestamp+" y su media name es "+mediaName);
	                }
	    		}
	    	}
	    }
	    
	    // With no medias and ALL, every zipped media is reset. requestInfo.getQuality() must be
	    // non-null here, because a switch on a null enum throws NullPointerException.
	    if ((medias == null || medias.length == 0) && condition == CleanCondition.ALL && catalogue != null && catalogue.getZips() != null) {
	    	logger.debug("EvvaRex", "No vienen medias y clean ALL, borramos todos los medias zipeados del catálogo");
	    	List<ZipMedia> zipsCatalogue = catalogue.getZips();
	    	for (ZipMedia media : zipsCatalogue) {
	            // Only the entry for the requested quality has its local path cleared and its
	            // updated flag set to false. The other qualities keep their entries.
	            switch (requestInfo.getQuality()) {
	                case HIGH:
	                	media.getLocal().getHigh().setLocal("");
	                	media.getLocal().getHigh().setUpdated(false);
	                    break;
	                case MEDIUM:
	                	media.getLocal().getMedium().setLocal("");
	                	media.getLocal().getMedium().setUpdated(false);
	                    break;
	                case LOW:
	                	media.getLocal().getLow().setLocal("");
	                	media.getLocal().getLow().setUpdated(false);
	                    break;
	            }
	            logger.debug("EvvaRex", "Borramos del catalogo el media zipeado "+media.getName());
	        }
	    	// The modified catalogue is saved under the key for this request, so the cleared
	    	// entries persist.
	    	catalogueManager.saveCatalogueModified(catalogue, catalogueManager.getCatalogueKey(requestInfo));
	    }
	    
	    // When medias are named, only those plain media entries are reset; zipped entries are left
	    // as they are in this case.
	    if (medias != null && medias.length > 0 && condition == CleanCondition.ALL && catalogue != null && catalogue.getMedias() != null) {
	    	logger.debug("EvvaRex", "Se han enviado medias y clean ALL, los borramos primero del catálogo");
	    	List<Media> mediasCatalogue = catalogue.getMedias();
	    	for (String mediaName : medias) {
	    		for (Media media: mediasCatalogue) {
	    			if (mediaName.equals(media.getName())) {
	    				switch (requestInfo.getQuality()) {
		                    case HIGH:
		                    	media.getLocal().getHigh().setLocal("");
		                    	media.getLocal().getHigh().setUpdated(false);
		                        break;
		                    case MEDIUM:
		                    	media.getLocal().getMedium().setLocal("");
		                    	media.getLocal().getMedium().setUpdated(false);
		                        break;
		                    case LOW:
		                    	media.getLocal().getLow().setLocal("");
		                    	media.getLocal().getLow().setUpdated(false);
		                        break;
		                }
	    				logger.debug("EvvaRex", "Borramos del catalogo el media "+mediaName);
	    				// Only the first catalogue entry with a matching name is reset; the search
	    				// stops there.
	    				break;
	    			}
	    		}
	    	}
	    	catalogueManager.saveCatalogueModified(catalogue, catalogueManager.getCatalogueKey(requestInfo));
	    } else if (condition == CleanCondition.ALL && catalogue != null && catalogue.getMedias() != null) {
	    	// This branch also runs when medias is null or empty. In that case the zips were
	    	// already reset above, and here every plain media is reset as well.
	    	logger.debug("EvvaRex", "No vienen medias y clean ALL, borramos todos los medias del catálogo");
	    	for (Media media: catalogue.getMedias()) {
	    		switch (requestInfo.getQuality()) {
	                case HIGH:
	                	media.getLocal().getHigh().setLocal("");
	                	media.getLocal().getHigh().setUpdated(false);
	                    break;
	                case MEDIUM:
	                	media.getLocal().getMedium().setLocal("");
	                	media.getLocal().getMedium().setUpdated(false);
	                    break;
	                case LOW:
	                	media.getLocal().getLow().setLocal("");
	                	media.getLocal().getLow().setUpdated(false);
	                    break;
	            }
	    		logger.debug("EvvaRex", "Borramos del catalogo el media "+media.getName());
	    	}
	    	catalogueManager.saveCatalogueModified(catalogue, catalogueManager.getCatalogueKey(requestInfo));
	    }
	    
	    // Deletion results are not checked, so a file that fails to delete stays on disk while its
	    // catalogue entry is already cleared.
	    for (File file: filesToDelete) {
	    	logger.debug("EvvaRex", "Borramos el fichero "+file.getName()+" con ruta "+file.getAbsolutePath());
	    	if (file.exists()) {
	    		file.delete();
	    	}
	    }
	}
	
	/**
	 * Walks the tree depth-first and collects files only. If listFiles returns null, for a path
	 * that is not a directory or cannot be read, the result for that branch is an empty list.
	 */
	private List<File> getList(File parentDir) {
	    List<File> inFiles = new ArrayList<File>();
	    File[] files = parentDir.listFiles();
	    if (files != null) {
		    if (files.length > 0) {
		        for (File file : files) {
		            if (file.isFile()) {
		                inFiles.add(file);
		            } else if (file.isDirectory()) {
		                inFiles.addAll(getList(file));
		            }
		        }
		    }
	    }
	    return inFiles;
	}
}
