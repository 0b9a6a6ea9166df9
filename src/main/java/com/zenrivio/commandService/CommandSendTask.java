package com.zenrivio.commandService;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.diagnostics.TraceableWakeLock;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFormatter;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.CallbackListener;
import com.ixsarix.core.CommandQueue;
import com.ixsarix.core.OperationListener;

/**
 * Sends one ServerInterface request's pending commands on a worker thread while holding a partial
 * wake lock. Completion is reported to whichever listener the constructor received.
 */
public class CommandSendTask extends TraceableRunnable
{
	private static final String TAG="SendCommandToServerThread";
	private final String checkAccountToken = "checkaccount";
	private final String dcToken = "dc";

	ServerInterface request;
	Context context;
	NetworkRequester networkRequester = null;
	OperationListener operationListener;
	CallbackListener callbackListener;
	JobParameters jobParams;


	public CommandSendTask(ServerInterface request, Context context, OperationListener listener, JobParameters params)
	{
		super("Command","send");
		this.request = request;
		this.context = context.getApplicationContext();
		// The request's session serves as the cancel flag, so cancelling the session also stops
		// this task's transfers.
		networkRequester = new NetworkRequester(this.context, this.request.getSession());
		this.operationListener = listener;
		this.jobParams = params;
	}

	public CommandSendTask(ServerInterface request, Context context, CallbackListener listener)
	{
		super("Command","send");
		this.request = request;
		this.context = context.getApplicationContext();
		networkRequester = new NetworkRequester(this.context, this.request.getSession());
		this.callbackListener = listener;

	}

	/**
	 * The expected prefix is the build tag length plus the configured sequence-number length. For
	 * example, a 4-character tag and a value of "6" give 10. If the number fails to parse, the tag
	 * length alone is returned.
	 */
	private int getPrefixLength2(){
		int len = 0;
		try {
			len = ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.BUILD_TAG).getValue().length();
			len += Integer.parseInt(ConfigManager.getInstance(context).getConfig(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN).getValue());
		}
		catch( NumberFormatException e )
		{
			Log2.error(TAG, "Exception in NumberFormatException - getPrefixLength() ", e);
		}
		catch( UseConfigSpecificMethod e )
		{
			Log2.error(TAG, "Exception in UseConfigSpecificMethod - getPrefixLength() ", e);
		}
		
