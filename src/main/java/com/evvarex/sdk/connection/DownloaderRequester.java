package com.evvarex.sdk.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.evvarex.sdk.media.CatalogueManager;
import com.evvarex.sdk.media.ConnectionStatus;
import com.evvarex.sdk.media.DownloadStatus;
import com.evvarex.sdk.media.Quality;
import com.evvarex.sdk.media.RequestInfo;
import com.evvarex.sdk.media.entities.Catalogue;
import com.evvarex.sdk.media.entities.Download;
import com.evvarex.sdk.media.entities.DownloadResponse;
import com.evvarex.sdk.media.entities.Media;
import com.evvarex.sdk.utils.FilesConfig;
import com.evvarex.sdk.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Singleton download queue. Every queued item is stored under the key requestId + "_" + index, and
 * pause, resume, cancel and status all work on the part of the key before the first underscore.
 */
public class DownloaderRequester {
	
	private static DownloaderRequester instance = null;
	
	private static String TEMP_SUBFOLDER = "/tmp/";
	
	private List<String> pausedDownloads = new ArrayList<String>();
	private List<String> cancelDownloads = new ArrayList<String>();
	private List<String> pendingCancel = new ArrayList<String>();
	private List<String> pendingLoadIds = new ArrayList<String>();
	private List<String> errorDownloads = new ArrayList<String>();
	
	private boolean inProgress;
	
	private Map<String, Download> allDownloads = new LinkedHashMap<String, Download>();
	private List<String> _3gDownloads = new ArrayList<String>();
	private List<String> wifiDownloads = new ArrayList<String>();	
	
	private Map<String, Map<String,String>> downloadStatus = new HashMap<String, Map<String,String>>();
	
	private ConnectionStatus connectionStatus;
	
	private Context context;
	private Logger logger;
		
