package com.zenrivio.commandService;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFormatter;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.network.NetworkError;
import com.zenrivio.utils.JobSchedulerHelper;
import com.zenrivio.utils.NumberFormatUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandDispatcher;
import com.ixsarix.core.StateFlag;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Interface for other components to communicate with the server.
 * To send commands to server, call sendRequest; the request is handed to the server command service.
 * Also addCommand can be used to add multiple commands to send to server
 *
 * 
 * Replies from server can be processed in 2 ways
 * 1. Setting the responseIntent - It gets the response as an extra param to this intent
 * and invokes it
 * 
 * 2. Implementing the CommandResponseListener interface and setting that as the listener.
 */
public class ServerInterface {

	/**
	 * Builds the request payload.
	 *
	 * @param context the context
	 * @param strPostData the str post data
	 * @param bEncrypt the b encrypt
	 * @return the string
	 * @throws Exception the exception
	 */
    public static String buildRequestPayload(
			Context context,
			String strPostData,
			boolean bEncrypt)
	throws Exception {
		String postData = null;
		String encData ;
		ConfigManager cmgr = ConfigManager.getInstance(context);
		
		if( bEncrypt )
		{
			// Only encrypted payloads carry the sequence number, prepended before encryption so it
			// is encrypted as well.
			postData = NumberFormatUtils.format(
							cmgr.getSequenceNumber(),
							3) + strPostData;
		}
		else {
			postData = strPostData;
		}
		if( bEncrypt )
			encData = AESEncryption.encrypt(
										postData,
										cmgr.getConfig(ConfigManager.Configuration.ENC_KEY).getValue());
        else
    		encData = postData;
		// Payload layout is build tag, then key id, then the data. The first two are never
		// encrypted.
		StringBuilder bodyText = new StringBuilder(50);
		bodyText.append(cmgr.getConfig(ConfigManager.Configuration.BUILD_TAG).getValue());
		bodyText.append(cmgr.getConfig(ConfigManager.Configuration.ENC_KEY_ID).getValue());
		bodyText.append(encData);
		return bodyText.toString();
	}

    /**
	 * Execute commands.
	 *
	 * @param cmds the cmds
	 */
	private void executeCommands( final Command[] cmds )
	{
		// Each non-null command is submitted as its own task, so nothing here orders their
		// execution. Null entries are only logged.
		for ( final Command command : cmds) {
			Log2.debug(TAG, "executeCommand ");
			if( command != null){
				TaskExecutor.execute(new TraceableRunnable("Command", "execute") {
					
					@Override
					public void run() {
						if( Log2.isLoggable(TAG, Log.DEBUG) ) {
							Log2.debug(TAG, "executeCommand inside thread " +  command.toString());
						}
						command.execute();
					}
				});
			}else{
				Log2.debug(TAG, "executeCommand null" );
			}
		}
	}
    
    /** The app context. */
    protected Context appContext = null;
    
    /** The cmd listener. */
    protected CommandResponseListener commandListener = null;
    
    /** Activity intent started with the server reply, if set. */
	protected Intent responseIntent = null;
    
    /** The cmds. */
    public ArrayList<Command> pendingCommands = new ArrayList<Command>( 5 );

	/** Silent exe. */
	boolean silent = false;

	/** Whether commands parsed from the reply are executed. */
	protected boolean executeAll = true;

	/** Will parse response returned from server. */
	protected boolean parseResponse = true;

	/** Will skip parsing completely. */
	public boolean skipParsing;
	
	/** Log tag. */
	private static final String TAG = "ServerInterface";

	/** The ab prefix. */
	protected String  sessionTag = null;
				
	/** The config manager. */
	protected ConfigManager configManager;
	
	protected StateFlag session;

	public boolean autoStart = true;

	/** The single request. */
	private boolean singleRequest = false;

	protected CommandSendTask replyListener;
	
	protected boolean started;

	/**
	 * Instantiates a new server interface.
	 *
	 * @param context the context
	 * @param silent the silent
	 */
	public ServerInterface(final Context context, final boolean silent) {
		// Each instance made this way gets its own new StateFlag.
		this(context, silent, new StateFlag());
	}

	public ServerInterface(final Context context, final boolean silent, final StateFlag session) {
		this(context, silent, session, "");
		this.session = session;
	}

