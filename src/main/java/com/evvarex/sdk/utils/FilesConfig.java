/*
 * Decides where downloads are stored under the app's files directory and builds regexes that find
 * them again. getFilePath and getFileName together give
 * filesDir/appId/media/channel/language/quality/timestamp/timestamp.ext. getMediaConfigurablePath
 * rebuilds that prefix as patterns that CleanManager matches against absolute paths. The static
 * getEnvironmentFromFile reads the environment name that Config uses.
 */
package com.evvarex.sdk.utils;

import android.content.Context;

import com.evvarex.sdk.media.Environment;
import com.evvarex.sdk.media.Quality;
import com.evvarex.sdk.media.entities.Download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FilesConfig {
    private static FilesConfig instance;
    private Context context;
    private Logger logger;

    public static FilesConfig getInstance(Context context) {
        if (instance == null) {
            instance = new FilesConfig(context);
        }
        return instance;
    }

    public FilesConfig(Context context) {
        this.context = context;
        this.logger = Logger.getInstance(context);
    }

    /**
     * The extension is taken from the last "." in the URL. Example: timestamp 1500 and
     * ".../intro.zip" give "/1500.zip". A URL with no "." makes substring(-1) throw.
     */
    public String getFileName(Download download) {
    	return "/" + download.getTimestamp() + download.getUrl().substring(download.getUrl().lastIndexOf("."));
    }

    public String getFilePath(Download download) {
    	return context.getFilesDir() + "/" + download.getAppId() + "/" + download.getMediaName() + "/" + download.getChannel() + "/" + download.getLanguage() + "/" + 
    			download.getQuality().name().toLowerCase()+"/"+download.getTimestamp();
    }

    /**
     * Creates the directory if it is missing, but a failure is only logged. The returned File can
     * therefore point into a directory that does not exist. fileName is appended directly, so it
     * must start with "/", as getFileName's result does.
     */
    public File getFile(String filePath, String fileName) {
        File directoryName = new File(filePath);
        if (!directoryName.exists()) {
        	logger.debug("EvvaRex", "El directorio no existe, lo creamos "+filePath);
            try {
                boolean result = directoryName.mkdirs();
                if (!result) {
                	logger.debug("EvvaRex", "Directorio "+filePath+" no creado");
                }
            } catch (SecurityException e) {
            	logger.debug("EvvaRex", "getFile Error creating directory " + directoryName + " due to " + e.getMessage());
            }
        }
        return new File(filePath + fileName);
    }

    /**
     * The trailing "/" lets CleanManager cut the app path off a file path and land on the media
     * folder.
     */
    public String getAppPath(String appId) {
    	return context.getFilesDir() + "/" + appId + "/";
    }

    public List<String> getMediaConfigurablePath(String appId, String channel, String language, Quality quality, String[] medias) {
    	List<String> result = new ArrayList<String>();
    	// Only "/" is escaped; every other part is inserted into the pattern as it is.
    	String filesDir = context.getFilesDir().getAbsolutePath().replace("/", "\\/");
    	if (language == null || language.equals("")) {
    		// A null or empty language matches any letters-only folder, while channel is used
    		// exactly as given.
    		language = "[A-Za-z]+";
    	}
    	String qualityAux = "[A-Za-z]+";
    	if (quality != null) {
    		qualityAux = quality.name().toLowerCase();
    	}
    	// One pattern per named media. Example: media "intro", channel "web", language "en" and
    	// quality HIGH give ...\/app1\/intro\/web\/en\/high\/. With no medias, ".+" matches any
    	// media folder.
    	if (medias != null && medias.length != 0) {
        	for (String media: medias) {
        		String regex = filesDir+"\\/"+appId+"\\/"+media+"\\/"+channel+"\\/"+language+"\\/"+qualityAux+"\\/";
        		result.add(regex);
        	}
    	} else {
    		String regex = filesDir+"\\/"+appId+"\\/"+".+"+"\\/"+channel+"\\/"+language+"\\/"+qualityAux+"\\/";
    		result.add(regex);
    	}
    	return result;
    }
    
    /**
     * All lines are joined without separators, and the result must equal a constant name exactly.
     * Any exception, including a missing file or an unknown name, yields PRODUCTION.
     */
    public static Environment getEnvironmentFromFile(Context context, String fileName)
    {
    	Environment result = Environment.PRODUCTION;
    	try
    	{
            FileInputStream fIn = context.openFileInput(fileName);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(
                    fIn));
            String content = "";
            String aDataRow = "";
            while ((aDataRow = myReader.readLine()) != null) {
                content += aDataRow;
            }
            myReader.close();
            result = Environment.valueOf(content);
        }    
        catch (Exception e)
        {
        	result = Environment.PRODUCTION;
        }
        return result; 
    }
}