	private DownloaderRequester(Context context) {
		this.context = context;
		this.logger = Logger.getInstance(context);
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        
        // An active network that is neither wifi nor mobile leaves connectionStatus unset.
        if (activeNetworkInfo != null) {
	        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	        	connectionStatus = ConnectionStatus.WIFI;
	        }
	        else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	        	connectionStatus =  ConnectionStatus._3G;
	        }
        }
        else {
        	connectionStatus =  ConnectionStatus.DISCONNECTED;
        }
	}
	
	/**
	 * Return an instance of DownloaderRequester class.
	 */
	public static DownloaderRequester getInstance(Context context) {
		// The first Context passed in is kept for the life of the instance; later arguments are
		// ignored.
		if (instance == null)
			instance = new DownloaderRequester(context);
		return instance;
	}

	/**
	 * Method to notify when connection change. Actions are:
	 * 	- If wifi is available the wifi and 3g downloads are resumed.
	 *  - If wifi is not available, 3g medias are processed and wifi medias are stopped. 
	 *  - If no network is available, downloads are paused.
	 * @param actualConnection Connection type.
	 */
	public synchronized void changeActualConnection(ConnectionStatus actualConnection) {
		this.connectionStatus =  actualConnection;
		
		logger.debug("EvvaRex", "changeActualConnection La conexión ha cambiado, ahora es " + actualConnection.name());
	
		// On 3g, wifi-only items are parked and 3g items released. A running transfer sees the
		// flag at its next chunk and stops.
		if (connectionStatus == ConnectionStatus._3G) {
			logger.debug("EvvaRex", "Pausamos las descargas wifi");
			for (String downloadKey : wifiDownloads)
				allDownloads.get(downloadKey).setNetworkPaused(true);
			
			for (String downloadKey : _3gDownloads)
				allDownloads.get(downloadKey).setNetworkPaused(false);
			
			if (!inProgress)
				new DownloaderRequestTask().execute();
		}
		else if (actualConnection == ConnectionStatus.WIFI) {
			logger.debug("EvvaRex", "Arrancamos las descargas wifi");
			
			for (String downloadKey : wifiDownloads)
				allDownloads.get(downloadKey).setNetworkPaused(false);
			
			for (String downloadKey : _3gDownloads)
				allDownloads.get(downloadKey).setNetworkPaused(false);
			
			
			if (!inProgress)
				new DownloaderRequestTask().execute();
		}
		else {
			logger.debug("EvvaRex", "Pausamos todas las descargas");
			for (String downloadKey : wifiDownloads)
				allDownloads.get(downloadKey).setNetworkPaused(true);
			
			for (String downloadKey : _3gDownloads)
				allDownloads.get(downloadKey).setNetworkPaused(true);
		}
	}
	
	/**
	 * Method to process downloads. Actions are:
	 * 	- Queueing all downloads and classify into different lists. 
	 *  - Start downloads.
	 * @param downloads List of downloads which need to be processed.
	 * @param downloadKey Download identifier   
	 */
	public synchronized String processDownloads(List<Download> downloads, String downloadKey) {
		
		// A cancel that arrived before this request was queued drops the whole request and
		// consumes the marker.
		if (!pendingCancel.contains(downloadKey)) {
			
			// Queued while offline, the items are parked as network-paused until
			// changeActualConnection releases them.
			if (connectionStatus == ConnectionStatus.DISCONNECTED)
			{
				for (Download download : downloads) {
					download.setNetworkPaused(true);
				}
			}
			
			List<Download> orderedDownloads = orderDownloads(downloads);

			queueDownloads(orderedDownloads, downloadKey);

			logger.debug("EvvaRex", "PROCESS allDown size " + allDownloads.size());
			logger.debug("EvvaRex", "PROCESS 3gDown size " + _3gDownloads.size());
			logger.debug("EvvaRex", "PROCESS wifiDown size " + wifiDownloads.size());

			if (!inProgress && connectionStatus != ConnectionStatus.DISCONNECTED) {
				new DownloaderRequestTask().execute();
			}
		}
		else
			pendingCancel.remove(downloadKey);
		
		return downloadKey;
	}

	/**
	 * Order downloads moving zip medias at the first place.
	 * 
	 * @param downloads Download list.
	 */
	private List<Download> orderDownloads(final List<Download> downloads) {

		final List<Download> downloadsOrdered = new ArrayList<Download>();
		List<Download> noZippedDownloads = new ArrayList<Download>();

		for (Download download : downloads) {
			if (download.isZip())
				downloadsOrdered.add(download);
			else
				noZippedDownloads.add(download);
		}

		downloadsOrdered.addAll(noZippedDownloads);

		return downloadsOrdered;
	}

	/**
	 * Queue medias which will downloads. Are queued into three different
	 * lists:
	 * 
	 * <p>
	 * - All downloads which contains all the request information medias and its
	 * status.
	 * <p>
	 * - 3gDownloads which contains only the list of medias download through 3g
	 * network.
	 * <p>
	 * - wifiDownloads which contains only the list of medias download through
	 * wifi network.
	 * 
	 * @param downloads
	 *            Download list.
	 * @param requestId
	 *            Request id.
	 */
	private synchronized void queueDownloads(List<Download> downloads, String requestId) {

		Map<String, Download> allDownloadsTemp = new LinkedHashMap<String, Download>();
		List<String> _3gDownloadsTemp = new ArrayList<String>();
		List<String> wifiDownloadsTemp = new ArrayList<String>();
		
		int downloadsSize = downloads.size();
		int counter = 0;
		
		// Queue new downloads
		if (allDownloads.size() > 0) {
			// New items are interleaved with the queued ones, one after each existing entry, so a
			// new request does not wait for earlier requests to finish. Queued A_0, A_1 plus a new
			// request B with three items gives A_0, B_0, A_1, B_1, B_2.
			for (Map.Entry<String, Download> down : allDownloads.entrySet()) {
				allDownloadsTemp.put(down.getKey(), down.getValue());
				if (counter < downloadsSize) {
					allDownloadsTemp.put(requestId + "_" + counter, downloads.get(counter));
					counter++;
				}
			}
			
			// In case of before download had less medias we need to finish queueing all medias 
			if (counter < downloadsSize) {
				for(int i = counter; i < downloadsSize; i++) {
					allDownloadsTemp.put(requestId + "_" + i, downloads.get(i));
				}
			}
			
		} else {
			for (Download download : downloads) {
				allDownloadsTemp.put(requestId + "_" + counter, download);
				counter++;
			}
		}
		
		// Order 3g downloads
		counter = 0;

		if (_3gDownloads.size() > 0) {
			
			for (String downloadsKey : _3gDownloads) {
				_3gDownloadsTemp.add(downloadsKey);
				// The counter only moves past a 3g item. A non-3g item at the counter stops
				// insertion here, and the loop below adds the remaining 3g items from that index,
				// so no key is added twice.
				if (counter < downloadsSize) {
					if (downloads.get(counter).is3g()) {
						_3gDownloadsTemp.add(requestId + "_" + counter);
						counter++;
					}
				}
			}
			
			// In case of before download had less medias we need to finish queueing all medias 
			if (counter < downloadsSize) {
				for(int i = counter; i < downloadsSize; i++) {
					if (downloads.get(i).is3g())
						_3gDownloadsTemp.add(requestId + "_" + i);
				}
			}
			
		} else {
			for (int i = 0; i < downloads.size(); i++) {
				if (downloads.get(i).is3g())
					_3gDownloadsTemp.add(requestId + "_" + i);
			}
		}
		
		// Order wifi downloads
		counter = 0;

		if (wifiDownloads.size() > 0) {
			
			for (String downloadsKey : wifiDownloads) {
				wifiDownloadsTemp.add(downloadsKey);
				if (counter < downloadsSize) {
					if (!downloads.get(counter).is3g()) {
						wifiDownloadsTemp.add(requestId + "_" + counter);
						counter++;
					}
				}
			}
			
			// In case of before download had less medias we need to finish queueing all medias 
			if (counter < downloadsSize) {
				for(int i = counter; i < downloadsSize; i++) {
					if (!downloads.get(i).is3g())
						wifiDownloadsTemp.add(requestId + "_" + i);
				}
			}
		} else {
			for (int i = counter; i < downloads.size(); i++) {
				if (!downloads.get(i).is3g())
					wifiDownloadsTemp.add(requestId + "_" + i);
			}
		}

		// The new collections are built separately and swapped in at the end. A task already
		// iterating the previous map keeps walking a map this method did not change.
		allDownloads = allDownloadsTemp;
		_3gDownloads = _3gDownloadsTemp;
		wifiDownloads = wifiDownloadsTemp;

		logger.debug("EvvaRex", "Se encolan más descargas, lista actual");
		for (Map.Entry<String, Download> down : allDownloads.entrySet()) {
			logger.debug("EvvaRex", down.getKey());
		}
	}
	
	/** 
	 * Method to pause an actual download process.
	 * @param downloadKey Download identifier
	 */
	public synchronized void pauseDownload(String downloadKey) {
		
		// pausedDownloads holds request ids, not item keys. The running task checks it once per
		// chunk.
		if (!pausedDownloads.contains(downloadKey)) {
			
			logger.debug("EvvaRex", "DownloaderRequestTask Se pausa la descarga: "+ downloadKey);
			pausedDownloads.add(downloadKey);
			
		}
		
		if (allDownloads.size() > 0) {
			Iterator<String> downloadsKeys = allDownloads.keySet().iterator();
			
			while (downloadsKeys.hasNext()) {
				String key = downloadsKeys.next();
				
				String requestId = getKeyPrefix(key);
				
				if (requestId.equals(downloadKey))
					allDownloads.get(key).setPaused(true);
			}
		}
		
	}
	
	/** 
	 * Method to resume an actual pause download process.
	 * @param requestId Request identifier
	 */
	public synchronized void resumeDownload(String requestId) {
		
		if (allDownloads.size() > 0) {
			Set<String> s = allDownloads.keySet();
			Iterator<String> it = s.iterator();
			
			while (it.hasNext()) {
				String key = it.next();
				String reqId = getKeyPrefix(key);
				
				if (reqId.equals(requestId)) {
					logger.debug("EvvaRex", "DownloaderRequestTask Se quiere continuar la descarga: "+ requestId);
					allDownloads.get(key).setPaused(false);
				}
			}
		}
		
		// A new task starts only when the id had been paused and no task is running.
		if (pausedDownloads.contains(requestId)) {
			
			logger.debug("EvvaRex", "DownloaderRequestTask Se continua la descarga porque estaba pausada: "+ requestId);
			
			pausedDownloads.remove(requestId);
			
			if (!inProgress) {
				if (allDownloads.size() > 0) {
					new DownloaderRequestTask().execute();
				}
			}
		}
		
	}
	
	/** 
	 * Method to cancel an actual download process.
	 * @param requestId Request identifier
	 */
	public synchronized void cancelDownload(String requestId) {
		
		logger.debug("EvvaRex", "Cancelando " + requestId + "!");

		boolean canceled = false;
		
		if (allDownloads.size() > 0) {
			// Keys are collected and removed after the loop, because removing while walking the
			// keySet iterator would throw.
			List<String> keysToRemove = new ArrayList<String>();
			
			Set<String> s = allDownloads.keySet();
			Iterator<String> it = s.iterator();
			
			while (it.hasNext()) {
				String key = it.next();
				String reqId = getKeyPrefix(key);
				
				if (reqId.equals(requestId)) {
					canceled = true;
					logger.debug("EvvaRex", "Se quieren cancelar las descargas de: "+ requestId);
					allDownloads.get(key).setCanceled(true);
					if (!cancelDownloads.contains(key)) {
						logger.debug("EvvaRex", "Se cancela la descarga: "+ requestId);
						cancelDownloads.add(key);
						
						logger.debug("EvvaRex", "Descarga cancelada, borramos el fichero temporal sin entrar al hilo!");
						
						FilesConfig filesConfig = FilesConfig.getInstance(context);
						File myFile = filesConfig.getFile(filesConfig.getFilePath(allDownloads.get(key)), filesConfig.getFileName(allDownloads.get(key)));
			
						if (myFile.exists())
							myFile.delete();
					
						cancelDownloads.remove(key);
					}
					
					keysToRemove.add(key);
				}
			}
			
			for(String keyToRemove : keysToRemove){
				removeDownload(keyToRemove);
			}	
		}
		
		// No queued item matched, so the id is kept so that a later processDownloads for it is
		// dropped.
		if (!canceled)
			pendingCancel.add(requestId);
		
	}
	
	/** 
	 * Method to cancel an actual download process.
	 * @param downloadKey Download identifier
	 */
	private synchronized void cancelUniqueDownload(String downloadKey) {
		
		if (allDownloads.size() > 0) {
			
			List<String> keysToRemove = new ArrayList<String>();
			
			Set<String> s = allDownloads.keySet();
			Iterator<String> it = s.iterator();
			
			while (it.hasNext()) {
				String key = it.next();
				
				if (key.equals(downloadKey)) {
					logger.debug("EvvaRex", "Se quiere cancelar la única descarga: "+ downloadKey);
					allDownloads.get(key).setCanceled(true);
					if (!cancelDownloads.contains(key)) {
						logger.debug("EvvaRex", "Se cancela la descarga: "+ downloadKey);
						cancelDownloads.add(downloadKey);
						
						logger.debug("EvvaRex", "Descarga cancelada, borramos el fichero temporal sin entrar al hilo!");
						
						FilesConfig filesConfig = FilesConfig.getInstance(context);
						File myFile = filesConfig.getFile(filesConfig.getFilePath(allDownloads.get(key)), filesConfig.getFileName(allDownloads.get(key)));
			
						if (myFile.exists())
							myFile.delete();
					
						cancelDownloads.remove(downloadKey);
					}
					
					keysToRemove.add(key);
				}
			}
			
			for(String keyToRemove : keysToRemove){
				removeDownload(keyToRemove);
			}	
		}
	}
	
	/**
	 * Checks if there are no remaining downloads.
	 * 
	 * @param requestId Request identifier.
	 * @return True in case of finish all downloads.
	 */
	public synchronized boolean isComplete(String requestId) {

		// A request still marked as pending load counts as incomplete even with nothing queued.
		if (pendingLoadIds.contains(requestId))
			return false;

		if (allDownloads.size() == 0)
			return true;

		Set<String> keys = allDownloads.keySet();
		Iterator<String> iterator = keys.iterator();

		while (iterator.hasNext()) {

			String key = iterator.next();
			String reqId = getKeyPrefix(key);

			if (reqId.equals(requestId)) {
				return false;
			}
		}

		return true;
	}
	
	/** 
	 * Checks if any errors downloading medias.
	 * @param requestId Request identifier.
	 * @return True in case of error.
	 */
	public boolean hasErrors(String requestId) {
		
		return errorDownloads.contains(requestId);

	}
	
	/** 
	 * Return url with quality value correctly set.
	 * @param url Medias url.
	 * @param quality Medias quality. 
	 * @return Url with correctly quality setting.
	 */
	private String getQualityUrl(String url, Quality quality) {
		
		// Fills the "{quality}" placeholder with the lowercased constant name.
		url = url.replace("{quality}", quality.name().toLowerCase());
		return url;
	}
	
	/** 
	 * Return substring of downloadKey to get request identifier from download identifier.
	 * @param downloadKey Download identifier.
	 * @return String identifier.
	 */
	private String getKeyPrefix(String downloadKey) {
		// Keys must contain "_", or substring(0, -1) throws. For example, "abc_3" gives "abc".
		return downloadKey.substring(0, downloadKey.indexOf("_"));
	}
	
	/**
	 * Method to unzip and copy media into final location on device and update its catalogue.
	 */
	private void unzipAndCopy(Catalogue catalogue, Map<String, String> mapDownload, DownloadResponse downloadResponse) {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(downloadResponse.getFileLocation()))) {
			ZipEntry ze = null;
			byte[] buffer = new byte[1024];
			while ((ze = zin.getNextEntry()) != null) {
				String path = context.getFilesDir().getAbsolutePath() + "/" + ze.getName();
				
				if (!ze.isDirectory()) {
					
					String mediaName = getMediaName(ze.getName());
					
					long timestamp = catalogue.getTimestamp();
					
					for (Media media : catalogue.getMedias()) {
						if (media.getName().equals(mediaName)) {
							
							if (unzippedMediaIsValid(downloadResponse.getRequestInfo(), ze.getName())
									&& isInFilesDir(getFinalPath(timestamp, path))) {
								int count;

								String finalPath = getFinalPath(timestamp, path);

								File file = new File(finalPath);
								file.getParentFile().mkdirs();

								file.createNewFile();

								FileOutputStream fout = new FileOutputStream(finalPath);
								
								// ZipInputStream.read returns -1 at the end of the current entry,
								// so this copies exactly one entry. The break stops at the first
								// media whose name matches.
								try {
									while((count = zin.read(buffer)) != -1) {
										fout.write(buffer, 0, count);
									}
								} finally {
									fout.close();
								}

								mapDownload.put(mediaName, finalPath);
								
								setDownloadStatus(getKeyPrefix(downloadResponse.getDownloadKey()), media.getName(), DownloadStatus.DOWNLOADED);
								
								zin.closeEntry();
								break;
							}
						}
					}
				} 
			}
			
			zin.close();
			
			File zipFile = new File(downloadResponse.getFileLocation());
			if (zipFile.exists())
				zipFile.delete();
			
		} catch(Exception e) {
			logger.error("EvvaRex", "Error unzipping media " + e.getMessage());
			// A broken archive is an error of its request, as a failed download is.
			if (!errorDownloads.contains(getKeyPrefix(downloadResponse.getDownloadKey())))
				errorDownloads.add(getKeyPrefix(downloadResponse.getDownloadKey()));
		}	
	}
	
	private boolean unzippedMediaIsValid(RequestInfo requestInfo, String mediaUnzippedPath) {
		
		String[] mediaUnzippedFieldsPath  = mediaUnzippedPath.split("/");
		
		// An entry path needs at least six segments: segment 0 is the app id, 1 the media name, 2
		// the channel, 3 the language and 4 the quality name. All are compared case-insensitively.
		return mediaUnzippedFieldsPath.length >= 6 && 
			   (mediaUnzippedFieldsPath[0].equalsIgnoreCase(requestInfo.getAppId()) 
				&& mediaUnzippedFieldsPath[2].equalsIgnoreCase(requestInfo.getChannel()) 
				&& mediaUnzippedFieldsPath[3].equalsIgnoreCase(requestInfo.getLanguage())
				&& mediaUnzippedFieldsPath[4].equalsIgnoreCase(requestInfo.getQuality().name())); 
	}
	
	private boolean isInFilesDir(String filePath) throws IOException {
		// The trailing separator stops a sibling directory that shares the prefix from matching.
		String base = context.getFilesDir().getCanonicalPath() + File.separator;
		return new File(filePath).getCanonicalPath().startsWith(base);
	}
	
	private String getFinalPath(long timestamp, String path) {
		// The timestamp becomes the last directory. For example, "/f/a/b/c.mp4" with 42 gives
		// "/f/a/b/42/c.mp4".
		return path.substring(0, path.lastIndexOf("/")+1) + timestamp + "/" + path.substring(path.lastIndexOf("/")+1);
	}
	
	private String getMediaName(String name) {
		
		String[] mediaNameSplitted  = name.split("/");
		
		// Returns null for paths of five segments or fewer, so no media name equals it and the
		// entry is skipped.
		return mediaNameSplitted.length > 5 ? mediaNameSplitted[1] : null;
	}
	
	/** 
	 * AsyncTask class to do the downloads.
	 */
	protected class DownloaderRequestTask extends
			AsyncTask<Void, Void, DownloadResponse> {
		
		// Set on the thread that starts the task, so a second call made before the background
		// work begins sees it and starts no second task.
		@Override
		protected void onPreExecute() {
			inProgress = true;
		}
		
		@Override
		protected DownloadResponse doInBackground(Void... nothing) {
			DownloadResponse downloadResponse = null;
			
			HttpURLConnection conexion = null;
			InputStream input = null;
			RandomAccessFile output = null;
			
			Download download = null;
			String downloadKey = null;
			
			// The queue is walked under the lock that guards every change to it.
			synchronized (DownloaderRequester.this) {
				Set<Map.Entry<String, Download>> set = allDownloads.entrySet();
				Iterator<Map.Entry<String, Download>> it = set.iterator();
			
				// Get next element to download taking care of network type
				while (it.hasNext()) {
					Map.Entry<String, Download> e = it.next();
				
					// An item qualifies when it is not paused, cancelled or network-paused, and either
					// its connection type matches the current one or it is a 3g item. 3g items
					// therefore also run on wifi. Skipped wifi items get flagged as network-paused when
					// the current connection is not wifi.
					if (!e.getValue().isPaused() && !e.getValue().isCanceled() && !e.getValue().isNetworkPaused() &&
						(connectionStatus == e.getValue().getConnectionStatus() || 
						 e.getValue().getConnectionStatus() == ConnectionStatus._3G)) {
						download = e.getValue();
						downloadKey = e.getKey();
						break;
					} else {
						 if (connectionStatus != e.getValue().getConnectionStatus() && e.getValue().getConnectionStatus() != ConnectionStatus._3G)
							 allDownloads.get(e.getKey()).setNetworkPaused(true);
					}
				}
			}
			
			// check if download is going to be canceled yet
			if (download != null) 					
			{
				CatalogueRequester requester = new CatalogueRequester(context);
				
				RequestInfo requestInfo = new RequestInfo(download.getAppId(), download.getAppVersion(), download.getChannel(), download.getLanguage(), download.getQuality());
				
				download = requester.requestCatalogueWithoutDownload(requestInfo, download, getKeyPrefix(downloadKey));
				
				if (download != null && downloadKey != null && download.getUrl() != null) {
				
					// The zip catalogue is updated before the archive itself is fetched.
					if (download.isZip()) {
						CatalogueManager.instance(context).updateZipCatalogue(download.getMediaName(), requestInfo);
					}
					
					// Keeps the queued entry's URL in step with the one just fetched.
					if (allDownloads.containsKey(downloadKey))
						allDownloads.get(downloadKey).setUrl(download.getUrl());
					
					FilesConfig filesConfig = FilesConfig.getInstance(context);
					
					String filePath = filesConfig.getFilePath(download);
					String fileName = filesConfig.getFileName(download);
					
					if (!download.isPaused() && !download.isCanceled() && !download.isNetworkPaused() && 
						connectionStatus != ConnectionStatus.DISCONNECTED &&
						(connectionStatus == download.getConnectionStatus() || 
						 download.getConnectionStatus() == ConnectionStatus._3G)) {
						
						File myFile = filesConfig.getFile(filePath, fileName);
						
						// Set when the download stops before the file is complete
						boolean stopped = false;
						
						try {
							
							URL url = new URL(getQualityUrl(download.getUrl(), download.getQuality())); 
							
							conexion = (HttpURLConnection) url.openConnection();
							
							// Set properties to download the file
							if (myFile.exists())
								conexion.setRequestProperty("Range", "bytes=" + myFile.length() + "-");
	
							logger.debug("EvvaRex", "Http response: " + conexion.getResponseCode());
							
							conexion.connect();
							
							int lengthOfFile = conexion.getContentLength();
							logger.debug("EvvaRex", "Longitud de fichero a descargar: " + lengthOfFile);
							
							// A server that ignores the Range header sends the whole file, which
							// then replaces the partial one.
							boolean partial = conexion.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
							
							// A partial answer reports only the remaining bytes, so the bytes already
							// on disk are added to get the full size. For example, 400 on disk plus
							// 600 remaining gives 1000.
							lengthOfFile = (int) (lengthOfFile + (partial ? myFile.length() : 0));
							
							input = new BufferedInputStream(conexion.getInputStream());
			
							output = new RandomAccessFile(myFile, "rw");
							if (!partial)
								output.setLength(0);
							
							// Append to the partially downloaded file
				            output.seek(myFile.length());
				           
				            byte data[] = new byte[1024];
				            int count;
					        int downloadedData = 0; 
				            
				            // The loop also ends once the percentage reaches 100. Each chunk
				            // re-checks the flags so that pause, cancel, removal or a network
				            // change stops the transfer within one buffer.
				            while ((count = input.read(data)) != -1 && downloadedData != 100) {
				            	if (allDownloads.containsKey(downloadKey) && allDownloads.get(downloadKey).isNetworkPaused())
				            	{
				            		logger.debug("EvvaRex", "Descarga pausada por cambio de red");
				            		stopped = true;
				                    break;
				            	}
				            	else if (!allDownloads.containsKey(downloadKey)) {
				            		stopped = true;
									break;
								}
				            	else if (cancelDownloads.contains(downloadKey)) {
									logger.debug("EvvaRex", "Descarga cancelada, borramos el fichero temporal!");
									cancelDownloads.remove(downloadKey);
									if (myFile.exists())
										myFile.delete();
									stopped = true;
									break;
								}
				            	else if (pausedDownloads.contains(getKeyPrefix(downloadKey))) {
									if (allDownloads.containsKey(downloadKey) && !allDownloads.get(downloadKey).isPaused())
										allDownloads.get(downloadKey).setPaused(true);
									logger.debug("EvvaRex", "Descarga pausada!");
									stopped = true;
									break;
								}
				            	else {
					            	// The percentage is taken from the file length before this
					            	// chunk is written. For example, 500 of 1000 bytes gives 50.
					            	downloadedData = (int) (myFile.length() * 100L / lengthOfFile);
					                output.write(data, 0, count);
				            	}
				            }
				            
				            // Close streams
				            output.close();
					        input.close();
					        input = null;
					        conexion.disconnect();
					        conexion = null;
					        
					        // A stopped transfer returns null, so onPostExecute updates no
					        // catalogue. The partial file stays for a later Range resume, except
					        // on cancel, where it was deleted.
					        if (stopped)
					        	return null;
				            
			        	} catch (Exception e) {
			        		logger.error("EvvaRex", "Error downloading " + downloadKey + ":" + e.getMessage());
			        		// These two message prefixes are treated as lost connectivity. The
			        		// item is kept in the queue as network-paused instead of counting as
			        		// an error.
			        		if (allDownloads.containsKey(downloadKey) && e.getMessage() != null &&
			        			(e.getMessage().startsWith("failed to connect") || e.getMessage().startsWith("recvfrom failed")))
			        			allDownloads.get(downloadKey).setNetworkPaused(true);
							else if (allDownloads.containsKey(downloadKey) && !allDownloads.get(downloadKey).isNetworkPaused())
							{
								// The request id is recorded in errorDownloads only once. Only the
								// failing item is removed from the queue.
								if (!errorDownloads.contains(getKeyPrefix(downloadKey)))
								{
									errorDownloads.add(getKeyPrefix(downloadKey));
									if (!download.isZip())
										setDownloadStatus(getKeyPrefix(downloadKey), download.getMediaName(), DownloadStatus.ERROR);
								}
			        			cancelUniqueDownload(downloadKey);
							}
			        		return null;
			        		
			        	} finally {
				            if (input != null) {
				            	try {
									input.close();
								} catch (IOException e) {
									logger.error("EvvaRex", "Error closing input " + e.getMessage());
								}
				            }
				            
				            if (output != null) {
				            	try {
									output.close();
								} catch (IOException e) {
									logger.error("EvvaRex", "Error closing output " + e.getMessage());
								}
				            }
				            
				            if (conexion != null) {
				            	conexion.disconnect();
				            }
				        }
						
						RequestInfo reqInfo = new RequestInfo(download.getAppId(), download.getAppVersion(), download.getChannel(), download.getLanguage(), download.getQuality());
						
						if (!download.isZip())
						{
							setDownloadStatus(getKeyPrefix(downloadKey), download.getMediaName(), DownloadStatus.DOWNLOADED);
						}
						
						downloadResponse = new DownloadResponse(download.getQuality(), filePath + fileName, downloadKey, download.getMediaName(), reqInfo, download.isZip());
					
					} else {
						// The item was picked but its state changed while the catalogue was
						// requested. On a network mismatch or disconnect it is parked, and on
						// cancel its partial file is deleted.
						if (!download.isCanceled() && (download.getConnectionStatus() != connectionStatus || connectionStatus == ConnectionStatus.DISCONNECTED))
							allDownloads.get(downloadKey).setNetworkPaused(true);
						else if (download.isCanceled()) {
							
							logger.debug("EvvaRex", "Descarga cancelada, borramos el fichero temporal!");
							
							File myFile = filesConfig.getFile(filePath, fileName);
							
							cancelDownloads.remove(downloadKey);
							
							if (myFile.exists())
								myFile.delete();
							
						}
					}
				}
				else if (download == null) {
					removeDownload(downloadKey);
				}
			}
		    
			return downloadResponse;
		}
		
		protected void onPostExecute(DownloadResponse downloadResponse) {
			
			logger.debug("EvvaRex", "Descarga finalizada");
			
			if (downloadResponse != null && downloadResponse.getDownloadKey() != null) {
				
				CatalogueManager catalogueManager = CatalogueManager.instance(context);
				
				Catalogue catalogue = catalogueManager.getCatalogue(downloadResponse.getRequestInfo());
				
				// The key is removed before the catalogue update, so isComplete can report true
				// once the last item of a request is handled.
				removeDownload(downloadResponse.getDownloadKey());
				
				Map<String, String> mapDownload = new HashMap<String, String>();
				
				if (downloadResponse.isZip())
				{
					unzipAndCopy(catalogue, mapDownload, downloadResponse);
				}
				else 
					mapDownload.put(downloadResponse.getMediaName(), downloadResponse.getFileLocation());
				
				catalogueManager.updateCatalogue(mapDownload, downloadResponse.getRequestInfo());
					
			}
			
			// Runs on the main thread. inProgress is cleared before deciding whether to chain
			// another task, and a task is chained only if some entry is not paused, cancelled or
			// network-paused.
			inProgress = false;
			
			boolean _continue = false;
			
			//Continue downloading if there are available medias
			if (allDownloads.size() > 0 && connectionStatus != ConnectionStatus.DISCONNECTED) {
				
				Set<Map.Entry<String, Download>> set = allDownloads.entrySet();
				Iterator<Map.Entry<String, Download>> it = set.iterator();
				
				while (it.hasNext()) {
					Map.Entry<String, Download> e = it.next();
					if (!e.getValue().isPaused() && !e.getValue().isCanceled() && !e.getValue().isNetworkPaused()) {
						_continue = true;
						break;
					}
				}
				
				if (_continue)
					new DownloaderRequestTask().execute();
			}
		}	
	}
	
	/** 
	 * Method to remove download for properly control of queued downloads.
	 * @param downloadKey Download identifier.
	 */
	private synchronized void removeDownload(String downloadKey) {
		
		// Clears the key from all three collections. Absent keys are ignored.
		if (wifiDownloads.contains(downloadKey))
			wifiDownloads.remove(downloadKey);
		
		if (_3gDownloads.contains(downloadKey))
			_3gDownloads.remove(downloadKey);
		
		if (allDownloads.containsKey(downloadKey))
			allDownloads.remove(downloadKey);
		
	}
	
	/**
	 * Method to set pending to load id in queue. 
	 * @param requestId Request identifier.
	 */
	public void setPendingLoadId(String requestId) {
		
		if (!pendingLoadIds.contains(requestId))
			pendingLoadIds.add(requestId);
	}
	
	/**
	 * Method to remove pending load id to be downloaded.
	 * @param requestId Request identifier.
	 */
	public void removePendingLoadId(String requestId) {
		
		if (pendingLoadIds.contains(requestId))
			pendingLoadIds.remove(requestId);
	}

	public void setDownloadStatus(String requestId, String mediaName, DownloadStatus status) {
		
		// Creates the per-request map on first use. Status is stored as the enum constant name.
		if (!downloadStatus.containsKey(requestId))
			downloadStatus.put(requestId, new HashMap<String, String>());
		
		downloadStatus.get(requestId).put(mediaName, status.name());
	}
	
	public Map<String, String> getDownloadStatus(String requestId) {
		
		// Returns the live map when present. Writes to the empty fallback map are not kept.
		if (downloadStatus.containsKey(requestId))
			return downloadStatus.get(requestId);
		
		return new HashMap<String, String>();
	}
	
}