		return len;
	}

	/**
	 * A response is plain only when the command right after the prefix is checkaccount or dc. Any
	 * other response, including one no longer than the prefix, counts as encrypted. Null returns
	 * false.
	 */
	private boolean isEncryptedResponse(String response2){
		boolean isEncrypted = false;
		if(response2!=null)
		{
			int prefixLength = getPrefixLength2();		
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Response prefix length = " + prefixLength);
			}

			response2 = stripBodyTags(response2);
			if (response2.length()>prefixLength) 
			{
				if (response2.contains(" ")) 
				{
					// The command runs from the end of the prefix up to the first space.
					String cmd = response2.substring(prefixLength, response2.indexOf(" "));
					if ((cmd.equals(checkAccountToken) || cmd.equals(dcToken))) 
					{
						if (Log2.isLoggable(TAG, Log.DEBUG)) {
							Log2.debug(TAG, "Response " + response2 + " is plain text.");
						}
						return isEncrypted;
					}
				} 
				else //if cmd exists without space
				{
					String cmd = response2.substring(prefixLength, response2.length());
					if ((cmd.equals(checkAccountToken) || cmd.equals(dcToken))) 
					{
						if (Log2.isLoggable(TAG, Log.DEBUG)) {
							Log2.debug(TAG, "Response " + response2 + " is plain text.");
						}
						return isEncrypted;
					}
				}
			}
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Response " + response2 + " is encrypted.");
			}

			isEncrypted = true;
		}
		return isEncrypted;
	}
	
	/**
	 * Uses the first <body> and first </body>. The inner text replaces the response only when it
	 * has at least 2 characters.
	 */
	private String stripBodyTags( String response2 )
	{
		String openTag = "<body>";
		String closeTag = "</body>";
		String stripedString = null;
		
		int openTagIndx = response2.indexOf(openTag);
		int closeTagIndx = response2.indexOf(closeTag);
		
		if( openTagIndx != -1 && closeTagIndx != -1 )
		{
			stripedString = response2.substring(openTagIndx+openTag.length(), closeTagIndx);
			if(stripedString.length() >= 2)
			{
				return stripedString;
			}
		}
		
		return response2;
	}
	
	private void sendFileCommands( )
	{
		Command command = null;
		String cmds = "";
		String respstring = null;
		// Only the first pending command is sent per file upload.
		for( Command next : request.pendingCommands)
		{
			command = next;
			cmds =  CommandFormatter.appendCommand(cmds, command.toString()); 
			break;
		}		
		
		NetworkError netError = NetworkError.NO_ERROR;
		Log2.debug(TAG, "Sending file(s) to server");

		if( Log2.isLoggable(TAG, Log.DEBUG) ) {
			Log2.debug(TAG, "strCmds : " + cmds);
		}
		
		if(command != null)
		{
			try {
				if( !NetworkRequester.isNetworkConnected(context) )
				{
					throw new Exception("Network not detected");
				}
				
				// check if WIFI is on
				if(request.isSingleRequest() && !new NetworkManagerDelegate(context).isActiveNetworkSatisfied(NetworkManager.Constraint.UnMetered))
				{
					Log2.debug(TAG, "can not send the file because WIFI is off");
					netError = NetworkError.WIFI_NOT_AVAILABLE;
				}
				else
				{
					respstring = networkRequester.uploadData(ServerInterface.buildRequestUrl(context, cmds,request.autoStart),command.getData(), command.getDataLength());
				}
			} 
			catch (Exception e) 
			{
				Log2.error(TAG, "Exception" ,e);
				netError = NetworkError.NOT_AVAILABLE;
			}
		}
		
		if(respstring==null)
			respstring = "";
		
		// Called even on failure, with an empty response and the error.
		request.handleServerResponse2(respstring , netError);
		
	}
	
	public void register()
	{
		TaskExecutor.execute( this);
	}
	
	protected void queueFailedCommands(NetworkError netError)
	{
		//Enqueue commands to the command queue on network errors			
		try	{
				// Nothing is queued after a successful send. On failure, only commands that opt in
				// are queued.
				if (netError != NetworkError.NO_ERROR){
					for (Command cmd : request.pendingCommands){
							if( cmd.shouldQueueOnFailure() ){
								if (Log2.isLoggable(TAG, Log.DEBUG)) {
									Log2.debug(TAG, "Adding command to queue, cmd = " + cmd.toString());
								}
								CommandQueue.getInstance(context).enqueue(cmd.toString());
							}							
					}
				}		
			}
			catch( Exception e )
			{
				Log2.error(TAG, "Exception e =  ", e);
			}
		
	}
	
	protected void sendNonFileCommands()
	{
		String cmds = "";
		for( Command command : request.pendingCommands)
		{
			try {
				// A command whose string form throws is left out of the batch; the rest are still
				// sent.
				cmds =  CommandFormatter.appendCommand(cmds, command.toString()); 
			} catch (Exception e) {
				Log2.debug(TAG, "Exception", e);
			}
		}
		
		String respString  = null;
		NetworkError netError = NetworkError.NO_ERROR;
		Log2.debug(TAG, "Sending non-file command to server");
		if ( Log2.isLoggable(TAG, Log.DEBUG) ) {
			Log2.debug(TAG, "commands : " + cmds);
		}
		try {				
			if( !NetworkRequester.isNetworkConnected(context) )
			{
				throw new Exception("Network not detected");
			}
			String urlStr = ServerInterface.buildRequestUrl(context, cmds,request.autoStart);					

			if (!request.skipParsing) 
			{	
				respString = networkRequester.postRequest( urlStr );			
			} 
			else 
			{	
				respString = networkRequester.postToTempFile( urlStr );
			}
		} catch (Exception e) 
		{
			Log2.error(TAG, "Exception", e);
			netError = NetworkError.NOT_AVAILABLE;
			try {
				// When the SMS fallback applies, the error is reset to NO_ERROR, so none of the
				// commands get queued. Each command string is sent separately.
				if(request.silent && ConfigManager.getInstance(context).isSmsFallbackEnabled() && 
						ConfigManager.getInstance(context).isSmsSendingAllowed())
				{
					netError = NetworkError.NO_ERROR;
					for (Command next : request.pendingCommands)
					{
					//Sending commands one by one
					String nextCommand[] = next.getCommandStrings();
					for( String command: nextCommand )
					{		
						String urlStr = ServerInterface.buildRequestPayload(context, command, request.autoStart);
	  					request.sendAppLog( urlStr);
					}
					
				}
				}
			} catch (Exception e1) 
			{
				Log2.error(TAG, "Exception in sending SMS", e1);
			}
		}
	
		if ( Log2.isLoggable(TAG, Log.DEBUG) ) {
			Log2.debug(TAG,"the result is " + respString);
		}
		
		
		// This runs before the response is handled, so queueing does not depend on how the
		// response is parsed.
		queueFailedCommands(netError);
	
		// A null response is never treated as encrypted, so decryptResponseBody never receives
		// null.
		if(isEncryptedResponse(respString)){	
			request.handleServerResponse2(request.decryptResponseBody(respString), netError);		
		}else{					
			if(respString==null)
			{
				respString = "";
			}
			request.handleServerResponse2(respString, netError);				
		}
	}
	
	public void cancel()
	{		
		if(networkRequester != null)
		{
			networkRequester.resetCancelState();
		}
		
	}
	
	@Override
	public void run()
	{
		TraceableWakeLock wl = new TraceableWakeLock(context,PowerManager.PARTIAL_WAKE_LOCK, "Command", TAG);
		Log2.debug(TAG, "Acquire SendCommandToServerThread wakelock");
		wl.acquire2();
		// Must be registered before sending, because the responses come back through
		// handleServerResponse2.
		request.setResponseHandler(this);
		if( !request.isStarted() )
		{
			sendNonFileCommands();
		}
		else
		{
			// request for file upload
			sendFileCommands( );
		}
		if (callbackListener != null) {
			callbackListener.operationEnded(TAG,"sending cmd to server");
		}else{
			// JobParameters exist only from API 21 on, so on older devices without a callback
			// listener no completion is reported.
			if (Build.VERSION.SDK_INT >= 21) {
				operationListener.operationEnded(TAG, "sending cmd to server", jobParams);
			}
		}

		if ((wl != null) && (wl.isHeld())) {
			wl.release();
			Log2.debug(TAG, "Release SendCommandToServerThread wakelock");
		}
	}
	
}
