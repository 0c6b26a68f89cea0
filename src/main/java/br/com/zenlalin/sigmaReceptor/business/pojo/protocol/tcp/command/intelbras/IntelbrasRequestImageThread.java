/*
 * Downloads one event's pictures from an Intelbras 8000 panel one fragment at a time, then stores
 * the assembled pictures. run sends a hex request over the protocol's socket and waits on the sync
 * monitor for up to 20 seconds. receiveFragment, called from another thread, records the fragment,
 * flags it as received and wakes run so that it asks for the next one. A fragment that does not
 * arrive is requested again. Once nothing is left to request or the retries run out, saveImages
 * writes each picture through a pooled DAO.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras8000Protocol;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IPanelImageDAO;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.io.ByteArrayInputStream;
import java.sql.Connection;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntelbrasRequestImageThread extends Thread {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Monitor shared by run and receiveFragment; the wait inside run releases it so
	 * receiveFragment can take it to notify.
	 */
	private final Object sync = new Object();
	private final IntelbrasPictures intelbrasPictures;
	private Intelbras8000Protocol protocol;
	/**
	 * Starts true so the first pass asks for the next fragment rather than repeating one.
	 */
	private boolean hasReceived = true;

	public IntelbrasRequestImageThread(final IntelbrasPictures intelbrasPictures,
			final Intelbras8000Protocol protocol) {
		this.intelbrasPictures = intelbrasPictures;
		this.protocol = protocol;
	}

	@Override
	public void run() {
		synchronized (this.sync) {
			// Counts repeats of the current fragment, so each fragment gets one request plus at
			// most six repeats: after the sixth repeat this reaches 6 and the loop ends even if
			// the fragment never came.
			int timesRequested = 0;
			do {
				try {
					String requestFragmentCommand;
					if (this.hasReceived) {
						requestFragmentCommand = this.intelbrasPictures.requestNextFragment();
						timesRequested = 0;
						this.hasReceived = false;
					} else {
						requestFragmentCommand = this.intelbrasPictures.requestSameFragment();
						timesRequested++;
					}

					LOGGER.info("Intelbras 8000 fragment requested: {} / {} / {} / {} / {}", this.intelbrasPictures.getEventIndex(),
							this.intelbrasPictures.getCurrentPictureIndex(), this.intelbrasPictures.getTotalPictures(),
							this.intelbrasPictures.getCurrentPicture().getCurrentFragment(),
							this.intelbrasPictures.getCurrentPicture().getTotalFragments());

					// With no open socket nothing is sent, but the wait below still runs and the
					// pass still counts as an attempt.
					if (this.protocol != null && this.protocol.getSocket() != null && !this.protocol.getSocket().isClosed()) {
						this.protocol.sendByteResponse(Utils.hexToByteArray(requestFragmentCommand));
					} else {
						LOGGER.warn("Socket close to request image");
					}

					// Woken up early by receiveFragment when the requested fragment arrives
					this.sync.wait(20000L);
				} catch (Exception e) {
					LOGGER.error("Problem to request intelbras 8000 image", e);
				}
			} while (this.intelbrasPictures.needRequestNextFragment() && timesRequested < 6);
			this.saveImages();
		}
	}

	private void saveImages() {
		// An incomplete set is not saved, and returning here skips the PICTURES cleanup in the
		// finally block below.
		if (this.intelbrasPictures.needRequestNextFragment()) {
			LOGGER.error("Cannot request all images to eventIndex {}", this.intelbrasPictures.getEventIndex());
			return;
		}

		IPanelImageDAO dao = null;
		ByteArrayInputStream bis = null;
		Connection connection = null;
		try {
			for (final IntelbrasPicture intelbrasPicture : this.intelbrasPictures.getPictures().values()) {
				byte[] picture = new byte[0];
				for (final IntelbrasFragment fragment : intelbrasPicture.getFragments().values()) {
					// Fragments are joined in the iteration order of the fragment map.
					picture = ArrayUtils.addAll(picture, fragment.getFragment());
				}

				bis = new ByteArrayInputStream(picture);
				connection = DataBaseConnectionPool.getConnection();
				dao = DAOPool.getInstance().borrowDAOSystem5Image(connection);

				final IntelbrasImage intelbrasImage = new IntelbrasImage(intelbrasPicture.getPictureIndex(), this.intelbrasPictures.getTime() + "_"
						+ this.intelbrasPictures.getEventIndex());
				dao.insertPanelImage(intelbrasImage, bis, this.protocol.getReceptor().getCompanyId());
				DAOPool.getInstance().returnDAO(dao);
				dao = null;
				bis.close();
				bis = null;
			}
		} catch (Exception e) {
			LOGGER.error("Problem to save intelbras 8000 image", e);
		} finally {
			// Drops this event's entry from the shared PICTURES map whether or not the inserts
			// succeeded.
			Intelbras8000Protocol.PICTURES.remove(new IntelbrasPictureIndex(this.protocol.getMacAddress(), this.intelbrasPictures.getEventIndex()));
			try {
				if (bis != null) {
					bis.close();
				}
				if (dao != null) {
					DAOPool.getInstance().returnDAO(dao);
				}
			} catch (Exception e) {
				LOGGER.error("Problem to close inputstream", e);
			}
		}
	}

	public void receiveFragment(final IntelbrasFragment fragment) {
		this.intelbrasPictures.receiveFragment(fragment);
		// Set before notifying so that run, on waking, asks for the next fragment instead of
		// resending this one.
		this.hasReceived = true;
		synchronized (this.sync) {
			this.sync.notifyAll();
		}
	}

	public void setProtocol(final Intelbras8000Protocol protocol) {
		this.protocol = protocol;
	}

}
