/*
 * Runs one EBS command on its own thread. It opens a TCP socket to the host and port from the
 * Sigma settings and sends an XML command built from the MySecurityCommand. It then reads replies
 * until a final result is published through MySecurityCommandFacade. A successful arm or activate
 * reply changes the command's type to STATUS or PGM_STATUS and sends a device status request, so
 * the same read loop handles that follow-up. The exit and started flags are shared between run,
 * armDisarm and the writes.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.ebs;

import br.com.zenlalin.protocols.ebs.CommandParser;
import br.com.zenlalin.protocols.ebs.Device;
import br.com.zenlalin.protocols.ebs.ErrorMessage;
import br.com.zenlalin.protocols.ebs.Message;
import br.com.zenlalin.protocols.ebs.SuccessMessage;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EBSClient extends Thread {
	private TOConfig settings;
	private final static Logger LOGGER = LogManager.getLogger();
	/**
	 * Device type sent in every XML request built by CommandParser.
	 */
	private static final String DEVICE_TYPE = "lx";
	/**
	 * Ends the read loop in run; each branch that produces a final result sets it.
	 */
	private boolean exit = false;
	/**
	 * False until the first reply has been read, then true; passed to every CommandParser request
	 * builder.
	 */
	private boolean started = false;
	private Socket socket;
	private BufferedReader inputStream;
	private InputStreamReader inputReader;
	private OutputStream outputStream;
	final private MySecurityCommand mysecurityCommand;
	final private MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();
	final private Central central;

	public EBSClient(MySecurityCommand mysecurityCommand, Central central) {
		this.mysecurityCommand = mysecurityCommand;
		this.central = central;
	}

	@Override
	public void run() {
		try {
			startSocket();

			// Arm and activate send value 1 for the partition, while disarm and deactivate send 0.
			switch (mysecurityCommand.getCommandType()) {
			case PGM_ARM:
			case PGM_ACTIVATE:
				write(new CommandParser().getXMLCommand(central.getIMEI(), DEVICE_TYPE, mysecurityCommand.getPartition(), 1, started));
				break;

			case PGM_DISARM:
			case PGM_DEACTIVATE:
				write(new CommandParser().getXMLCommand(central.getIMEI(), DEVICE_TYPE, mysecurityCommand.getPartition(), 0, started));
				break;

			case PGM_STATUS:
				write(new CommandParser().getXMLDeviceStatus(central.getIMEI(), DEVICE_TYPE, started));
				break;
				
			// STATUS is answered without waiting for a server reply: partition 1 reports 1 when
			// the central is armed and 0 otherwise. Exit is set first, so the read loop is
			// skipped, but the socket was still opened and is closed in finally.
			case STATUS:
				exit = true;
				List<PartitionStatus> partitionsStatus = Arrays.asList(new PartitionStatus(1, central.isArmada() ? 1 : 0));
				MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(Arrays.asList(central), partitionsStatus, new MySecurityCommandType[] { MySecurityCommandType.STATUS }, ReceptorType.EBS);
				mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
				break;

			// Any other command type writes nothing and skips the loop.
			default:
				exit = true;
				break;
			}

			// Each pass blocks in read for one reply. The command type may have been changed by
			// armDisarm, so the switch below chooses how to handle the follow-up status reply.
			while (!exit) {
				String read = read();
				started = true;

				Message message = CommandParser.parseCSResponse(read);

				switch (mysecurityCommand.getCommandType()) {
				case PGM_ARM:
				case PGM_ACTIVATE:
					armDisarm(message, true);
					break;

				case PGM_DISARM:
				case PGM_DEACTIVATE:
					armDisarm(message, false);
					break;

				case PGM_STATUS:
					exit = true;
					if (message instanceof Device) {
						Device device = (Device) message;
						List<PgmStatus> pgmStatusList = new ArrayList<PgmStatus>();
						// Each output key becomes a PGM number, and its value maps to 1 when it
						// equals "ON" in any case, else 0; for example {1:"ON", 2:"off"} gives
						// PgmStatus(1,1) and PgmStatus(2,0).
						ArrayList<Integer> keys = new ArrayList<>(device.getOutputs().keySet());

						for (int i = 0; i < keys.size(); i++) {
							String output = String.valueOf(device.getOutputs().get(keys.get(i)));
							Integer outputValue = output.equalsIgnoreCase("ON") ? 1 : 0;
							Integer keyValue = Integer.parseInt(String.valueOf(keys.get(i)));
							PgmStatus pgmStatus = new PgmStatus(keyValue, outputValue);
							pgmStatusList.add(pgmStatus);
						}

						updateResponse(message, pgmStatusList, false);
					} else if (message instanceof ErrorMessage) {
						updateResponse(message, new ArrayList<>(), false);
					}
					break;

				// Reached after a successful PGM_ARM or PGM_DISARM. Partition 1 is reported from
				// the central's armed flag held in this object, not from the reply.
				case STATUS:
					exit = true;
					List<PartitionStatus> partitionsStatus2 = Arrays.asList(new PartitionStatus(1, central.isArmada() ? 1 : 0));
					MySecurityCommandResponse mySecurityResponse2 = MySecurityCommandResponseFactory.getInstance(Arrays.asList(central), partitionsStatus2, new MySecurityCommandType[] { MySecurityCommandType.PGM_ARM, MySecurityCommandType.PGM_DISARM }, ReceptorType.EBS);
					mySecurityFacade.updateMySecurityResponse(mySecurityResponse2);
					break;

				default:
					break;
				}
			}

		} catch (Exception e) {
			LOGGER.error("Problem to send EBS command: ", e);
		} finally {
			LOGGER.info("Closing sockets");
			
			try {
				// Any exception while closing is logged below and not rethrown.
				inputReader.close();
				inputStream.close();
				outputStream.close();
				socket.close();
			} catch (Exception e) {
				LOGGER.error("Problem to close sockets: ", e);
			}
		}
	}

	/**
	 * Publishes a response listing all six command types with an empty partition list. The error
	 * text is filled only when the message type is "ERROR" in any case.
	 */
	private void updateResponse(Message message, List pgmStatusList, boolean status) {
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(Arrays.asList(central), pgmStatusList,
						new MySecurityCommandType[] { MySecurityCommandType.PGM_STATUS, MySecurityCommandType.STATUS, MySecurityCommandType.PGM_ACTIVATE,
								MySecurityCommandType.PGM_DEACTIVATE, MySecurityCommandType.PGM_ARM, MySecurityCommandType.PGM_DISARM }, ReceptorType.EBS);
		mySecurityResponse.setPartitionsStatus(new ArrayList<PartitionStatus>());
		mySecurityResponse.setPartitionStatus(status);
		mySecurityResponse.setError(message.getMsgType().equalsIgnoreCase("ERROR") ? message.getMsg() : null);
		mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
	}

	/**
	 * On success, PGM_ACTIVATE and PGM_DEACTIVATE become PGM_STATUS, and PGM_ARM and PGM_DISARM
	 * become STATUS. A device status request is then sent and the loop keeps reading. Any other
	 * reply ends the loop and publishes it with the given status flag.
	 */
	private void armDisarm(Message message, boolean status) throws IOException {
		if (message instanceof SuccessMessage) {
			mysecurityCommand.setCommandType(mysecurityCommand.getCommandType().equals(MySecurityCommandType.PGM_ACTIVATE)
					|| mysecurityCommand.getCommandType().equals(MySecurityCommandType.PGM_DEACTIVATE) ? MySecurityCommandType.PGM_STATUS : MySecurityCommandType.STATUS);
			write(new CommandParser().getXMLDeviceStatus(central.getIMEI(), DEVICE_TYPE, started));
		} else {
			exit = true;
			updateResponse(message, new ArrayList<>(), status);
		}
	}

	/**
	 * Settings are fetched again on each call, and the port string is parsed here. A non-numeric
	 * port throws, and run's catch logs it.
	 */
	private void startSocket() throws UnknownHostException, IOException, Exception {
		settings = new SigmaSettingsFacade().get();
		socket = new Socket(settings.getEbsOsmIp(), Integer.parseInt(settings.getEbsOsmPorta())); 
		inputReader = new InputStreamReader(socket.getInputStream());
		inputStream = new BufferedReader(inputReader);
		outputStream = socket.getOutputStream();
	}

	/**
	 * Blocks for the first character, and end of stream throws IOException, which ends run. It
	 * then reads chunks of up to 100 characters. For example, with 250 characters waiting it takes
	 * 1, then 100, 100 and 49, and stops on the short chunk.
	 */
	private String read() throws IOException {
		String data = "";
		int cint = inputStream.read();

		if (cint < 0) {
			throw new IOException("Closed");
		}

		data = data + ((char) cint);

		char[] buffer = new char[100];
		int length = inputStream.read(buffer);
		String aux = String.valueOf(buffer).substring(0, length);

		// Continues only while the last chunk filled the buffer and more input is already
		// buffered. Characters that arrive later are left for the next call.
		while (length == 100 && inputStream.ready()) {
			data = data + aux;
			buffer = new char[100];
			length = inputStream.read(buffer);
			aux = String.valueOf(buffer).substring(0, length);
		}

		data = data + aux;

		LOGGER.info("XML read: " + data);
		
		return data;
	}

	/**
	 * Encodes with the platform default charset and adds no delimiter; flush sends the bytes at
	 * once.
	 */
	private void write(String xml) throws IOException {
		LOGGER.info("XML write: " + xml);
		outputStream.write(xml.getBytes());
		outputStream.flush();
	}

}
