package com.zenrivio.csp.internal.base.scheduler;

/**
 * Define all the task types.
 *<p> If your component uses scheduler then add your component's
 * task type to this enum.
 *</p>
 */
public enum ETaskType {

	/**
	 * Names are matched exactly and case-sensitively against this constructor string, not against
	 * the constant's name(), so renaming a string breaks lookups that pass it.
	 */
	DA_UPLOAD_TASK("DAUploadTask"),
	
	INSTRUMENTATION_TASK("InstrumentationTask"),
	INSTRUMENTATION_SYNC_TASK("InstrumentationSyncTask"),
	
	ENROLLMENT_TASK("EnrollmentTask"),
	ENROLLMENT_DATA_UPLOAD_TASK("EnrollmentDataUploadTask"),
	POLICY_REFERSH_TASK("PolicyRefreshTask"),
	
	CHANNEL_TASK("ChannelTask"),
	
	MESSAGE_FLUSH_TASK("MessageFlushTask"),
	MESSAGE_ACK_TASK("MessageAckTask"),
	PENDING_COMMANDS_TASK("PendingCommandsTask"),
	
	GENERIC_CACHE_CALLBACK_TASK("GenericCacheCallBack");
	
	String taskName;

	ETaskType(String tn) {
		taskName = tn;
	}
	
	/**
	 * @param taskName in string format
	 * @return true if matches with the name of the enum task type, otherwise false.
	 */
	public boolean matchesName(String taskName) {
		// A null name never matches any type.
		if(taskName == null)
			return false;
		else
			return this.taskName.equals(taskName);
	}
	
	/**
	 * @return name of the task in string type
	 */
	public String toString() {
		return taskName;
	}
	
}
