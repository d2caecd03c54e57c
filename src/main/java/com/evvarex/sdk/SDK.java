package com.evvarex.sdk;

import android.content.Context;
import android.content.IntentFilter;

import com.evvarex.sdk.connection.CatalogueRequester;
import com.evvarex.sdk.connection.ConnectivityChangeReceiver;
import com.evvarex.sdk.connection.DownloaderRequester;
import com.evvarex.sdk.media.CatalogueManager;
import com.evvarex.sdk.media.CleanCondition;
import com.evvarex.sdk.media.Environment;
import com.evvarex.sdk.media.LoadCondition;
import com.evvarex.sdk.media.RequestInfo;
import com.evvarex.sdk.media.Response;
import com.evvarex.sdk.media.Status;
import com.evvarex.sdk.media.entities.CatalogueRequest;
import com.evvarex.sdk.stats.EventDispatcher;
import com.evvarex.sdk.stats.events.Activation;
import com.evvarex.sdk.stats.events.Install;
import com.evvarex.sdk.stats.events.Session;
import com.evvarex.sdk.stats.utils.DeviceUtils;
import com.evvarex.sdk.stats.utils.PersistedEventTimer;
import com.evvarex.sdk.utils.CleanManager;
import com.evvarex.sdk.utils.Config;
import com.evvarex.sdk.utils.FilesConfig;
import com.evvarex.sdk.utils.Logger;
import com.evvarex.sdk.utils.MediaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.apache.commons.io.FileUtils;

public class SDK {

	/**
	 * SDK Singleton reference.
	 */
	private static SDK instance = null;
	
	/**
	 * Separators for the flattened string results. Values are joined with no escaping.
	 */
	private static String SEPARATOR = "|";
	private static String VALUEKEYSEPARATOR = ":";
	/**
	 * SDK application context, in order to the SDK initialization.
	 */
	private Context context;
	/**
	 * Logger register component.
	 */
	private Logger logger;

	/**
	 * Timer for other sdk services.
	 */
	private Timer timer;
	
	/**
	 * Connectivity receiver registered by the last initialization.
	 */
	private ConnectivityChangeReceiver receiver;
	
	/**
	 * Timer for send persisted events services.
	 */
	private PersistedEventTimer persistedEventTimer;

	/**
	 * @return the instance
	 */
	public static SDK getInstance() {
		// The instance is created lazily with no lock. Its context stays null until
		// InitWithContext has run.
		if (instance == null) {
			instance = new SDK();
		}
		return instance;
	}

	/**
	 * The initialization method for the sdk
	 * @param context
	 * 			  The sdk application context.
	 * @param environment 
	 *            SDK environment
	 */
	public void InitWithContext(Context context, Environment environment) {
		// A second call replaces the receiver and the timer of the first.
		if (this.receiver != null)
			this.context.unregisterReceiver(this.receiver);
		if (this.timer != null)
			this.timer.cancel();
		// The context must be set before setEnvironment, which reads and writes files through it.
		this.context = context;
		setEnvironment(environment);
		
		DeviceUtils.init(context);
		// The logger is only set here. Before initialization, load and hasErrors reach
		// logger.debug with a null logger, and the caught exception makes load answer FAIL and
		// hasErrors answer false.
		this.logger = Logger.getInstance(this.context);
		
		// Add the receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.receiver = new ConnectivityChangeReceiver();
		this.context.registerReceiver(this.receiver, filter);
		
		// Configure the main timer for services for the sdk.
		this.timer = new Timer();
		
		// Send persisted events on the common timer every 30 seconds, starting immediately.
		this.persistedEventTimer = new PersistedEventTimer(this.context);
		// Timer.schedule with a period runs with a fixed delay, so a slow send pushes later runs
		// back instead of bunching them up. The Timer thread is not a daemon.
		this.timer.schedule(this.persistedEventTimer, 0L, 30000L);
	
		
	}