	public ServerInterface(final Context context, final boolean silent, final StateFlag session, final String subPrefix) {
		this.appContext = context.getApplicationContext();
		this.silent = silent;
		this.sessionTag = subPrefix;
		// A null or empty prefix falls back to the configured AB version.
		if (sessionTag == null  || this.sessionTag.equals("")) {
			this.sessionTag = ConfigManager.getInstance(appContext).getAbVersion();	
		}
		this.configManager = ConfigManager.getInstance(appContext);
		this.session = session;

	}

	/**
	 * Instantiates a new server interface with the single-request flag.
	 *
	 * @param context the context
	 * @param silent the silent
	 */
	public ServerInterface(final Context context, final boolean silent, final StateFlag session,
			final boolean singleRequest) {
		this(context, silent, session, "");
		this.session = session;
		this.singleRequest = singleRequest;
	}
	
	/**
	 * Method to decrypt the response given by the server. Each segment after a build tag is decrypted;
	 * text before the first build tag is dropped.
	 *
	 * @param responseFromServer The response from server
	 * @return the decrypted parameter
	 */
	public String decryptResponseBody(String responseFromServer){
		// A null response yields an empty string, not null.
		if (responseFromServer == null) {
			return "";
		}

		int nIndex1 = responseFromServer.indexOf("<body>");
		int nIndex2 = responseFromServer.indexOf("</body>");
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "nIndex1 = " + nIndex1 + " nIndex2 = " + nIndex2);
		}
		// Without both body markers the response is returned unchanged.
		if( nIndex1 != -1 && nIndex2 != -1 ){
			String responseFromServerBody = responseFromServer.substring(nIndex1 + "<body>".length(),nIndex2);

			// Bodies shorter than two characters are returned unchanged
			if (responseFromServerBody.length() < 2) {
				return responseFromServer;
			}

			StringBuilder strBuilder = new StringBuilder(50);
			
			try {
				ConfigManager cmgr = ConfigManager.getInstance(appContext);
				String abBuildTag = cmgr.getConfig(ConfigManager.Configuration.BUILD_TAG).getValue();
				String strRespFromServer = responseFromServerBody;
				// This reply is returned unchanged
				if( strRespFromServer.equalsIgnoreCase(abBuildTag + "999dc") ){
					return responseFromServer;
				}
				// A backslash makes split's regex treat the tag's first character literally. For
				// example, a tag "$X" becomes the regex "\$X".
				String abRegex = "\\" + abBuildTag;
				String responseComponents[] = strRespFromServer.split(abRegex);

				// Rebuild the body with each segment decrypted
				for(int i = 1; i < responseComponents.length; i++) {
					strBuilder.append(abBuildTag);
					String decryptedFromServerResp = AESEncryption.decrypt(
							responseComponents[i],
							cmgr.getConfig(ConfigManager.Configuration.ENC_KEY).getValue() );
					if( Log2.isLoggable(TAG, Log.DEBUG) ) {
						Log2.debug(TAG, "Decrypted string is " + decryptedFromServerResp);
					}
					strBuilder.append(decryptedFromServerResp);
				}
			}
			catch (UseConfigSpecificMethod ex) {
				if( Log2.isLoggable(TAG, Log.ERROR) ) {
					Log2.error(TAG, "UseConfigSpecificMethod not found " + responseFromServer, ex);
				}
				// Any failure yields an empty string rather than the original response.
				return "";
			}
			catch (Exception ex) {
				if( Log2.isLoggable(TAG, Log.ERROR) ) {
					Log2.error(TAG, "Exception thrown when parsing " + responseFromServer, ex);
				}
				return "";
			}

			// The rebuilt body replaces the whole response, so text outside the markers is
			// dropped.
			responseFromServer = "<body>";
			responseFromServer += strBuilder.toString();
			responseFromServer += "</body>";
		}
		return responseFromServer;
	}
	
	/**
	 * Adds the cmd.
	 *
	 * @param cmd the cmd
	 */
	public void addCommand(final Command cmd) {
		pendingCommands.add(cmd);
	}
	
	/**
	 * Sets the command listener.
	 *
	 * @param cmdListener the listener to set
	 */
	public void setCommandListener(final CommandResponseListener cmdListener) {
		this.commandListener = cmdListener;
	}
	
	/**
	 * Sets the response handler.
	 *
	 * @param replyListener the new response handler
	 */
	public void setResponseHandler(final CommandSendTask replyListener) {
		this.replyListener = replyListener;
	}
	
	/**
	 * Handle reply.
	 *
	 * @param resp the resp
	 */
	public void handleServerResponse2( final String resp, NetworkError networkError ){
		if( Log2.isLoggable(TAG, Log.DEBUG) ) {
			Log2.debug(TAG, "Reply from the server - " + resp + " : Error - " + networkError );
		}
		// Cancelled session: hand the raw reply to the listener
		if(session.isEnabled())
		{
			notifyListener( null, resp, networkError );
			return;
		}
		// This flag is to skip parsing completely
		if( skipParsing) {
			notifyListener( null, resp, networkError );
			return;
		}
		// Without both markers the raw reply goes to the listener unparsed.
		int nIndex1 = resp.indexOf("<body>");
		int nIndex2 = resp.indexOf("</body>");
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "nIndex1 = " + nIndex1 + " nIndex2 = " + nIndex2);
		}
		if( nIndex1 != -1 && nIndex2 != -1 ){
			String respBody = resp.substring(nIndex1 + "<body>".length(),nIndex2);
			// A body shorter than two characters is reported as an empty response.
			if (respBody.length() < 2) {
				notifyListener( null, "", networkError );
				return;
			}

			Command commands[] = null;
			if( parseResponse) {
				try {
					// A parse failure leaves commands null; the listener is still notified, with
					// null commands.
					commands = CommandFormatter.parse(appContext, respBody, "", false );
				}
				catch( SMSCommandException ex ){
					Log2.error(TAG, "handleServerResponse()", ex );
				}
				if( Log2.isLoggable(TAG, Log.DEBUG) ){
					Log2.debug(TAG, "Cmds = " + commands );
					if(commands != null) {
						int commandCount = commands.length;
						for( int i = 0 ; i < commandCount; i++)
							Log2.debug(TAG, "cmd = " + commands[i] );
					}
				}
				if(CommandFormatter.hasSequenceNumber(appContext, respBody))
				{	// Strip the build tag and the sequence number
					try {
						// Commands were already parsed from the full body; only the body passed on
						// is stripped. For example, a 4-character tag and a SERVER_SEQ_NUM_LEN of
						// 3 drop the first 7 characters. On failure the body stays whole.
						respBody = respBody.substring(configManager.getConfig(ConfigManager.Configuration.BUILD_TAG).getValue().length() + Integer.parseInt(configManager.getConfig(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue()));
					} catch (UseConfigSpecificMethod e) {
						Log2.error(TAG, "", e);
					}catch (Exception e){
						Log2.error(TAG, " ", e);
					}
				}
				if(commands != null) {
					// if execute all is to be set then this should be true
					if( executeAll ||
						(commands[0] != null && commands[0].toString().startsWith("dc")) ) {
						if (commands[0] == null) {
							Log2.debug(TAG, "cmds[0] is null.");						
						} else {
							if( Log2.isLoggable(TAG, Log.DEBUG) ){
								Log2.debug( TAG, "cmds " + commands[0].toString() + " " +executeAll );
							}
						}
						executeCommands(commands);
					}
				}
			}

			if(responseIntent != null) {
				responseIntent.putExtra(QuaveVexIntents.NETWORK_ERROR.toString(), networkError.toString());
				responseIntent.putExtra(QuaveVexIntents.SERVER_RESP_EXTRA.toString(), respBody);
				appContext.startActivity(responseIntent);
			}

			// The listener and the response intent both receive the body after any stripping.
			notifyListener( commands, respBody, networkError );
		}
		else {
			notifyListener( null, resp, networkError );
		}
	}

	/**
	 * Notify listener.
	 *
	 * @param cmds the cmds
	 * @param resp the resp
	 */
	private void notifyListener( Command cmds[], String resp, NetworkError networkError ){
		if( commandListener != null) {
			if( Log2.isLoggable(TAG, Log.DEBUG) ) {
				Log2.debug(TAG, "Informing listener, cmd = " + cmds );
			}
			// Only NO_ERROR reaches onResponse. Other errors reach onError as the enum ordinal, so
			// reordering NetworkError changes the codes listeners receive.
			if( networkError == NetworkError.NO_ERROR){
				commandListener.onResponse( cmds, resp );
			}
			else {
				commandListener.onError( cmds, networkError.ordinal());
			}
    	}
	}

	/**
	 * Builds the request url.
	 *
	 * @param context the context
	 * @param strPostData the str post data
	 * @param bEncrypt the b encrypt
	 * @return the string
	 * @throws Exception the exception
	 */
	public static String buildRequestUrl(
			Context context,
			String strPostData,
			boolean bEncrypt) 
	throws Exception {
		StringBuffer reqToSvr  = new StringBuffer(100);
		ConfigManager cmgr = ConfigManager.getInstance(context);
		// Encrypted requests go to SERVER_URL and plain ones to SERVER_PT_URL. The whole payload
		// is URL-encoded with the single-argument URLEncoder.encode, which uses the platform
		// default charset.
		if( bEncrypt ) {
			reqToSvr.append(cmgr.getConfig(ConfigManager.Configuration.SERVER_URL).getValue());
		}
		else {
			reqToSvr.append(cmgr.getConfig(ConfigManager.Configuration.SERVER_PT_URL).getValue());
		}
			reqToSvr.append(URLEncoder.encode(buildRequestPayload(context, strPostData, bEncrypt)));
			return reqToSvr.toString();
	}

    /**
     * Gets the session.
     *
     * @return the session
     */
    public StateFlag getSession() {
        return session;
    }
	
    /**
     * Send request.
     *
     * @param started the started flag
     * @param executeCommands the execute commands
     * @param skipParsing the skip parsing
     */
    public void sendRequest(
			boolean started,
			boolean executeCommands, boolean skipParsing ){
    	startSendService(started, executeCommands, skipParsing, /* parseResponse */ true);
    }

	/**
	 * Queues this object for the server command service and starts the service,
	 * falling back to a scheduled job when the service cannot be started.
	 *
	 * @param started the started flag
	 * @param executeCommands the execute commands
	 * @param skipParsing the skip parsing
	 * @param parseResponse to parse the command or not
	 */
	public void startSendService(
			boolean started,
			boolean executeCommands,
			boolean skipParsing,
			boolean parseResponse ){
		this.started = started;
		// The session stays disabled until cleanup enables it. While it is disabled,
		// handleServerResponse2 hands replies to the listener unparsed.
		session.disable();
		this.executeAll = executeCommands;
		this.skipParsing = skipParsing;
		this.parseResponse = parseResponse;
		try {
			// Queued before the service starts so the service finds it when it drains the queue.
			CommandServiceBase.registerServerInterfaceObject(this);
			Intent sendCmdsToServer =  GuideIntentFactory.createIntent( appContext, QuaveVexIntents.SEND_CMDS_TO_SERVER.toString() );
			sendCmdsToServer.setPackage(appContext.getPackageName());
			appContext.startService(sendCmdsToServer);
		} catch (IllegalStateException ex) {
			// On API 26 and above startService throws IllegalStateException while the app is in
			// the background. The object is then queued for the job service and a job is
			// scheduled. Below 26 nothing is scheduled.
			if (Build.VERSION.SDK_INT >= 26) {
				CommandJobServiceBase.registerServerInterfaceObject(this);
				JobSchedulerHelper.schedule(appContext, ServerCommandJobService.class,
						QuaveVexJob.SEND_CMDS_TO_SERVER.getId(), 1L);
			}

		}
	} 

	/**
	 * Send log.
	 *
	 * @param strLog the str log
	 */
	public void sendAppLog(String strLog) {

		// Logs are sent only when a session tag exists and app logging is enabled.
		if (this.sessionTag != null && configManager.isAppLogEnabled()) {
			CommandDispatcher.sendLog(strLog, sessionTag, this.appContext,true);
		}
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isSingleRequest() {
		return singleRequest;
	}

	/**
	 * Gives parse response true.
	 */
	public void sendWithDefaults(){
		// Defaults: not started, commands executed, parsing on.
		sendRequest(false, true, false);
	}
    
    public void cleanup() {
    
        // Re-enables the session and cancels any reply listener; either may be unset.
        if(session != null) {
            session.enable();
        }
        
        if(replyListener != null) {
            replyListener.cancel();
        }
        
    }
}
