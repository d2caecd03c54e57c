/*
 * Keeps stats events on disk in events.dat as one JSON line per PersistedEvent, passing the file
 * through CryptoUtils with the Config word and a .bkp companion file. Loading decrypts the file,
 * reads each line with Gson and encrypts it again. Saving and deleting first load the full list,
 * then delete the file, rewrite it from that list and encrypt it. The three file methods are
 * synchronized, so a load, the rewrite that follows it and the shared loadFailed flag never
 * interleave with another call.
 */
package com.evvarex.sdk.stats;

import android.content.Context;

import com.google.gson.Gson;
import com.evvarex.sdk.stats.utils.PersistedEvent;
import com.evvarex.sdk.utils.Config;
import com.evvarex.sdk.utils.CryptoUtils;
import com.evvarex.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PersistenceEventLayer {

	private static String PERSISTED_EVENTS_FILE = "events.dat";

	private static PersistenceEventLayer instance = null;

	private Context context = null;

	private Logger logger = null;

	/**
	 * Set when the last loadPersistedEvents failed, so its empty list is not the file's content.
	 */
	private boolean loadFailed = false;

	private PersistenceEventLayer(Context context) {
		this.context = context;
		logger = Logger.getInstance(this.context);
	}

	/**
	 * Creates the singleton on the first call; the Context passed then is kept for all file
	 * access, and any later context is ignored.
	 */
	public static PersistenceEventLayer instance(Context context) {
		if (instance == null) {
			instance = new PersistenceEventLayer(context);
		}
		return instance;
	}

	/**
	 * Rewrites the file without each event whose uuid equals the argument. With A, B and C stored,
	 * deleting B leaves A and C in their old order, while an unknown uuid writes the same list
	 * back.
	 */
	public synchronized void deletePersistedEvent(String uuid) {
		ArrayList<PersistedEvent> persistedEvents = loadPersistedEvents();
		try {
			// Throwing jumps to the catch, so after a failed load the file is left untouched
			// instead of being replaced by the empty list.
			if (loadFailed) {
				throw new IllegalStateException("events file unreadable, left as it is");
			}
			File file = context.getFileStreamPath(PERSISTED_EVENTS_FILE);
			if (file != null && file.exists()) {
				// Borro fichero existente
				file.delete();
			}

			// The file was just deleted, so append mode starts from an empty file.
			FileOutputStream fos = context.openFileOutput(PERSISTED_EVENTS_FILE, Context.MODE_APPEND);

			for (PersistedEvent persisted : persistedEvents) {

				if (!persisted.getUuid().equals(uuid)) {
					fos.write((persisted.toJSON() + "\n").getBytes());
					logger.debug("EvvaRex", "Evento guardado en fichero porque no es el evento a borrar");
				}
			}

			fos.close();

			File fileDest = context.getFileStreamPath(PERSISTED_EVENTS_FILE + ".bkp");

			CryptoUtils.encrypt(Config.getInstance(context).getWord(), file, fileDest);

		} catch (Exception e) {
			logger.error("EvvaRex", "Error reading persisted events to delete: " + e.getMessage());
		}
	}

	/**
	 * Never returns null: a missing file or any failure yields an empty list, and a failure sets
	 * loadFailed so that the file is not rewritten from that list.
	 */
	public synchronized ArrayList<PersistedEvent> loadPersistedEvents() {
		ArrayList<PersistedEvent> persistedEvents = null;
		// Reset on every call so the flag reflects only this load.
		loadFailed = false;
		try {
			persistedEvents = new ArrayList<PersistedEvent>();
			File file = context.getFileStreamPath(PERSISTED_EVENTS_FILE);
			if (file != null && file.exists()) {

				File fileDest = context.getFileStreamPath(PERSISTED_EVENTS_FILE + ".bkp");

				// Decrypt runs before the file is opened for reading, and encrypt runs again once
				// every line has been read.
				CryptoUtils.decrypt(Config.getInstance(context).getWord(), file, fileDest);

				FileInputStream fis = context.openFileInput(PERSISTED_EVENTS_FILE);
				BufferedReader in = new BufferedReader(new InputStreamReader(fis));

				logger.debug("EvvaRex", "loadPersistedEvents Leyendo");

				try {

					String mLine;
					Gson gson = new Gson();
					mLine = in.readLine();
					while (mLine != null) {
						// Each line is parsed on its own, so a single unparsable line throws and
						// the whole load ends with an empty list and loadFailed set.
						PersistedEvent event = gson.fromJson(mLine, PersistedEvent.class);
						logger.debug("EvvaRex", "Lectura fichero " + mLine);
						persistedEvents.add(event);

						mLine = in.readLine();
					}
					in.close();
					logger.debug("EvvaRex", "loadPersistedEvents Leido");
					fileDest = context.getFileStreamPath(PERSISTED_EVENTS_FILE + ".bkp");

					CryptoUtils.encrypt(Config.getInstance(context).getWord(), file, fileDest);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			logger.error("EvvaRex", "Error reading persisted events: " + e.getMessage());
			persistedEvents = new ArrayList<PersistedEvent>();
			loadFailed = true;
		}
		return persistedEvents;
	}

	public synchronized void saveEvent(PersistedEvent persisted) {

		ArrayList<PersistedEvent> persistedEvents = loadPersistedEvents();

		try {
			if (loadFailed) {
				throw new IllegalStateException("events file unreadable, left as it is");
			}
			File file = context.getFileStreamPath(PERSISTED_EVENTS_FILE);
			if (file != null && file.exists()) {
				// Borro fichero existente
				file.delete();
			}

			FileOutputStream fos = context.openFileOutput(PERSISTED_EVENTS_FILE, Context.MODE_APPEND);

			// Vuelco los eventos existentes en el fichero, reemplazando el que
			// tenga el mismo uuid
			boolean updateado = false;
			if (persistedEvents.size() > 0) {
				for (PersistedEvent persistedEvent : persistedEvents) {

					// Replaces each stored event that has the same uuid, in place and keeping the
					// order. With A and B stored, saving B' gives A, B'; saving C after that finds
					// no match and appends it, giving A, B', C.
					if (persistedEvent.getUuid().equals(persisted.getUuid())) {
						fos.write((persisted.toJSON() + "\n").getBytes());
						logger.debug("EvvaRex", "saveEvent Evento updateado en fichero");
						updateado = true;
					} else {
						fos.write((persistedEvent.toJSON() + "\n").getBytes());
						logger.debug("EvvaRex", "saveEvent Evento guardado en fichero");
					}
				}
			}

			if (!updateado) {
				// Escribo evento en el fichero en formato JSON
				fos.write((persisted.toJSON() + "\n").getBytes());
				logger.debug("EvvaRex", "saveEvent Evento guardado en fichero");
			}
			fos.close();

			File fileDest = context.getFileStreamPath(PERSISTED_EVENTS_FILE + ".bkp");

			CryptoUtils.encrypt(Config.getInstance(context).getWord(), file, fileDest);

		} catch (Exception e) {
			logger.error("EvvaRex", "Error writting persisted events: " + e.getMessage());
		}
	}

}