	/**
	 * Method to create the environment file with the environment name. If the
	 * file already exists then it check if the value (content) should be
	 * overwritten.
	 * 
	 * @param environment
	 */
	private void setEnvironment(Environment environment) {

		try {
			File environmentFile = context
					.getFileStreamPath(Config.ENVIRONMENT_FILE);

			// Delete the environment file and content folder if configured
			// environment is different than file environment
			if (environmentFile != null && environmentFile.exists()) {
				Environment envSaved = FilesConfig.getEnvironmentFromFile(
						context, Config.ENVIRONMENT_FILE);
				// Environment constants are compared by identity. Any mismatch with the stored
				// value, including a file that reads back as a different constant, triggers the
				// full wipe below.
				if (envSaved != environment) {
					String filesDir = context.getFilesDir().getAbsolutePath();
					File dir = new File(filesDir);
					// Deleting the whole files directory also removes the environment file and
					// anything else the app keeps there, so switching environments wipes all
					// previously stored content. The environment file is written only after this,
					// so the new value is not wiped with it.
					FileUtils.deleteDirectory(dir);
				}
				// The file is removed even when the environment matches, and it is always
				// rewritten just below with the current constant name.
				environmentFile.delete();
			}

			FileOutputStream out = context.openFileOutput(
					Config.ENVIRONMENT_FILE, Context.MODE_PRIVATE);
			out.write(environment.name().getBytes());
			out.close();
		} catch (IOException e) {
			// Failing to write the environment file aborts initialization with an unchecked
			// exception. This is the only path in this class that lets an error reach the caller.
			throw new IllegalStateException("Error writting environment file: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Disable default constructor to force the usage of getInstance,
	 * to grant the user the access to the instance object of SDK
	 */
	private SDK() {
	}

	/**
	 * Method to send activation event in a non-blocking way. The method will be
	 * send the event to the central stats server. If there are no connectivity
	 * to the central server then it will persist the event and will send it in
	 * fixed delay timer.
	 * 
	 * @param activation
	 *            The values for activation event.
	 */
	public void sendActivation(Activation activation) {
		// Every exception is swallowed, including the one thrown when the SDK has not been
		// initialized. The caller never learns whether the event was sent or stored.
		try {
			EventDispatcher.instance(context).send(
					new com.evvarex.sdk.stats.entities.Activation(activation));
		} catch (Exception e) {
		}
	}

	/**
	 * Method to send install event in a non-blocking way. The method will be
	 * send the event to the central stats server. If there are no connectivity
	 * to the central server then it will persist the event and will send it in
	 * fixed delay timer.
	 * 
	 * @param install
	 *            The values for install event.
	 */
	public void sendInstall(Install install) {
		try {
			EventDispatcher.instance(context).send(
					new com.evvarex.sdk.stats.entities.Install(install));
		} catch (Exception e) {
		}
	}

	/**
	 * Method to send session event in a non-blocking way. The method will be
	 * send the event to the central stats server. If there are no connectivity
	 * to the central server then it will persist the event and will send it in
	 * fixed delay timer.
	 * 
	 * @param session
	 *            The values for session event.
	 */
	public void sendSession(Session session) {
		try {
			EventDispatcher.instance(context).send(
					new com.evvarex.sdk.stats.entities.Session(session));
		} catch (Exception e) {
		}
	}

	/**
	 * The medias load request. It receives the next parameters:
	 * 
	 * @param requestInfo
	 *            The information of the request.
	 * @param loadCondition
	 *            The load condition for the request.
	 * @param medias
	 *            The medias to download.
	 * @return The data response.
	 */
	public Response load(RequestInfo requestInfo, LoadCondition loadCondition,
			String[] medias) {

		Response resp = null;
		String id = null;
		try {
			// Create the Request object
			CatalogueRequester requester = new CatalogueRequester(context);

			if (medias != null) {
				// Trim each media id
				String[] newMedias = new String[medias.length];
				int i = 0;
				for (String media : medias) {
					// A null element throws here, and the catch turns the whole load into a FAIL
					// response.
					newMedias[i] = media.trim();
					i++;
				}

				// If the medias are specified then it will do the adequate
				// request
				id = requester.requestCatalogue(new CatalogueRequest(
						requestInfo, loadCondition, newMedias, new String[0], false));
			} else {
				// If the medias are not specified then it will do the adequate
				// request without the media list
				id = requester.requestCatalogue(new CatalogueRequest(
						requestInfo, loadCondition, new String[0], new String[0],
						false));
			}

			logger.debug("EvvaRex", "Load Id: " + id);
			// SUCCESS only means the request call returned. The id is passed through even if it is
			// null.
			resp = new Response("OK", id, Status.SUCCESS);
		} catch (Exception e) {
			resp = new Response("FAIL", null, Status.ERROR);
		}

		return resp;
	}
	
	/**
	 * Same as load, but the trimmed ids go in the fourth slot and the flag is true. Null groups
	 * still sends a request with no ids.
	 */
	public Response loadByGroups(RequestInfo requestInfo, LoadCondition loadCondition,
			String[] groups) {

		Response resp = null;
		String id = null;
		try {
			// Create the Request object
			CatalogueRequester requester = new CatalogueRequester(context);

			if (groups != null) {
				// Trim each group id
				String[] newGroups = new String[groups.length];
				int i = 0;
				for (String group : groups) {
					newGroups[i] = group.trim();
					i++;
				}

				// If the groups are specified then it will do the adequate
				// request
				id = requester.requestCatalogue(new CatalogueRequest(
						requestInfo, loadCondition, new String[0], newGroups, true));
			} else {
				// If the groups are not specified then it will do the adequate
				// request without the group list
				id = requester.requestCatalogue(new CatalogueRequest(
						requestInfo, loadCondition, new String[0], new String[0],
						true));
			}

			logger.debug("EvvaRex", "Load Id: " + id);
			resp = new Response("OK", id, Status.SUCCESS);
		} catch (Exception e) {
			resp = new Response("FAIL", null, Status.ERROR);
		}

		return resp;
	}

	/**
	 * The pause method to pause all the current downloads with the given id.
	 * 
	 * @param loadId
	 *            The download id to pause.
	 */
	public void pause(String loadId) {

		try {
			// Create the Request object
			DownloaderRequester requester = DownloaderRequester
					.getInstance(context);

			// A null or empty id is ignored silently.
			if (loadId != null && !loadId.equals("")) {
				requester.pauseDownload(loadId);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * The resume method to resume all the current downloads with the given id.
	 * 
	 * @param loadId
	 *            The download id to resume.
	 */
	public void resume(String loadId) {
		try {
			// Create the Request object
			DownloaderRequester requester = DownloaderRequester
					.getInstance(context);

			if (loadId != null && !loadId.equals("")) {
				requester.resumeDownload(loadId);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * The cancel method to cancel all the current downloads with the given id.
	 * 
	 * @param loadId
	 *            The download id to cancel.
	 */
	public void cancel(String loadId) {

		try {
			// Create the Request object
			DownloaderRequester requester = DownloaderRequester
					.getInstance(context);

			if (loadId != null && !loadId.equals("")) {
				requester.cancelDownload(loadId);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * The is complete method to check if the download for the given id is
	 * completed or not the current downloads with the given id.
	 * 
	 * @param loadId
	 *            The download id to check.
	 * @return true if all the medias related to the id are complete, false
	 *         otherwise;
	 */
	public boolean isComplete(String loadId) {

		boolean result = false;
		try {
			if (loadId == null || loadId.equals("")) {
				// A missing id counts as complete, so a caller polling with no id stops at once.
				// Any failure counts as not complete.
				result = true;
			} else {
				// Create the Request object
				DownloaderRequester requester = DownloaderRequester
						.getInstance(context);

				result = requester.isComplete(loadId);
			}
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * The has errors method to check if the download for the given id has one
	 * error or more.
	 * 
	 * @param loadId
	 *            The download id to check.
	 * @return true if the download related to the id has errors, false
	 *         otherwise;
	 */
	public boolean hasErrors(String loadId) {

		boolean result = false;
		try {
			// A null or empty id, or any failure, reports no errors.
			if (loadId != null && !loadId.equals("")) {

				// Create the Request object
				DownloaderRequester requester = DownloaderRequester
						.getInstance(context);

				result = requester.hasErrors(loadId);
				logger.debug("EvvaRex", " Has errors result " + result);
			}

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * The medias path request. It receives the next parameters:
	 * 
	 * @param requestInfo
	 *            The information of the request.
	 * @param medias
	 *            The medias to get the path for.
	 * @return The map of media ids to paths.
	 */
	public Map<String, String> getPath(RequestInfo requestInfo, String[] medias) {

		Map<String, String> mediasPath = new HashMap<String, String>();
		try {
			if (medias != null && medias.length > 0) {
				for (String media : medias) {
					String path = CatalogueManager.instance(context)
							.getMediaPath(requestInfo, media);
					// If a lookup throws partway through, the entries gathered so far are still
					// returned. A duplicate media id keeps its last path.
					mediasPath.put(media, path);
					logger.debug("EvvaRex", "El path de " + media + " es "
							+ path);
				}
			}
		} catch (Exception e) {
		}
		return mediasPath;
	}

	/**
	 * The method to get the paths of the medias matching the given tags.
	 * 
	 * @param requestInfo
	 *            The request info such as the app code...
	 * @param mandatory
	 *            The mandatory tags map.
	 * @param optional
	 *            The optional tags map.
	 * @param blacklist
	 *            The black list of fileIds to prevent from load.
	 * @param groups
	 *            The groups to get the elements.
	 * @param ranking
	 *            The ranking flag passed to the catalogue lookup.
	 * @return The data response.
	 */
	public Map<String, String> getPathByTags(RequestInfo requestInfo,
			Map<String, Integer> mandatory, Map<String, Integer> optional,
			String[] blacklist, String[] groups, boolean ranking) {

		Map<String, String> tagMediaPath = null;
		try {
			tagMediaPath = CatalogueManager.instance(context).getTagMediaPath(
					requestInfo, mandatory, optional, blacklist, groups,
					ranking);
		} catch (Exception e) {
			// A failure yields an empty map, so callers cannot tell an error apart from no
			// matches.
			tagMediaPath = new HashMap<String, String>();
		}

		return tagMediaPath;
	}
	
	/**
	 * The method to get the paths of the medias matching the given tags.
	 * 
	 * @param requestInfo
	 *            The request info such as the app code...
	 * @param mandatory
	 *            The mandatory tags map.
	 * @param optional
	 *            The optional tags map.
	 * @param blacklist
	 *            The black list of fileIds to prevent from load.
	 * @param groups
	 *            The groups to get the elements.
	 * @param ranking
	 *            The ranking flag passed to the catalogue lookup.
	 * @return The data response as an string of the following structure:
	 *            key1:value1|key2:value2
	 */
	public String getPathByTagsString(RequestInfo requestInfo,
			Map<String, Integer> mandatory, Map<String, Integer> optional,
			String[] blacklist, String[] groups, boolean ranking) {

		String result = "";
		try {
			Map<String, String> map = getPathByTags(requestInfo, mandatory,
					optional, blacklist, groups, ranking);
			// For example, {a=/x, b=/y} becomes "a:/x|b:/y". Entries come out in HashMap order,
			// which is not stable. Keys or paths that contain ':' or '|' are not escaped, and a
			// null path becomes the text "null".
			if(map != null && map.size() > 0) {
				Set<Map.Entry<String, String>> set = map.entrySet();
				int iter = 0;
				for(Map.Entry<String, String> entry : set) {
					iter++;
					result += entry.getKey()+VALUEKEYSEPARATOR+entry.getValue();
					// The separator is only written between entries, so the result has no trailing
					// '|'.
					if(iter < set.size()) {
						result += SEPARATOR;
					}
				}
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
	
	/**
	 * The method to get the paths of the medias matching the given tags.
	 * 
	 * @param requestInfo
	 *            The request info such as the app code...
	 * @param mandatory
	 *            The mandatory tags string, entries separated by
	 *            MediaUtil.UNIQUE_VALUE_SEPARATOR, key and number separated by
	 *            MediaUtil.UNIQUE_KEY_VALUE_SEPARATOR (number defaults to 1).
	 * @param optional
	 *            The optional tags string, with the same structure as mandatory.
	 * @param blacklist
	 *            The black list of fileIds to prevent from load.
	 * @param groups
	 *            The groups to get the elements.
	 * @param ranking
	 *            The ranking flag passed to the catalogue lookup.
	 * @return The data response.
	 */
	public Map<String, String> getPathByTags(RequestInfo requestInfo,
			String mandatory, String optional, String[] blacklist,
			String[] groups, boolean ranking) {

		Map<String, String> tagMediaPath = null;
		try {
			
			Map<String, Integer> mandatoryMap = new HashMap<String, Integer>();
			if(mandatory != null && !mandatory.equals("")) {
				// String.split treats the separator as a regular expression. Trailing empty pieces
				// are dropped, but a leading separator yields an empty key with count 1.
				String [] mandValuesSplitted = mandatory.split(MediaUtil.UNIQUE_VALUE_SEPARATOR);
				for(String mand : mandValuesSplitted) {
					String[] mandKeyValueSplitted = mand.split(MediaUtil.UNIQUE_KEY_VALUE_SEPARATOR);
					// An entry with no count, or with more than one key/value separator, gets the
					// count 1 and keeps only its first part as the key. A repeated key keeps the
					// count of its last occurrence.
					if(mandKeyValueSplitted.length == 2) {
						// A count that is not an integer throws NumberFormatException. The catch
						// then turns the whole call into an empty map rather than skipping the bad
						// entry.
						mandatoryMap.put(mandKeyValueSplitted[0], Integer.valueOf(mandKeyValueSplitted[1]));
					}
					else {
						mandatoryMap.put(mandKeyValueSplitted[0], 1);
					}
				}
			}
			
			Map<String, Integer> optionalMap = new HashMap<String, Integer>();
			if(optional != null && !optional.equals("")) {
				String [] optValuesSplitted = optional.split(MediaUtil.UNIQUE_VALUE_SEPARATOR);
				for(String opt : optValuesSplitted) {
					String[] optKeyValueSplitted = opt.split(MediaUtil.UNIQUE_KEY_VALUE_SEPARATOR);
					if(optKeyValueSplitted.length == 2) {
						optionalMap.put(optKeyValueSplitted[0], Integer.valueOf(optKeyValueSplitted[1]));
					}
					else {
						optionalMap.put(optKeyValueSplitted[0], 1);
					}
				}
			}
			
			tagMediaPath = CatalogueManager.instance(context).getTagMediaPath(
					requestInfo, mandatoryMap, optionalMap, blacklist, groups,
					ranking);
		} catch (Exception e) {
			tagMediaPath = new HashMap<String, String>();
		}

		return tagMediaPath;
	}
	
	/**
	 * The method to get the paths of the medias matching the given tags.
	 * 
	 * @param requestInfo
	 *            The request info such as the app code...
	 * @param mandatory
	 *            The mandatory tags string, entries separated by
	 *            MediaUtil.UNIQUE_VALUE_SEPARATOR, key and number separated by
	 *            MediaUtil.UNIQUE_KEY_VALUE_SEPARATOR (number defaults to 1).
	 * @param optional
	 *            The optional tags string, with the same structure as mandatory.
	 * @param blacklist
	 *            The black list of fileIds to prevent from load.
	 * @param groups
	 *            The groups to get the elements.
	 * @param ranking
	 *            The ranking flag passed to the catalogue lookup.
	 * @return The data response as an string of the following structure:
	 *            key1:value1|key2:value2
	 */
	public String getPathByTagsString(RequestInfo requestInfo,
			String mandatory, String optional, String[] blacklist,
			String[] groups, boolean ranking) {

		String result = "";
		try {
			Map<String, String> map = getPathByTags(requestInfo, mandatory,
					optional, blacklist, groups, ranking);
			if(map != null && map.size() > 0) {
				Set<Map.Entry<String, String>> set = map.entrySet();
				int iter = 0;
				for(Map.Entry<String, String> entry : set) {
					iter++;
					result += entry.getKey()+VALUEKEYSEPARATOR+entry.getValue();
					if(iter < set.size()) {
						result += SEPARATOR;
					}
				}
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * The method to get the status of the download for the given load id.
	 * 
	 * @param loadId
	 *            The id to ask for the download status.
	 * @return The map of status values, or an empty map if the status could
	 *         not be obtained.
	 */
	public Map<String, String> getDownloadStatus(String loadId) {

		// The empty map is returned only if the request throws. Whatever the requester returns,
		// including null, is passed on unchanged.
		Map<String, String> downloadStatus = new HashMap<String, String>();

		try {
			DownloaderRequester requester = DownloaderRequester
					.getInstance(context);

			downloadStatus = requester.getDownloadStatus(loadId);
		} catch (Exception e) {
		}

		return downloadStatus;
	}

	/**
	 * Flattens getDownloadStatus into the same "key:value|key:value" text form, with "" for no
	 * status or any failure.
	 */
	public String getDownloadStatusString(String loadId) {
		String result = "";
		try {
			Map<String, String> map = getDownloadStatus(loadId);
			if(map != null && map.size() > 0) {
				Set<Map.Entry<String, String>> set = map.entrySet();
				int iter = 0;
				for(Map.Entry<String, String> entry : set) {
					iter++;
					result += entry.getKey()+VALUEKEYSEPARATOR+entry.getValue();
					if(iter < set.size()) {
						result += SEPARATOR;
					}
				}
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Method to perform the clean action of the SDK stored files, for the
	 * area given by the clean condition.
	 * 
	 * @param requestInfo
	 *            The request information from the application.
	 * @param medias
	 *            null if the argument is not needed, or the medias id
	 *            required.
	 * @param condition
	 *            The area cleaning condition.
	 */
	public void clean(RequestInfo requestInfo, String[] medias,
			CleanCondition condition) {
		try {
			// A null requestInfo throws here and is swallowed, so nothing is cleaned. An empty app
			// id also cleans nothing.
			if (requestInfo.getAppId() == null || requestInfo.getAppId().equals("")) {
				return;
			}
			
			CleanManager.getInstance(context).clean(requestInfo, medias, condition);
		} catch (Exception e) {
		}
	}
}
