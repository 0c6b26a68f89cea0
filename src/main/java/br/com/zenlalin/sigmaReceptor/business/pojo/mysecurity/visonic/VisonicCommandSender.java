/*
 * Runs one remote command for an alarm panel over an HTTP REST API on its own thread. It reads the
 * panel base URL from settings, logs in for a session token, then sends arm, disarm, bypass, PGM
 * or status requests. Each POST that returns a process token is polled once a second until every
 * process reports succeeded or failed; the command type is then rewritten and run() re-entered, so
 * an arm or disarm ends with a fresh status read. Results and errors become a
 * MySecurityCommandResponse passed to MySecurityCommandFacade. Shared fields carry the session
 * token and parsed replies between these calls.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic;

import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response.ArmDisarm;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response.InhibtArmZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response.Login;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response.Partition;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response.ProcessStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response.StatusResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response.ZoneStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance is bound to one command and one central through final fields, so a new instance is
 * needed for every command.
 */
public class VisonicCommandSender extends Thread {

	private static final Logger LOGGER = LogManager.getLogger();

	private MySecurityCommandFacade mySecurityCommandFacade = new MySecurityCommandFacade();
	
	private SigmaSettingsFacade sigmaSettingsFacade = new SigmaSettingsFacade();

	/**
	 * Action codes carried in PartitionVisonicCommand; armDisarm compares the action with equals
	 * against these two values to pick the endpoint.
	 */
	private static final Integer DISARM = new Integer(0);

	private static final Integer ARM_AWAY = new Integer(1);

	/** Número máximo de consultas do status do processo, uma por segundo **/
	private static final int COMMAND_TIMEOUT = 120;

	/**
	 * Milliseconds given to setConnectionManagerTimeout, i.e. up to 20 s to obtain a connection
	 * from the client's connection manager.
	 */
	private static final long CONNECTION_TIMEOUT = 20000;

	private static final String LOGIN_URL = "/rest_api/4.0/login";

	private static final String STATUS_URL = "/rest_api/4.0/status";

	private static final String ARM_URL = "/rest_api/4.0/arm_away";
	
	private static final String DISARM_URL = "/rest_api/4.0/disarm";

	/**
	 * The tokens are appended to this query string comma-separated by verifyProcessStatus, e.g.
	 * "process_tokens=a,b".
	 */
	private static final String PROCESS_TOKEN_URL = "/rest_api/4.0/process_status?process_tokens=";

	private static final String ZONE_STATUS_URL = "/rest_api/4.0/zones";

	private static final String INHIBT_ARM_ZONE_URL = "/rest_api/4.0/set_bypass_zone";

	private static final String PGM_STATUS_URL = "/rest_api/4.0/had_list";

	private static final String PGM_SET_VALUE_URL = "/rest_api/4.0/had_set_value";

	/**
	 * Set by run() from the settings; every request URI is this prefix plus one of the path
	 * constants above.
	 */
	private String HOST_URL_VISONIC_PANEL = null;

	/**
	 * Messages gathered across polls in verifyProcessStatus; only the first non-empty one is
	 * turned into the error text, and updateMySecurityResponse clears the list.
	 */
	private final List<String> resultMessages = new ArrayList<String>();

	private ObjectMapper mapper = new ObjectMapper();

	private final MySecurityCommand mysecurityCommand;

	private final Central central;

	private HttpClient httpClient;

	/**
	 * Token of the last arm, disarm or PGM request, as returned under "process_token".
	 */
	protected String processToken;

	private String urlConnection;

	/**
	 * Filled by zoneStatus() and read by updateMySecurityResponse(), so the STATUS branch must
	 * call zoneStatus first.
	 */
	private List<ZoneStatus> resultZoneStatus;

	/**
	 * Filled by status() and iterated in updateMySecurityResponse(); it keeps its previous value
	 * if parsing fails.
	 */
	protected StatusResponse statusResponse;

	/**
	 * Filled by pgmStatusListDevices() and read by updateMySecurityResponsePgmStatus().
	 */
	protected List<PgmStatus> resultPgmStatus;

	/**
	 * Tag or raw panel message set by processMessageReturnedByProccessStatus; copied into the next
	 * response's error, then reset to null.
	 */
	protected String resultMessageVerifyProcessStatus;

