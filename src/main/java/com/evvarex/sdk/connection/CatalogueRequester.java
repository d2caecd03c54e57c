/*
 * Fetches a media catalogue from the backend over HTTP, saves it through CatalogueManager and
 * turns its zip and media entries into Download objects for DownloaderRequester. requestCatalogue
 * is the asynchronous path: it builds a load key, registers it as pending and starts
 * CatalogueRequestTask. The task's background step picks an update or full catalogue URL and calls
 * getData. Its onPostExecute step, on the main thread, filters entries by the requested names or
 * groups, hands them to processDownloads and then clears the pending key.
 * requestCatalogueWithoutDownload does a blocking version of the same fetch for one media,
 * refreshing at most once an hour, and records per-media statuses in DownloaderRequester under the
 * given load id.
 */
package com.evvarex.sdk.connection;

import android.content.Context;
import android.os.AsyncTask;

import com.evvarex.sdk.media.CatalogueManager;
import com.evvarex.sdk.media.DownloadStatus;
import com.evvarex.sdk.media.LoadCondition;
import com.evvarex.sdk.media.RequestInfo;
import com.evvarex.sdk.media.entities.Catalogue;
import com.evvarex.sdk.media.entities.CatalogueRequest;
import com.evvarex.sdk.media.entities.CatalogueResponse;
import com.evvarex.sdk.media.entities.Download;
import com.evvarex.sdk.media.entities.Media;
import com.evvarex.sdk.media.entities.ZipMedia;
import com.evvarex.sdk.utils.Config;
import com.evvarex.sdk.utils.Logger;
import com.evvarex.sdk.utils.MediaUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class CatalogueRequester {

	/**
	 * Used for CatalogueManager and DownloaderRequester lookups, Config and the app's private file
	 * paths; the inner task reads it too.
	 */
	private Context context;

	private Logger logger;

	public CatalogueRequester(Context context) {
		this.context = context;
		logger = Logger.getInstance(context);
	}

	/**
	 * Returns the load key at once, before any network work. The key is stored on the request and
	 * marked pending before the task starts, and onPostExecute removes that pending mark on both
	 * its success and fallback paths.
	 */
	public String requestCatalogue(CatalogueRequest catalogue) {
		String downloadKey = generateDownloadKey(catalogue);
		catalogue.setDownloadKey(downloadKey);
		DownloaderRequester downloaderManager = DownloaderRequester
				.getInstance(context);
		downloaderManager.setPendingLoadId(downloadKey);

		// AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
		// so the catalogue is saved and downloads are queued on the main thread.
		new CatalogueRequestTask().execute(catalogue);

		return downloadKey;
	}

	/**
	 * Converts a request catalogue into a download request, refreshing the
	 * catalogue from the server only when the local copy is older than an hour.
	 * 
	 * @param download Download that must contain at least the mediaName.
	 * @return Download with the right url and timestamp , or null if the actual version is correct locally.
	 */
	public Download requestCatalogueWithoutDownload(RequestInfo requestInfo,
			Download download, String loadId) {
		CatalogueManager catalogueManager = CatalogueManager
				.instance(context);
		Catalogue catalogueFile = catalogueManager
				.getCatalogue(requestInfo);
		
		// expiramos a la hora la versión actual del catálogo, para que le pregunte al servidor si está disponible actualizar el catálogo
		if (catalogueFile == null || catalogueFile.getLastRequest() < System.currentTimeMillis() - 60 * 60 * 1000L) {
			Config config = new Config(context);
			File catalogueFileLocal = context.getFileStreamPath(catalogueManager.getFileName(catalogueManager
					.getCatalogueKey(requestInfo)));
			String url;
			// The incremental update URL with the stored timestamp is used only when both the file
			// on disk and the parsed catalogue exist. Otherwise the full catalogue is requested.
			if (catalogueFileLocal != null && catalogueFileLocal.exists() && catalogueFile != null) {
				url = config.getUpdateCatalogueUrl(requestInfo, catalogueFile.getTimestamp());
			} else {
				url = config.getGetCatalogueUrl(requestInfo); // get latest
			}
			String backendResponse = getData(url);
			// When getData fails and returns null, the stored catalogue is left as it was, and the
			// checks below run against the old copy.
			if (backendResponse != null) {
				logger.debug("EvvaRex", "Catalogue response "
						+ backendResponse);
				CatalogueManager.instance(context).saveCatalogue(requestInfo,
						backendResponse);
			}
		}
		DownloaderRequester downloaderManager = DownloaderRequester
				.getInstance(context);
		// Read again so that a catalogue saved just above is the one that gets searched.
		catalogueFile = catalogueManager.getCatalogue(requestInfo);
		if (catalogueFile != null) {
			// Zips are checked before medias. A zip with this name whose local copy at the
			// requested quality is not marked updated is returned with its remote URL and
			// timestamp, and no status is recorded for it. A zip that is already updated falls
			// through to the media loop.
			for (ZipMedia media : catalogueFile.getZips()) {
				if (media.getName().equals(download.getMediaName())) {
					switch (requestInfo.getQuality()) {
					case HIGH:
						if (!media.getLocal().getHigh().isUpdated()) {
							download.setUrl(media.getRemote());
							download.setTimestamp(media.getTimestamp());
							return download;
						}
						break;
					case MEDIUM:
						if (!media.getLocal().getMedium().isUpdated()) {
							download.setUrl(media.getRemote());
							download.setTimestamp(media.getTimestamp());
							return download;
						}
						break;
					case LOW:
						if (!media.getLocal().getLow().isUpdated()) {
							download.setUrl(media.getRemote());
							download.setTimestamp(media.getTimestamp());
							return download;
						}
						break;
					}
				}
			}
			// Medias are downloaded when the local copy is not marked updated, or when the
			// catalogue timestamp is newer than the one the download carries. Example: download
			// timestamp 100, catalogue timestamp 200, local copy marked updated. The flag is
			// cleared and saved, the media is set PENDING, and the download comes back with
			// timestamp 200.
			for (Media media : catalogueFile.getMedias()) {
				if (media.getName().equals(download.getMediaName())) {
					switch (requestInfo.getQuality()) {
					case HIGH:
						if (!media.getLocal().getHigh().isUpdated()
								|| media.getTimestamp() > download.getTimestamp()) {
							download.setUrl(media.getRemote());
							download.setTimestamp(media.getTimestamp());
							// The flag is cleared and persisted only when it was set, so a later
							// catalogue read sees the copy as stale until it is downloaded again.
							if (media.getLocal().getHigh().isUpdated()) {
								media.getLocal().getHigh()
										.setUpdated(false);
								catalogueManager.saveCatalogueModified(
										catalogueFile, catalogueManager.getCatalogueKey(requestInfo));
							}
							downloaderManager.setDownloadStatus(loadId, media.getName(), DownloadStatus.PENDING);
							return download;
						}
						break;
					case MEDIUM:
						if (!media.getLocal().getMedium().isUpdated()
								|| media.getTimestamp() > download.getTimestamp()) {
							download.setUrl(media.getRemote());
							download.setTimestamp(media.getTimestamp());
							if (media.getLocal().getMedium().isUpdated()) {
								media.getLocal().getMedium()
										.setUpdated(false);
								catalogueManager.saveCatalogueModified(
										catalogueFile, catalogueManager.getCatalogueKey(requestInfo));
							}
							downloaderManager.setDownloadStatus(loadId, media.getName(), DownloadStatus.PENDING);
							return download;
						}
						break;
					case LOW:
						if (!media.getLocal().getLow().isUpdated()
								|| media.getTimestamp() > download.getTimestamp()) {
							download.setUrl(media.getRemote());
							download.setTimestamp(media.getTimestamp());
							if (media.getLocal().getLow().isUpdated()) {
								media.getLocal().getLow()
										.setUpdated(false);
								catalogueManager.saveCatalogueModified(
										catalogueFile, catalogueManager.getCatalogueKey(requestInfo));
							}
							downloaderManager.setDownloadStatus(loadId, media.getName(), DownloadStatus.PENDING);
							return download;
						}
						break;
					}

					// si era un media (no zip, si era un zip ignoramos...)
					if (!download.isZip()) {
						Map<String, String> map = downloaderManager
								.getDownloadStatus(loadId);
						for (Map.Entry<String, String> entry : map.entrySet()) {
							if (entry.getKey().equals(media.getName())
									&& !entry
											.getValue()
											.equalsIgnoreCase(
													DownloadStatus.DOWNLOADED
															.name())) {
								// estaba presente pero en otra calidad o
								// versión..
								downloaderManager
										.setDownloadStatus(
												loadId,
												media.getName(),
												DownloadStatus.PREVIOUSLY_DOWNLOADED);
							}
						}
					}
				}
			}
		}
		// Null means one of three things: no catalogue could be loaded, no entry has this name, or
		// the local copy is current.
		return null;
	}

	/**
	 * Blocks the calling thread while it runs a GET and reads the whole body as UTF-8, whatever
	 * the HTTP status code. readLine drops line endings and each line is re-added with "\n", so
	 * "a\r\nb" becomes "a\nb\n". On an IOException the error is logged and null is returned.
	 */
	public String getData(String url) {
		String data = null;

		try {
			HttpClient httpclient = HttpClientUtil.getNewHttpClient();
			HttpGet httpget = new HttpGet(url);

			HttpResponse response = httpclient.execute(httpget);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			data = builder.toString();
		} catch (IOException ex) {
			logger.error("EvvaRex",
					"Error enviando peticion de catalogo: " + ex.getMessage());
		}
		return data;
	}

	/**
	 * Inner, non-static task that uses the outer context and logger; it takes a single
	 * CatalogueRequest.
	 */
	protected class CatalogueRequestTask extends
			AsyncTask<CatalogueRequest, Void, CatalogueResponse> {

		@Override
		protected CatalogueResponse doInBackground(
				CatalogueRequest... catalogue) {
			Config config = new Config(context);
			CatalogueResponse response = null;
			// Executed with no argument, it yields a null response. requestCatalogue always passes
			// exactly one request.
			if (0 < catalogue.length) {
				CatalogueRequest request = catalogue[0];

                CatalogueManager catalogueManager = CatalogueManager
                        .instance(context);
                Catalogue catalogueFile = catalogueManager
                        .getCatalogue(request.getRequestInfo());
                File catalogueFileLocal = context.getFileStreamPath(catalogueManager.getFileName(catalogueManager
                        .getCatalogueKey(request.getRequestInfo())));
                String url;
                // Same URL choice as in requestCatalogueWithoutDownload, but with no one-hour
                // check, so every asynchronous request contacts the server.
                if (catalogueFileLocal != null && catalogueFileLocal.exists() && catalogueFile != null) {
                    url = config.getUpdateCatalogueUrl(request.getRequestInfo(), catalogueFile.getTimestamp());
                } else {
                    url = config.getGetCatalogueUrl(request.getRequestInfo());
                }
				String backendResponse = getData(url);
				// The response is built even when backendResponse is null, so onPostExecute can
				// fall back to the stored catalogue.
				response = new CatalogueResponse(request, backendResponse);
			}

			return response;
		}

		@Override
		protected void onPostExecute(CatalogueResponse response) {
			if (response.getBackendResponse() != null) {
				logger.debug("EvvaRex", "Catalogue response "
						+ response.getBackendResponse());
				Catalogue catalogue = CatalogueManager.instance(
						context).saveCatalogue(response);
				logger.debug("EvvaRex",
						"Catalogue in file " + catalogue.toJSON());

				List<Download> mediasToDownload = new ArrayList<Download>();
				// In group mode, a zip is kept when its name is among the requested groups, and a
				// media when MediaUtil matches its groups against them. An empty group array keeps
				// every entry.
				if (response.isGroupMode()) {
					String[] mediasRequested = response.getGroups();
					for (ZipMedia media : catalogue.getZips()) {
						if (mediasRequested.length == 0
								|| MediaUtil.valueIsContained(mediasRequested,
										media.getName(), logger)) {
							addMediaDownload(response, mediasToDownload, media,
									true);
						}
					}
					for (Media media : catalogue.getMedias()) {
						if (mediasRequested.length == 0
								|| MediaUtil.valueIsContained(mediasRequested,
										media.getGroups(), logger)) {
							addMediaDownload(response, mediasToDownload, media,
									false);
						}
					}
				} else {
					// In name mode, zips are queued only when no names were requested. Medias are
					// queued when the list is empty or holds their exact name.
					List<String> mediasRequested = Arrays.asList(response
							.getMedias());
					if (mediasRequested.size() == 0) {
						for (ZipMedia media : catalogue.getZips()) {
							addMediaDownload(response, mediasToDownload, media,
									true);
						}
					}
					for (Media media : catalogue.getMedias()) {
						if (mediasRequested.size() == 0
								|| mediasRequested.contains(media.getName())) {
							addMediaDownload(response, mediasToDownload, media,
									false);
						}
					}
				}
				// processDownloads is skipped when nothing was selected, but the pending key is
				// still removed just after.
				if (mediasToDownload.size() > 0) {
					DownloaderRequester downloaderManager = DownloaderRequester
							.getInstance(context);
					downloaderManager.processDownloads(mediasToDownload,
							response.getDownloadKey());
				}
				DownloaderRequester.getInstance(
						context).removePendingLoadId(response.getDownloadKey());
			} else {
				List<Download> mediasToDownload = new ArrayList<Download>();
				Catalogue catalogue = CatalogueManager
						.instance(context).getCatalogue(
								response.getRequestInfo());

				if (response.isGroupMode()) {
					String[] mediasRequested = response.getGroups();
					if (catalogue != null) {
						for (ZipMedia media : catalogue.getZips()) {
							if (mediasRequested.length == 0
									|| MediaUtil.valueIsContained(
											mediasRequested, media.getName(),
											logger)) {
								addMediaDownload(response, mediasToDownload,
										media, true);
							}
						}
						for (Media media : catalogue.getMedias()) {
							if (mediasRequested.length == 0
									|| MediaUtil.valueIsContained(
											mediasRequested, media.getGroups(),
											logger)) {
								addQualityMediaDownload(response,
										mediasToDownload, media.getRemote(),
										media.getName(), media.getTimestamp(),
										false);
							}
						}
					}
				} else {
					List<String> mediasRequested = Arrays.asList(response
							.getMedias());
					if (mediasRequested.size() == 0) {
						if (catalogue != null) {
							for (ZipMedia media : catalogue.getZips()) {
								addMediaDownload(response, mediasToDownload, media,
										true);
							}
							for (Media media : catalogue.getMedias()) {
								addQualityMediaDownload(response, mediasToDownload,
										media.getRemote(), media.getName(),
										media.getTimestamp(), false);
							}
						}
					} else {
						for (String mediaRequested : mediasRequested) {
							boolean found = false;
							if (catalogue != null) {
								for (Media media : catalogue.getMedias()) {
									if (mediaRequested
											.equals(media.getName())) {
										found = true;
										addQualityMediaDownload(response,
												mediasToDownload,
												media.getRemote(),
												media.getName(),
												media.getTimestamp(), false);
									}
								}
							}
							// A requested name missing from the stored catalogue, or with no
							// catalogue at all, is still queued as PENDING with a null URL and
							// timestamp 0.
							if (!found) {
								addQualityMediaDownload(response,
										mediasToDownload, null, mediaRequested,
										0L, false);
							}
						}
					}
				}
				if (mediasToDownload.size() > 0) {
					DownloaderRequester downloaderManager = DownloaderRequester
							.getInstance(context);
					downloaderManager.processDownloads(mediasToDownload,
							response.getDownloadKey());
				}
				DownloaderRequester.getInstance(
						context).removePendingLoadId(response.getDownloadKey());
			}
		}

		/**
		 * Marks non-zip entries PENDING under the load key before adding the Download, so zips
		 * never get a status entry. The third constructor argument is false only for the
		 * ASYNC_WIFI load condition. The other fields come from the request info.
		 */
		private void addQualityMediaDownload(CatalogueResponse response,
				List<Download> mediasToDownload, String remote,
				String mediaRequested, long timestamp, boolean isZip) {
			DownloaderRequester downloaderManager = DownloaderRequester
					.getInstance(context);
			if (!isZip) {
				downloaderManager.setDownloadStatus(response.getDownloadKey(),
						mediaRequested, DownloadStatus.PENDING);
			}
			mediasToDownload.add(new Download(remote, response
					.getRequestInfo().getQuality(),
					!(response.getLoadCondition() == LoadCondition.ASYNC_WIFI),
					mediaRequested, timestamp, response.getRequestInfo()
							.getChannel(), response.getRequestInfo()
							.getLanguage(),
                    response.getRequestInfo().getAppId(),
					response.getLoadCondition(), response.getRequestInfo()
							.getAppVersion(), isZip));
		}

		/**
		 * Medias are passed here as well, so Media is a ZipMedia subtype. An entry is queued only
		 * when its local copy at the requested quality is not marked updated. Otherwise nothing is
		 * queued, and a non-zip is marked PREVIOUSLY_DOWNLOADED. A quality outside these three
		 * cases adds nothing.
		 */
		private void addMediaDownload(CatalogueResponse response,
				List<Download> mediasToDownload, ZipMedia media, boolean isZip) {
			switch (response.getRequestInfo().getQuality()) {
			case HIGH:
				if (!media.getLocal().getHigh().isUpdated()) {
					addQualityMediaDownload(response, mediasToDownload,
							media.getRemote(), media.getName(),
							media.getTimestamp(), isZip);
				} else {
					if (!isZip) {
						DownloaderRequester downloaderManager = DownloaderRequester
								.getInstance(context);
						downloaderManager.setDownloadStatus(
								response.getDownloadKey(), media.getName(),
								DownloadStatus.PREVIOUSLY_DOWNLOADED);
					}
				}
				break;
			case MEDIUM:
				if (!media.getLocal().getMedium().isUpdated()) {
					addQualityMediaDownload(response, mediasToDownload,
							media.getRemote(), media.getName(),
							media.getTimestamp(), isZip);
				} else {
					if (!isZip) {
						DownloaderRequester downloaderManager = DownloaderRequester
								.getInstance(context);
						downloaderManager.setDownloadStatus(
								response.getDownloadKey(), media.getName(),
								DownloadStatus.PREVIOUSLY_DOWNLOADED);
					}
				}
				break;
			case LOW:
				if (!media.getLocal().getLow().isUpdated()) {
					addQualityMediaDownload(response, mediasToDownload,
							media.getRemote(), media.getName(),
							media.getTimestamp(), isZip);
				} else {
					if (!isZip) {
						DownloaderRequester downloaderManager = DownloaderRequester
								.getInstance(context);
						downloaderManager.setDownloadStatus(
								response.getDownloadKey(), media.getName(),
								DownloadStatus.PREVIOUSLY_DOWNLOADED);
					}
				}
				break;
			}
		}
	}

	/**
	 * Key format is count.hash.microseconds, with "0" when medias is null. Example: 3 medias,
	 * hashCode 12345 and nanoTime 987654321000 give "3.12345.987654321".
	 */
	private String generateDownloadKey(CatalogueRequest catalogue) {
		return (catalogue.getMedias() != null ? catalogue.getMedias().length
				: "0")
				+ "."
				+ catalogue.hashCode() + "." + (System.nanoTime() / 1000);
	}
}