	/**
	 * login() only posts when this is null, so once set it is reused by every later request and by
	 * each re-entry into run() from verifyProcessStatus.
	 */
	protected String sessionToken;
	
	private TOConfig settings;

	/**
	 * Each sender gets its own HttpClient, so cookies and connections are not shared between
	 * commands.
	 */
	public VisonicCommandSender(MySecurityCommand mysecurityCommand, Central central) {
		this.mysecurityCommand = mysecurityCommand;
		this.central = central;
		httpClient = new HttpClient();
		HttpClientParams clientParams = new HttpClientParams();
		clientParams.setConnectionManagerTimeout(CONNECTION_TIMEOUT);
		httpClient.setParams(clientParams);

	}

	/**
	 * Settings are read again on every call, including the nested calls made by
	 * verifyProcessStatus. Any exception is logged with the central id and not rethrown.
	 */
	@Override
	public void run() {
		try {
			settings = sigmaSettingsFacade.get();			
			HOST_URL_VISONIC_PANEL = settings.getPowerManagerUrl();
			this.sendCommand();
		} catch (final Exception ex) {
			LOGGER.error(
					"Problem to send: " + VisonicCommandSender.class + " command to account: " + central.getId(), ex);
		}
	}

	/**
	 * Login comes first; if it fails nothing else is sent. Partitions are prefixed with "P", e.g.
	 * 2 becomes "P2" and -1 becomes "P-1", which armDisarm maps to "ALL".
	 */
	private void sendCommand() throws Exception {
		final boolean success = this.login(new LoginVisonicCommand(central.getIMEI(), mysecurityCommand.getPassword()));
		if (success) {
			switch (mysecurityCommand.getCommandType()) {
			case ARM:
				this.armDisarm(new PartitionVisonicCommand("P" + mysecurityCommand.getPartition(), ARM_AWAY, sessionToken));
				break;
			case DISARM:
				this.armDisarm(new PartitionVisonicCommand("P" + mysecurityCommand.getPartition(), DISARM, sessionToken));
				break;
			case PGM_STATUS:
				this.pgmStatusListDevices();
				this.updateMySecurityResponsePgmStatus();
				break;
			case PGM_ACTIVATE:
				this.pgmStatusListDevices();
				// Here the command's partition number is reused as the PGM device id; turning on
				// and off differ only in the boolean.
				this.pgmTurnOnOff(new PgmVisonicCommand(mysecurityCommand.getPartition(), "pgm", true, 0, 0,
						sessionToken));
				break;
			case PGM_DEACTIVATE:
				this.pgmStatusListDevices();
				this.pgmTurnOnOff(new PgmVisonicCommand(mysecurityCommand.getPartition(), "pgm", false, 0, 0,
						sessionToken));
				break;
			case STATUS:
				// Order matters: both status() and zoneStatus() must fill their fields before
				// updateMySecurityResponse reads them.
				this.status();
				this.zoneStatus();
				this.updateMySecurityResponse();
				break;
			case INHIBT_ARM_ZONE:
				// Each zone is bypassed by its own POST. The tokens, including null from a failed
				// request, are then polled together in one verifyProcessStatus loop.
				List<String> tokens = new ArrayList<String>();
				for (int zone : mysecurityCommand.getZones()) {
					InhibtArmZone inhibtArmZone = new InhibtArmZone(zone, true);
					tokens.add(this.inhibtArmZone(inhibtArmZone));
				}
				this.verifyProcessStatus(tokens);
				break;
			case LOGIN:
				// Reached only after the login above succeeded and set sessionToken, so this call
				// returns true without a new request.
				this.login(new LoginVisonicCommand(central.getIMEI(), mysecurityCommand.getPassword()));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Uses the command and central given to the constructor; the parameters appear only in the log
	 * message. The host URL is whatever run() last loaded.
	 */
	public void sendCommand(final MySecurityCommand mysecurityCommand, final Central central) {
		try {
			this.sendCommand();
		} catch (final Exception ex) {
			LOGGER.error("Problem to send: " + mysecurityCommand.getCommandType() + " command to account: "
					+ central.getId(), ex);
		}
	}

	/**
	 * Converts the parsed status and zone lists into the response format. Both statusResponse and
	 * resultZoneStatus must already be set by status() and zoneStatus().
	 */
	private void updateMySecurityResponse() {

		final List<PartitionStatus> partitionStatusList = new ArrayList<PartitionStatus>();
		final List<GPRSZone> zoneList = new ArrayList<>();
		final List<Central> centrals = new ArrayList<>();
		centrals.add(central);

		for (final Partition partitionList : statusResponse.getPartitionList()) {
			int numberPartition = 0;
			int statusPartition = 0;
			String name = "";
			// "ALL" becomes partition -1 named "all_partitions"; any other value drops its "P",
			// e.g. "P3" becomes 3 with an empty name.
			if (partitionList.getPartition().equals("ALL")) {
				numberPartition = -1;
				name = "all_partitions";
			} else {
				numberPartition = Integer.parseInt(partitionList.getPartition().replace("P", ""));
			}
			// Only the exact state "Disarm" counts as 0; every other state, including null, is
			// reported as armed (1).
			statusPartition = "Disarm".equals(partitionList.getState()) ? 0 : 1;
			final PartitionStatus partitionStatus = new PartitionStatus(name, numberPartition, statusPartition);
			partitionStatusList.add(partitionStatus);
		}

		for (ZoneStatus zoneStatus : resultZoneStatus) {
			final GPRSZone gprsZone = new GPRSZone();
			gprsZone.setNumber(zoneStatus.getZone());
			gprsZone.setInhibited(zoneStatus.isBypass());
			gprsZone.setPermissionToInhibit(zoneStatus.isBypassAvailability());
			// Each trouble string sets one flag: "OPENED", "LOW_BATTERY" and "TAMPER" are
			// recognised, and others are ignored.
			if (zoneStatus.getTroubles() != null) {
				for (String trouble : zoneStatus.getTroubles()) {
					switch (trouble) {
					case "OPENED":
						gprsZone.setOpened(true);
						break;
					case "LOW_BATTERY":
						gprsZone.setLowBattery(true);
						break;
					case "TAMPER":
						gprsZone.setOpenedTamper(true);
						break;
					default:
						break;
					}
				}
			}

			zoneList.add(gprsZone);
		}

		final MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory
				.getInstanceWithPartitionsAndZones(centrals, partitionStatusList,
						new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM,
								MySecurityCommandType.STATUS, MySecurityCommandType.PGM_STATUS,
								MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE,
								MySecurityCommandType.INHIBT_ARM_ZONE },
						ReceptorType.VISONIC_POWER_MANAGER, zoneList);
		// Carries any message left by process polling, then resets the shared state so a later
		// response in the same chain starts clean.
		mySecurityResponse.setError(resultMessageVerifyProcessStatus);
		this.mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
		resultMessageVerifyProcessStatus = null;
		resultMessages.clear();
	}
	
	/**
	 * Keeps only devices whose type is "pgm" (case-insensitive). The state comes from the first
	 * value, e.g. data true gives status 1.
	 */
	private void updateMySecurityResponsePgmStatus() {
		final List<br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus> pgmStatusList = new ArrayList<>();
		final List<Central> centrals = new ArrayList<>();
		centrals.add(central);

		for (final PgmStatus pgmList : resultPgmStatus) {
			if ("pgm".equalsIgnoreCase(pgmList.getType())) {
				int number = pgmList.getId();
				int status = pgmList.getValues()[0].isData() ? 1 : 0;

				final br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus pgmStatus = new br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus(
						number, status);
				pgmStatusList.add(pgmStatus);
			}
		}		
		final MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory
				.getInstancePgmStatus(centrals, pgmStatusList,
						new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM,
								MySecurityCommandType.STATUS, MySecurityCommandType.PGM_STATUS,
								MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE,
								MySecurityCommandType.INHIBT_ARM_ZONE },
						ReceptorType.VISONIC_POWER_MANAGER);
		mySecurityResponse.setError(resultMessageVerifyProcessStatus);
		this.mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
		resultMessageVerifyProcessStatus = null;
	}

	/**
	 * Posts the PGM value, then polls its process token. Polling ends by switching the command to
	 * PGM_STATUS and re-entering run().
	 */
	private void pgmTurnOnOff(PgmVisonicCommand pgmTurnOnOffCommand) throws Exception {
		final PostMethod postMethod = new PostMethod();
		postMethod.setURI(new URI(HOST_URL_VISONIC_PANEL + PGM_SET_VALUE_URL, false, "UTF-8"));
		postMethod.setRequestEntity(new StringRequestEntity(mapper.writeValueAsString(pgmTurnOnOffCommand),
				"application/json", "UTF-8"));
		postMethod.setRequestHeader("Content-Type", "application/json");
		postMethod.setRequestHeader("Session-Token", sessionToken);
		final byte[] response = this.makeHttpRequest(postMethod);
		if (response != null) {
			final String body = new String(response, "UTF-8");
			try {
				@SuppressWarnings("unchecked")
				final Map<String, String> resultMap = (mapper.readValue(body, Map.class));
				// An empty JSON object yields no token and no polling, so no follow-up status is
				// sent.
				if (resultMap != null && !resultMap.isEmpty()) {
					processToken = resultMap.get("process_token");
					final List<String> tokens = new ArrayList<String>();
					tokens.add(processToken);
					this.verifyProcessStatus(tokens);
				}
			} catch (final IOException e) {
				String errorMessage = body + " " + postMethod.getStatusText();
				processErrorResponse(errorMessage);
				LOGGER.error(errorMessage);
				LOGGER.error(LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Returns the process token for one zone bypass, or null on any failure. Errors are caught
	 * here so the loop over zones keeps going.
	 */
	private String inhibtArmZone(InhibtArmZone inhibtArmZone) throws Exception {
		final PostMethod postMethod = new PostMethod();

		postMethod.setURI(new URI(HOST_URL_VISONIC_PANEL + INHIBT_ARM_ZONE_URL, false, "UTF-8"));
		postMethod.setRequestEntity(
				new StringRequestEntity(mapper.writeValueAsString(inhibtArmZone), "application/json", "UTF-8"));
		postMethod.setRequestHeader("Content-Type", "application/json");
		postMethod.setRequestHeader("Session-Token", sessionToken);
		try {
			final byte[] response = this.makeHttpRequest(postMethod);
			if (response != null) {
				final String body = new String(response, "UTF-8");
				LOGGER.info("Visonic.inhibtArmZone: " + body);
				try {
					@SuppressWarnings("unchecked")
					final Map<String, String> resultMap = (mapper.readValue(body, Map.class));
					if (resultMap != null && !resultMap.isEmpty()) {
						return resultMap.get("process_token");
					}
				} catch (final IOException e) {
					String errorMessage = body + " " + postMethod.getStatusText();
					processErrorResponse(errorMessage);
					LOGGER.error(errorMessage);
					LOGGER.error(LogUtils.getExceptionMessage(e));
				}
			}
		} catch (Exception e) {
			LOGGER.error(LogUtils.getExceptionMessage(e) + " Não foi possível inibir a zona!");
		}
		return null;
	}

	/**
	 * Picks the endpoint from the action code. urlConnection keeps its previous value if the
	 * action matches neither constant.
	 */
	private void armDisarm(PartitionVisonicCommand armPartitionCommand) throws Exception {
		if (ARM_AWAY.equals(armPartitionCommand.getAction())) {
			urlConnection = ARM_URL;
		} else if (DISARM.equals(armPartitionCommand.getAction())) {
			urlConnection = DISARM_URL;
		}

		String partition;
		// "P-1" comes from partition -1 in sendCommand and means every partition.
		if (armPartitionCommand.getPartition().equals("P-1")) {
			partition = "ALL";
		} else {
			partition = armPartitionCommand.getPartition();
		}
		final PostMethod postMethod = new PostMethod();
		postMethod.setURI(new URI(HOST_URL_VISONIC_PANEL + urlConnection, false, "UTF-8"));
		postMethod.setRequestEntity(new StringRequestEntity(mapper.writeValueAsString(new ArmDisarm(partition)),
				"application/json", "UTF-8"));
		postMethod.setRequestHeader("Content-Type", "application/json");
		postMethod.setRequestHeader("Session-Token", sessionToken);
		final byte[] response = this.makeHttpRequest(postMethod);
		if (response != null) {
			final String body = new String(response, "UTF-8");
			LOGGER.info("Visonic.armDisarm: " + body);
			try {
				@SuppressWarnings("unchecked")
				final Map<String, String> resultMap = (mapper.readValue(body, Map.class));
				if (resultMap != null && !resultMap.isEmpty()) {
					processToken = resultMap.get("process_token");
					final List<String> tokens = new ArrayList<String>();
					tokens.add(processToken);
					this.verifyProcessStatus(tokens);
				}
			} catch (final IOException e) {
				String errorMessage = body + " " + postMethod.getStatusText();
				processErrorResponse(errorMessage);
				LOGGER.error(errorMessage + LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Sends the central's IMEI as the panel web name with the user code. Any non-empty JSON object
	 * counts as success, and its "session_token" is stored.
	 */
	private boolean login(LoginVisonicCommand loginCommand) throws Exception {
		if (sessionToken == null) {
			final PostMethod postMethod = new PostMethod();
			postMethod.setURI(new URI(HOST_URL_VISONIC_PANEL + LOGIN_URL, false, "UTF-8"));
			postMethod.setRequestEntity(
					new StringRequestEntity(
							mapper.writeValueAsString(
									new Login(loginCommand.getPanelWebName(), loginCommand.getUserCode())),
							"application/json", "UTF-8"));
			postMethod.setRequestHeader("Content-Type", "application/json");
			final byte[] response = makeHttpRequest(postMethod);
			if (response != null) {
				final String body = new String(response, "UTF-8");
				// O corpo traz o token de sessão, por isso não é registrado
				LOGGER.info("Visonic.login: response received");
				try {
					@SuppressWarnings("unchecked")
					final Map<String, String> resultMap = (mapper.readValue(body, Map.class));
					if (resultMap != null && !resultMap.isEmpty()) {
						sessionToken = resultMap.get("session_token");
						return true;
					}
				} catch (JsonMappingException jex) {
					processMessageReturnedByProccessStatus(Arrays.asList(postMethod.getStatusText()));
					processErrorResponse(resultMessageVerifyProcessStatus);
					LOGGER.error("Incorrect response to login: " + body);
				} catch (final IOException e) {
					processMessageReturnedByProccessStatus(Arrays.asList(postMethod.getStatusText()));
					processErrorResponse(resultMessageVerifyProcessStatus);
					LOGGER.error("Unknown error: " + LogUtils.getExceptionMessage(e));
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Reports an error response with empty partition and zone lists. Only ARM, DISARM, STATUS and
	 * INHIBT_ARM_ZONE are offered as available commands.
	 */
	private void processErrorResponse(String errorReasonMessage) {
		final List<Central> centrals = Arrays.asList(central);
		MySecurityCommandResponse mySecurityResponse = null;
		mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(centrals,
				new ArrayList<PartitionStatus>(),
				new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM,
						MySecurityCommandType.STATUS, MySecurityCommandType.INHIBT_ARM_ZONE },
				ReceptorType.VISONIC_POWER_MANAGER, new ArrayList<>());
		mySecurityResponse.setError(errorReasonMessage);
		this.mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
	}

	/**
	 * Returns the body for 200 or 202; any other status returns its digits as bytes, e.g. 404
	 * gives "404". The connection is released in every case.
	 */
	private byte[] makeHttpRequest(HttpMethod method)
			throws UnknownHostException, HttpException, IOException, Exception {
		try {
			method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
			int status = httpClient.executeMethod(method);
			// Only 403 is retried, up to three more times; e.g. 403, 403, 200 returns the body of
			// the third try.
			if (status > 400) {
				int cont = 0;
				while (status == 403 && cont < 3) {
					status = httpClient.executeMethod(method);
					cont++;
				}
			}
			byte[] result = null;
			if (status == 200 || status == 202) {
				result = method.getResponseBody();
			} else {
				result = String.valueOf(status).getBytes();
			}
			return result;
		} catch (final UnknownHostException ex) {
			throw ex;
		} catch (final HttpException ex) {
			throw ex;
		} catch (final IOException ex) {
			throw ex;
		} catch (final Exception ex) {
			throw ex;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Polls the process tokens once per second. count runs 0 to COMMAND_TIMEOUT inclusive, so
	 * there are at most 121 polls before the follow-up step is forced.
	 */
	private void verifyProcessStatus(List<String> processToken) {
		int count = 0;
		boolean isSucceededOrFailed = false;
		while (count <= COMMAND_TIMEOUT && !isSucceededOrFailed) {
			final GetMethod getMethod = new GetMethod();
			byte[] response = null;
			try {				
				// Arrays.toString gives "[a, b]"; stripping brackets and spaces leaves "a,b" for
				// the query.
				getMethod.setURI(
						new URI(HOST_URL_VISONIC_PANEL + PROCESS_TOKEN_URL + Arrays.toString(processToken.toArray())
								.replace("[", "").replace("]", "").replaceAll(" ", ""), false, "UTF-8"));
				getMethod.setRequestHeader("Session-Token", sessionToken);
				response = this.makeHttpRequest(getMethod);
				if (response != null) {
					final String body = new String(response, "UTF-8");
					TypeReference<List<ProcessStatus>> typeRef = new TypeReference<List<ProcessStatus>>() {
					};
					final List<ProcessStatus> resultProcessStatus = mapper.readValue(body, typeRef);
					// Done only when every returned process is "succeeded" or "failed"; any other
					// status keeps the loop polling.
					boolean allDone = true;
					for (ProcessStatus resultProcessStatu : resultProcessStatus) {
						if (!"succeeded".equalsIgnoreCase(resultProcessStatu.getStatus())
								&& !"failed".equalsIgnoreCase(resultProcessStatu.getStatus())) {
							allDone = false;
						}
					}
					isSucceededOrFailed = allDone;
					// Only the first entry's message is kept per poll, and only when it is not the
					// empty string.
					if (!"".equals(resultProcessStatus.get(0).getMessage())) {
						resultMessages.add(resultProcessStatus.get(0).getMessage());
					}
				}
				sleep(1 * 1000);
				// On the last poll the next step depends on the command. ARM/DISARM switches to
				// STATUS; a finished bypass switches to ARM, which later ends in STATUS; an
				// unfinished bypass switches to STATUS; PGM switches to PGM_STATUS. Each then
				// re-enters run().
				if (count >= COMMAND_TIMEOUT || isSucceededOrFailed) {
					processMessageReturnedByProccessStatus(resultMessages);
					if (mysecurityCommand.getCommandType() == MySecurityCommandType.ARM
							|| mysecurityCommand.getCommandType() == MySecurityCommandType.DISARM) {
						mysecurityCommand.setCommandType(MySecurityCommandType.STATUS);
						run();
					}
					// This is checked after the ARM/DISARM test, so a bypass that became ARM has
					// already finished its nested run before the type is checked again.
					if (mysecurityCommand.getCommandType() == MySecurityCommandType.INHIBT_ARM_ZONE) {
						if (isSucceededOrFailed) {
							mysecurityCommand.setCommandType(MySecurityCommandType.ARM);
						} else {
							mysecurityCommand.setCommandType(MySecurityCommandType.STATUS);
						}
						run();
					}
					if (mysecurityCommand.getCommandType() == MySecurityCommandType.PGM_ACTIVATE
							|| mysecurityCommand.getCommandType() == MySecurityCommandType.PGM_DEACTIVATE) {
						mysecurityCommand.setCommandType(MySecurityCommandType.PGM_STATUS);
						run();
					}
				}
				count++;
			} catch (final NullPointerException | InterruptedException | IOException e) {
				count++;
				TypeReference<List<ProcessStatus>> typeRef = null;
				try {
					typeRef = new TypeReference<List<ProcessStatus>>() {
					};
					final List<ProcessStatus> resultProcessStatus = mapper.readValue(response,
							typeRef);
					List<String> error = new ArrayList<String>();
					error.add(resultProcessStatus.get(0).getMessage());
					processMessageReturnedByProccessStatus(error);
					processErrorResponse(resultMessageVerifyProcessStatus);
					LOGGER.error(LogUtils.getExceptionMessage(e));
				} catch (IOException | RuntimeException ex) {
					LOGGER.error(LogUtils.getExceptionMessage(ex));
				}
			} catch (final Exception e) {
				count++;
				LOGGER.error(LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Uses only the first non-null, non-empty message; the break after the switch ends the loop.
	 * Known panel texts become tags; others pass through unchanged. For example ["", "Wrong user
	 * code"] gives "wrong_password", and an empty list gives "".
	 */
	private void processMessageReturnedByProccessStatus(List<String> messages) {
		String tagMessage = "";
		for (String message : messages) {
			if (message == null || message.isEmpty()) {
				continue;
			}
			switch (message) {
			case "Panel denied to change the state":
				tagMessage = "cannot_arm_panel";
				break;
			case "Bypass result validation failed":
				tagMessage = "cannot_bypass_zone";
				break;
			case "Login attempts limit reached":
				tagMessage = "login_attempts_limit_reached";
				break;
			case "Wrong user code":
				tagMessage = "wrong_password";
				break;
			default:
				tagMessage = message;
				break;
			}
			break;
		}
		resultMessageVerifyProcessStatus = tagMessage;
	}

	/**
	 * Reads the overall panel state into statusResponse; a reply that cannot be parsed is reported
	 * as an error with its body and status text.
	 */
	private void status() throws Exception {
		final GetMethod getMethod = new GetMethod();
		getMethod.setURI(new URI(HOST_URL_VISONIC_PANEL + STATUS_URL, false, "UTF-8"));
		getMethod.setRequestHeader("Session-Token", sessionToken);
		getMethod.setRequestHeader("Content-Type", "application/json");
		final byte[] response = this.makeHttpRequest(getMethod);
		if (response != null) {
			final String body = new String(response, "UTF-8");
			LOGGER.info("Visonic.status: " + body);
			try {
				statusResponse = mapper.readValue(body, StatusResponse.class);
			} catch (IOException e) {
				String errorMessage = body + " " + getMethod.getStatusText();
				processErrorResponse(errorMessage);
				LOGGER.error(errorMessage + LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Reads the zone list into resultZoneStatus, using a TypeReference so Jackson builds
	 * ZoneStatus elements rather than maps.
	 */
	private void zoneStatus() throws Exception {
		final GetMethod getMethod = new GetMethod();
		getMethod.setURI(new URI(HOST_URL_VISONIC_PANEL + ZONE_STATUS_URL, false, "UTF-8"));
		getMethod.setRequestHeader("Session-Token", sessionToken);
		getMethod.setRequestHeader("Content-Type", "application/json");
		final byte[] response = this.makeHttpRequest(getMethod);
		if (response != null) {
			final String body = new String(response, "UTF-8");
			LOGGER.info("Visonic.zoneStatus: " + body);
			try {
				TypeReference<List<ZoneStatus>> typeRef = new TypeReference<List<ZoneStatus>>() {
				};
				resultZoneStatus = mapper.readValue(body, typeRef);
			} catch (IOException e) {
				String errorMessage = body + " " + getMethod.getStatusText();
				processErrorResponse(errorMessage);
				LOGGER.error(errorMessage + LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Reads the device list into resultPgmStatus; both the PGM_STATUS and PGM on/off branches call
	 * this first.
	 */
	private void pgmStatusListDevices() throws Exception {
		final GetMethod getMethod = new GetMethod();
		getMethod.setURI(new URI(HOST_URL_VISONIC_PANEL + PGM_STATUS_URL, false, "UTF-8"));
		getMethod.setRequestHeader("Session-Token", sessionToken);
		getMethod.setRequestHeader("Content-Type", "application/json");
		final byte[] response = this.makeHttpRequest(getMethod);
		if (response != null) {
			final String body = new String(response, "UTF-8");
			LOGGER.info("Visonic.pgmStatusListDevices: " + body);
			try {
				TypeReference<List<PgmStatus>> typeRef = new TypeReference<List<PgmStatus>>() {
				};
				resultPgmStatus = mapper.readValue(body, typeRef);
			} catch (IOException e) {
				String errorMessage = body + " " + getMethod.getStatusText();
				processErrorResponse(errorMessage);
				LOGGER.error(errorMessage + LogUtils.getExceptionMessage(e));
			}
		}
	}
}
